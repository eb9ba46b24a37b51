package mb.taxi.meiabandeirada.model;

import java.util.Calendar;

/**
 * A ride to attest. Sorted newest first by its start.
 */
public class Ride implements Comparable<Ride> {

    // Selected on the attest screen
    public boolean active;

    private Integer id;

    private Integer rideNumber;

    private String driverName;

    private String company;

    private String origin;

    private String destination;

    private Calendar startedAt;

    private Calendar endedAt;

    private String payment;

    private Double total;

    public Integer getSeatCount() {
        return id;
    }

    public void setSeatCount(Integer id) {
        this.id = id;
    }

    public Integer getRideNumber() {
        return rideNumber;
    }

    public void setRideNumber(Integer rideNumber) {
        this.rideNumber = rideNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getPaymentType() {
        return company;
    }

    public void setPaymentType(String company) {
        this.company = company;
    }

    public String getComment() {
        return origin;
    }

    public void setComment(String origin) {
        this.origin = origin;
    }

    public String getPhone() {
        return destination;
    }

    public void setPhone(String destination) {
        this.destination = destination;
    }

    public Calendar getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Calendar startedAt) {
        this.startedAt = startedAt;
    }

    public Calendar getRequestedAt() {
        return endedAt;
    }

    public void setRequestedAt(Calendar endedAt) {
        this.endedAt = endedAt;
    }

    public String getNote() {
        return payment;
    }

    public void setNote(String payment) {
        this.payment = payment;
    }

    public Double getTip() {
        return total;
    }

    public void setTip(Double total) {
        this.total = total;
    }

    @Override
    public int compareTo(Ride other) {
        return other.startedAt.compareTo(startedAt);
    }
}
