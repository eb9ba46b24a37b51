package mb.taxi.meiabandeirada.model;

import java.util.List;

/**
 * The server's answer to attesting rides: its message and the rides still to attest.
 */
public class RideBatch {

    private String label;

    private List<Ride> rides;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Ride> getRides() {
        return rides;
    }

    public void setRides(List<Ride> rides) {
        this.rides = rides;
    }
}
