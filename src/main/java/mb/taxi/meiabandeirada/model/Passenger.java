/*
 * Holds an entry with an id, a name and a description. Lists of it sort by name ignoring case,
 * while equality and hashing use the id alone.
 */
package mb.taxi.meiabandeirada.model;

/**
 * A project. The project lists are sorted by name; a project equals another with its id.
 */
public class Passenger implements Comparable<Passenger> {

    private Integer id;

    private String name;

    // The project's description
    private String description;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both names must be non-null or the comparison throws; "aurora" and "Aurora" compare as 0.
     */
    @Override
    public int compareTo(Passenger other) {
        return name.compareToIgnoreCase(other.name);
    }

    /**
     * An instance with a null id equals only itself, so two unsaved entries never match.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Passenger && id != null && id.equals(((Passenger) o).id));
    }

    @Override
    public int hashCode() {
        return id != null ? id : 0;
    }
}
