/*
 * Mutable profile of the current user, holding identity, company, location, a per-kilometre rate
 * and several feature switches, each behind a plain getter and setter. Only the user type and the
 * name have defaults; every other field stays null until set.
 */
package mb.taxi.meiabandeirada.model;

import android.location.Location;

public class UserProfile {

    private String email;

    /**
     * A new profile counts as a passenger until setUserType changes it.
     */
    private UserType userType = UserType.PASSENGER;

    //the user real name
    private String name = "Nome do Passageiro";

    private Integer id;

    /**
     * The feature switches are Boolean objects with no default, so they read null until set;
     * unboxing one in a condition before then throws NullPointerException.
     */
    private Boolean projectsEnabled;

    private Boolean observationEnabled;

    private String companyName;

    private Location location;

    private Boolean causeRequired;

    private Boolean cancelCauseRequired;

    private Double kmRate;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored wrapper, which may be null rather than false.
     */
    public Boolean isProjectsEnabled() {
        return projectsEnabled;
    }

    public void setProjectsEnabled(Boolean projectsEnabled) {
        this.projectsEnabled = projectsEnabled;
    }

    public Boolean isObservationEnabled() {
        return observationEnabled;
    }

    public void setObservationEnabled(Boolean observationEnabled) {
        this.observationEnabled = observationEnabled;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Boolean isCauseRequired() {
        return causeRequired;
    }

    public void setCauseRequired(Boolean causeRequired) {
        this.causeRequired = causeRequired;
    }

    public Boolean isCancelCauseRequired() {
        return cancelCauseRequired;
    }

    public void setCancelCauseRequired(Boolean cancelCauseRequired) {
        this.cancelCauseRequired = cancelCauseRequired;
    }

    public Double getKmRate() {
        return kmRate;
    }

    public void setKmRate(Double kmRate) {
        this.kmRate = kmRate;
    }

    public enum UserType {

        /**
         * The constants carry no data; the empty parentheses call the implicit no-argument
         * constructor.
         */
        DRIVER      (),
        PASSENGER   ();
    }
}
