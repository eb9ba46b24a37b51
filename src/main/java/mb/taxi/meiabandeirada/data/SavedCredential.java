/*
 * Holds a username and password pair, the single row that AppDatabase writes to and reads from the
 * saved_credential table.
 */
package mb.taxi.meiabandeirada.data;

public class SavedCredential {
    private String username;
    private String password;

    //region Getters/Setters

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
    //endregion
}
