package mb.taxi.meiabandeirada.error;

/**
 * Unchecked exception carrying an error message.
 */
public class ApiException extends RuntimeException {
    public ApiException(String message) { super(message); }
}
