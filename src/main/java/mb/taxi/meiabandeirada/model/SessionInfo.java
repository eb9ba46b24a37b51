package mb.taxi.meiabandeirada.model;

/**
 * The server's answer to a login: the person, whether it succeeded, and otherwise the message.
 */
public class SessionInfo {

    private UserProfile person;

    private boolean loggedIn;

    // The message shown when the login fails
    private String message;

    public UserProfile getPerson() {
        return person;
    }

    public void setPerson(UserProfile person) {
        this.person = person;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
