package mb.taxi.meiabandeirada.model;

/**
 * A ride cause. The cause lists are sorted by name; a cause equals another with its id.
 */
public class Place implements Comparable<Place> {

    private Integer id;

    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Place other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Place && id != null && id.equals(((Place) o).id));
    }

    @Override
    public int hashCode() {
        return id != null ? id : 0;
    }
}
