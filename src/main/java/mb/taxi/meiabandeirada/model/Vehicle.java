/*
 * Holds a name, a phone and a place as plain text with no checks; RideSummary copies the name in
 * as a ride's cooperative name.
 */
package mb.taxi.meiabandeirada.model;

/**
 * A cooperative.
 */
public class Vehicle {

    private String name;

    private String phone;

    // Where the cooperative is (shown under its name)
    private String place;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }
}
