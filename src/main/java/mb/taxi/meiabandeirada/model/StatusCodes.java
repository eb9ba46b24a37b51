package mb.taxi.meiabandeirada.model;

/**
 * The server's answer to a ride request or a pending-ride check: a code, a message and the
 * ride (request) id, if any.
 */
public class StatusCodes {

    public static final int STATUS_NEW = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_CANCELLED = 3;
    public static final int STATUS_PAID = 4;
    public static final int STATUS_FAILED = 5;

    private int code;

    private String message;

    private Integer ride;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getRide() {
        return ride;
    }

    public void setRide(Integer ride) {
        this.ride = ride;
    }
}
