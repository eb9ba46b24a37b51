/*
 * Condenses a ride into the fields a history row shows, filled either through setters or in one
 * step from a Booking. The Booking constructor copies ids and value from the service order, date,
 * status, route and passenger from the first request, and vehicle details from the driver and
 * vehicle, each only when present. buildMapUrl turns the stored origin and destination into a map
 * image address on the web service. Rows sort newest first by date.
 */
package mb.taxi.meiabandeirada.model;

import java.util.Calendar;

import mb.taxi.meiabandeirada.data.MBApplication;

/**
 * A ride of the history, with its rating. Sorted newest first.
 */
public class RideSummary implements Comparable<RideSummary> {

    // The service order id
    private Integer id;

    private Calendar date;

    private RideRequest.RideStatus rideStatus;

    private Double totalValue;

    /**
     * km, the driver texts, the cooperative name and the rating start at 0 or empty, so a summary
     * built without a driver or vehicle still yields blanks rather than null.
     */
    private Double km = 0d;

    private Location2 origin;

    private Location2 destination;

    private String passengerName;

    private String prefix = "";

    private String plate = "";

    private String car = "";

    private String cooperativeName = "";

    private String driverName = "";

    private Integer rating = 0;

    private String ratingComment = "";

    public RideSummary() {
    }

    /**
     * Needs a non-null request list and, when it has entries, a first request with a user; only
     * that first request is read.
     */
    public RideSummary(Booking booking) {
        ServiceOrder so = booking.getServiceOrder();
        Driver driver = booking.getDriver();

        if (so != null) {
            id = so.getId();
            totalValue = so.getTotalValue();
        }

        if (!booking.getRequests().isEmpty()) {
            RideRequest request = booking.getRequests().get(0);
            date = request.getDate();
            rideStatus = request.getStatus();
            origin = request.getOrigin();
            destination = request.getDestination();
            passengerName = request.getUser().getName();
        }

        // Runs after the request copy so a closed service order overrides the request's own
        // status: a request at OPEN_AGGREGATION with a CLOSED_RIDE order ends up REQUEST_FINISHED.
        if (so != null && so.getStatus() == ServiceOrder.ServiceStatus.CLOSED_RIDE) {
            rideStatus = RideRequest.RideStatus.REQUEST_FINISHED;
        }

        if (driver != null) {
            prefix = String.valueOf(driver.getPrefix());
            plate = driver.getPlate();
            car = driver.getCar();
            driverName = driver.getName();
        }

        if (booking.getVehicle() != null) {
            cooperativeName = booking.getVehicle().getName();
        }
    }

    /**
     * Starts from the web-service base address; for width 300 and height 200 it ends in
     * /map.png?width=300&height=200, followed by &origin=lat,lng&destination=lat,lng only when
     * both points are set.
     */
    public String buildMapUrl(int width, int height) {
        MBApplication app = MBApplication.getInstance();
        String url = app.getWsUrl(app) + "/map.png?width=" + width + "&height=" + height;

        if (origin != null && destination != null) {
            url += "&origin=" + origin.getLatitude() + "," + origin.getLongitude()
                    + "&destination=" + destination.getLatitude() + "," + destination.getLongitude();
        }

        return url;
    }

    /**
     * Exposes the service order id under the name number; setNumber writes the same field.
     */
    public Integer getNumber() {
        return id;
    }

    public void setNumber(Integer id) {
        this.id = id;
    }

    public Calendar getScheduledAt() {
        return date;
    }

    public void setScheduledAt(Calendar date) {
        this.date = date;
    }

    public RideRequest.RideStatus getRideStatus() {
        return rideStatus;
    }

    public void setRideStatus(RideRequest.RideStatus rideStatus) {
        this.rideStatus = rideStatus;
    }

    public Double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(Double totalValue) {
        this.totalValue = totalValue;
    }

    public Double getKm() {
        return km;
    }

    public void setKm(Double km) {
        this.km = km;
    }

    public Location2 getOrigin() {
        return origin;
    }

    public void setOrigin(Location2 origin) {
        this.origin = origin;
    }

    public Location2 getDestination() {
        return destination;
    }

    public void setDestination(Location2 destination) {
        this.destination = destination;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getCooperativeName() {
        return cooperativeName;
    }

    public void setCooperativeName(String cooperativeName) {
        this.cooperativeName = cooperativeName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getRatingComment() {
        return ratingComment;
    }

    public void setRatingComment(String ratingComment) {
        this.ratingComment = ratingComment;
    }

    /**
     * Reverses the comparison so a later date sorts first; both summaries need a date, which a
     * Booking with no requests leaves null.
     */
    @Override
    public int compareTo(RideSummary other) {
        return other.date.compareTo(date);
    }
}
