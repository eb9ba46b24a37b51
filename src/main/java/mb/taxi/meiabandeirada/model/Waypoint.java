/*
 * Holds an id, a label and a description; lists sort by label ignoring case, and since equals is
 * not overridden, two instances are equal only when they are the same object.
 */
package mb.taxi.meiabandeirada.model;

/**
 * A cancel cause: the label is listed, the description is sent with the cancellation.
 */
public class Waypoint implements Comparable<Waypoint> {

    private Integer id;

    private String label;

    private String description;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both labels must be non-null or the comparison throws.
     */
    @Override
    public int compareTo(Waypoint other) {
        return label.compareToIgnoreCase(other.label);
    }
}
