/*
 * A single log entry for an order: who wrote it, when, and its text. It also carries the last sync
 * date that ISyncable asks for. All fields are set through setters after the no-argument
 * constructor, with nothing checked on the way in.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

/**
 * Entrada de la bitácora de una orden.
 */
public class OrderLog implements ISyncable {

    private int id;
    /**
     * A bare order id rather than an Order object, so an entry can exist without loading its
     * order.
     */
    private int orderId;
    private Date date;
    private String username;
    private String details;
    /**
     * Read and written through the ISyncable methods below, which lets sync code handle this type
     * alongside other syncable records.
     */
    private Date lastSyncDate;

    public OrderLog() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it also changes the entry.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    @Override
    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }
}
