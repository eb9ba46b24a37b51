/*
 * Carries a server reply as a success flag and a message text; the flag stays false until
 * setSuccess is called.
 */
package mb.taxi.meiabandeirada.model;

/**
 * The server's answer to a cancellation.
 */
public class Preference {

    private boolean success;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
