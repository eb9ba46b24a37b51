package mb.taxi.meiabandeirada.model;

/**
 * A cooperative.
 */
public class Vehicle {

    private String name;

    private String phone;

    // Where the cooperative is (shown under its name)
    private String color;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
