/*
 * A work order created on the device, in the same shape as Order: client, branch, sector, asset,
 * dates, type, status and contact details. It is a plain holder with no logic of its own. The type
 * and the status are each kept twice, as an id and as an object, and every setter writes only its
 * own field, so whoever builds an instance must keep each pair in step.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

/**
 * Orden creada en el dispositivo (work_order_temp) hasta que el servidor la da de alta. Same shape
 * as Order; an id of 0 means not stored yet.
 */
public class OrderTemp {

    private int id;
    /**
     * The equipment the order is about; backupAsset below is a separate asset.
     */
    private Asset asset;
    private Client client;
    private Branch branch;
    private Sector sector;
    /**
     * Dates are stored by reference, so mutating a Date returned by a getter changes this order as
     * well.
     */
    private Date dateEntry;
    private Date dueDate;
    /**
     * Set independently of type; setTypeId(3) leaves the type object as it was, and the other way
     * round.
     */
    private int typeId;
    private OrderType type;
    /**
     * Like typeId, this id and the status object are not linked, so both must be set for them to
     * agree.
     */
    private int statusId;
    private OrderStatus status;
    private String requester;
    private String visitTo;
    /**
     * A second asset with its own serial number field, which is set and read apart from
     * backupAsset.
     */
    private Asset backupAsset;
    private String backupSerialNumber;
    /**
     * A primitive int, so an order that never had it set reads 0.
     */
    private int checkNumber;
    private String email;
    private String notes;
    /**
     * Null until something sets it; the class never stamps it by itself.
     */
    private Date lastUpdateDate;

    public OrderTemp() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Sector getSector() {
        return sector;
    }

    public void setSector(Sector sector) {
        this.sector = sector;
    }

    public Date getDateEntry() {
        return dateEntry;
    }

    public void setDateEntry(Date dateEntry) {
        this.dateEntry = dateEntry;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * The class has no getter for the type object; readers get typeId instead.
     */
    public void setType(OrderType type) {
        this.type = type;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    /**
     * Like the type object, the status object can only be set here; code reading this class sees
     * statusId.
     */
    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getVisitTo() {
        return visitTo;
    }

    public void setVisitTo(String visitTo) {
        this.visitTo = visitTo;
    }

    public Asset getBackupAsset() {
        return backupAsset;
    }

    public void setBackupAsset(Asset backupAsset) {
        this.backupAsset = backupAsset;
    }

    public String getBackupSerialNumber() {
        return backupSerialNumber;
    }

    public void setBackupSerialNumber(String backupSerialNumber) {
        this.backupSerialNumber = backupSerialNumber;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
