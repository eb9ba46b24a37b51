/*
 * Plain mutable holder for login data, with a username, password, token and email, each behind a
 * getter and setter; there is no validation and no default, so every field reads null until set.
 */
package mb.taxi.meiabandeirada.model;

public class Credentials {

    private String username;

    private String password;

    private String token;

    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
