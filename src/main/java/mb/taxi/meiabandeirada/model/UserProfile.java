package mb.taxi.meiabandeirada.model;

import android.location.Location;

public class UserProfile {

    private String id;

    private UserType userType = UserType.PASSENGER;

    //the user real name
    private String name = "Nome do Passageiro";

    private Integer code;

    private Boolean confirmed;

    private Boolean paid;

    private String description;

    private Location location;

    private Boolean cancelled;

    private Boolean archived;

    private Double price;

    public String getCode() {
        return id;
    }

    public void setCode(String code) {
        this.id = code;
    }

    public Integer getId() {
        return code;
    }

    public void setId(Integer id) {
        this.code = id;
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

    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Boolean getPaid() {
        return paid;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public enum UserType {

        DRIVER      (),
        PASSENGER   ();
    }
}
