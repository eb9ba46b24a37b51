/*
 * Holds the details of one ride, from its number and driver through its route, start and end
 * times, payment and total, with no checks or derived values. A public selection flag is read and
 * written directly rather than through accessors. Sorting a list of rides puts the latest start
 * first.
 */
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

    /**
     * Drives the sort order, so compareTo needs it set on both rides being compared.
     */
    private Calendar startedAt;

    private Calendar endedAt;

    private String payment;

    private Double total;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Calendar getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Calendar startedAt) {
        this.startedAt = startedAt;
    }

    public Calendar getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Calendar endedAt) {
        this.endedAt = endedAt;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    /**
     * Compares the other ride's start against this one, reversing the natural order: a ride
     * started at 10:00 sorts before one started at 09:00, because the reversed comparison returns
     * a negative value.
     */
    @Override
    public int compareTo(Ride other) {
        return other.startedAt.compareTo(startedAt);
    }
}
