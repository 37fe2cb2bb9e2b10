/*
 * A message shown to the user, held in plain fields and not parcelable, so it is passed around as
 * a Java object rather than through intent extras. Its content, code, date and priority are set by
 * whoever builds it. The linked status is kept as a whole OrderStatus object, unlike the order,
 * which is kept as a bare id.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

/**
 * Mensaje para el usuario, opcionalmente ligado a una orden y a un estado. An orderId of 0 means
 * no order.
 */
public class Message {

    private int id;
    private int orderId;
    /**
     * A full status object rather than an id, so readers get its description without another
     * lookup.
     */
    private OrderStatus orderStatus;
    private int code;
    private String content;
    /**
     * Stored by reference; changing the returned Date also changes this message's date.
     */
    private Date date;
    private int priority;
    /**
     * Write-only here: the class offers a setter but no getter for this flag.
     */
    private boolean read;

    public Message() {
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

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
