package ar.com.mineren.mobile.model;

/**
 * Causa asociada a una instancia de una orden.
 */
public class OrderCause {

    private int id;
    private String description;

    public OrderCause() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
