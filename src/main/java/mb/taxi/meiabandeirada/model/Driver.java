/*
 * Plain holder filled by TaxiApiService's DRIVER reader from one driver answer; it is never sent
 * back to the server.
 */
package mb.taxi.meiabandeirada.model;

/**
 * The taxi driver of a ride.
 */
public class Driver {

    private Integer id;

    /**
     * Read as a required integer from Prefixo, whereas RideSummary keeps its prefix as text.
     */
    private Integer prefix;

    private String name;

    private String plate;

    private String car;

    /**
     * An empty string, not null, when the answer omits Telefone.
     */
    private String phone;

    /**
     * An empty string, not null, when the answer omits Foto.
     */
    private String photoUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getPrefix() {
        return prefix;
    }

    public void setPrefix(Integer prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
