/*
 * Holds a ride request's data: who asks, from where to where, when, for how many, and under which
 * Passenger and Place entries. Plain accessors hold all of it and neither check nor derive
 * anything. The nested RideStatus enum maps the server's status text onto a constant, falling back
 * to REQUEST_CREATED.
 */
package mb.taxi.meiabandeirada.model;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A ride request: the draft the user fills on the request screen, and each request of a booking.
 */
public class RideRequest {

    private Integer id;

    private UserProfile user;

    private RideStatus status;

    private Location2 origin;

    private Location2 destination;

    private boolean scheduled;

    private boolean shared;

    /**
     * A primitive int, so it reads 0 until set rather than null.
     */
    private int passengers;

    /**
     * Left null until set; RideSummary copies it as the ride's date and sorts its history on it.
     */
    private GregorianCalendar date;

    /**
     * Starts as an empty list so callers can add to it without a null check; the setter replaces
     * this list with the one passed in.
     */
    private List<Passenger> projects = new ArrayList<>();

    private List<Place> causes = new ArrayList<>();

    /**
     * Unlike projects and causes, this list starts null and stays so until setCancelCauses is
     * called.
     */
    private List<Waypoint> cancelCauses;

    private String observation;

    // Minutes
    private int routeDuration;

    private String categoryId;

    private String taxiModelId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public RideStatus getStatus() {
        return status;
    }

    public void setStatus(RideStatus status) {
        this.status = status;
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

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    public List<Passenger> getProjects() {
        return projects;
    }

    public void setProjects(List<Passenger> projects) {
        this.projects = projects;
    }

    public List<Place> getCauses() {
        return causes;
    }

    public void setCauses(List<Place> causes) {
        this.causes = causes;
    }

    public List<Waypoint> getCancelCauses() {
        return cancelCauses;
    }

    public void setCancelCauses(List<Waypoint> cancelCauses) {
        this.cancelCauses = cancelCauses;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public int getRouteDuration() {
        return routeDuration;
    }

    public void setRouteDuration(int routeDuration) {
        this.routeDuration = routeDuration;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTaxiModelId() {
        return taxiModelId;
    }

    public void setTaxiModelId(String taxiModelId) {
        this.taxiModelId = taxiModelId;
    }

    /**
     * Constants are matched by their names, so renaming one changes which server text maps to it.
     */
    public enum RideStatus {

        REQUEST_CREATED,
        OPEN_AGGREGATION,
        CLOSED_AGGREGATION,
        EVALUATING_VANS,
        REQUEST_STARTED,
        REQUEST_FINISHED,
        REQUEST_CANCELLED;

        /**
         * The server sends the constant's name; anything else (or nothing) is a created request.
         */
        public static RideStatus fromString(String text) {
            // Matching ignores case, so "open_aggregation" gives OPEN_AGGREGATION; a null text
            // never matches, because equalsIgnoreCase returns false for null.
            for (RideStatus status : values()) {
                if (status.name().equalsIgnoreCase(text)) {
                    return status;
                }
            }
            return REQUEST_CREATED;
        }
    }
}
