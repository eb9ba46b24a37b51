/*
 * Holds a service order's ids, driver position, arrival time, total value and status as plain
 * fields with no checks or derived values. The nested ServiceStatus enum maps status text to a
 * constant, and RideSummary treats CLOSED_RIDE as a finished ride.
 */
package mb.taxi.meiabandeirada.model;

/**
 * The service order of a ride: its cooperative, driver, status and value.
 */
public class ServiceOrder {

    private Integer id;

    private Integer cooperativeId;

    private Integer driverId;

    private Location2 driverPosition;

    private long arrivalTime;

    private Double totalValue;

    /**
     * Stays null until set; RideSummary compares it against CLOSED_RIDE, which a null never
     * equals.
     */
    private ServiceStatus status;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCooperativeId() {
        return cooperativeId;
    }

    public void setCooperativeId(Integer cooperativeId) {
        this.cooperativeId = cooperativeId;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }

    public Location2 getDriverPosition() {
        return driverPosition;
    }

    public void setDriverPosition(Location2 driverPosition) {
        this.driverPosition = driverPosition;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(Double totalValue) {
        this.totalValue = totalValue;
    }

    public ServiceStatus getStatus() {
        return status;
    }

    public void setStatus(ServiceStatus status) {
        this.status = status;
    }

    /**
     * Constants are matched by their names, so renaming one changes which server text it accepts.
     */
    public enum ServiceStatus {

        OPEN_RIDE,
        DRIVER_EVALUATION,
        CLOSED_RIDE;

        /**
         * The server sends the constant's name; anything else is an open ride.
         */
        public static ServiceStatus fromString(String text) {
            // Matching ignores case, so "closed_ride" gives CLOSED_RIDE; a null text matches
            // nothing and falls through to OPEN_RIDE.
            for (ServiceStatus status : values()) {
                if (status.name().equalsIgnoreCase(text)) {
                    return status;
                }
            }
            return OPEN_RIDE;
        }
    }
}
