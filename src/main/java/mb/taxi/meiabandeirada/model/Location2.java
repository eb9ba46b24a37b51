/*
 * Plain holder for one address and its coordinates. TaxiApiService's LOCATION reader fills it, and
 * its toJson writes it back under the same keys when a ride is requested. It also carries the taxi
 * position inside a service order, where only the coordinates are set.
 */
package mb.taxi.meiabandeirada.model;

/**
 * An address: search results, recent places, the ends of a request.
 */
public class Location2 {

    /**
     * Required when LOCATION reads an address; toJson leaves it out of the body when it is null.
     */
    private String name;

    private String description;

    private String street;

    /**
     * Null when the answer has no Numero, unlike the other text fields, which become empty
     * strings.
     */
    private String number;

    private String complement;

    private String neighborhood;

    private String reference;

    /**
     * A primitive, so it defaults to false and is always sent by toJson.
     */
    private boolean namedPlace;

    /**
     * A boxed Double that is null until set; toJson drops a null coordinate from the request body.
     */
    private Double latitude;

    private Double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isNamedPlace() {
        return namedPlace;
    }

    public void setNamedPlace(boolean namedPlace) {
        this.namedPlace = namedPlace;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
