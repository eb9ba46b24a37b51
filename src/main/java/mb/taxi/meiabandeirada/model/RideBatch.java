package mb.taxi.meiabandeirada.model;

import java.util.List;

/**
 * The server's answer to attesting rides: its message and the rides still to attest.
 */
public class RideBatch {

    private String message;

    private List<Ride> rides;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Ride> getRides() {
        return rides;
    }

    public void setRides(List<Ride> rides) {
        this.rides = rides;
    }
}
