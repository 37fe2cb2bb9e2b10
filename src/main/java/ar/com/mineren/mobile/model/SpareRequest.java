/*
 * Records a request for a quantity of one spare article against an order. It carries audit fields
 * for who last changed it and when (IAuditable) and a last sync date (ISyncable). It crosses
 * Android components as Parcelable. The parcel carries id, order, spare, serial number, request
 * date and quantity, so the audit and sync fields come back at their defaults after unparcelling.
 * addQuantity adds to the current quantity rather than replacing it.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SpareRequest implements Parcelable, IAuditable, ISyncable {

    private int id = 0;
    /**
     * Holds the whole order object rather than just its id, and the full order is written into the
     * parcel along with this request.
     */
    private Order order;
    private Article spare;
    private String serialNumber;
    private Date requestDate;
    private Date lastUpdateDate;
    private int quantity;
    private int lastUpdateUserId;
    private Date lastSyncDate;

    public SpareRequest() {
    }

    /**
     * Reads the six parcelled values in the order writeToParcel writes them. The nested order and
     * spare are restored through readParcelable using the class loaders given here.
     */
    private SpareRequest(Parcel in) {
        this.id = in.readInt();
        this.order = in.readParcelable(Order.class.getClassLoader());
        this.spare = in.readParcelable(Spare.class.getClassLoader());
        this.serialNumber = in.readString();
        this.requestDate = (Date) in.readValue(Date.class.getClassLoader());
        this.quantity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeParcelable(this.order, flags);
        dest.writeParcelable(this.spare, flags);
        dest.writeString(this.serialNumber);
        dest.writeValue(this.requestDate);
        dest.writeInt(this.quantity);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Article getSpare() {
        return spare;
    }

    public void setSpare(Article spare) {
        this.spare = spare;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int getLastUpdateUserId() {
        return lastUpdateUserId;
    }

    @Override
    public void setLastUpdateUserId(int userId) {
        this.lastUpdateUserId = userId;
    }

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    @Override
    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public static final Parcelable.Creator<SpareRequest> CREATOR = new Parcelable.Creator<SpareRequest>() {
        public SpareRequest createFromParcel(Parcel in) {
            return new SpareRequest(in);
        }

        public SpareRequest[] newArray(int size) {
            return new SpareRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds to the stored quantity. A negative argument lowers it, and no bound or overflow check
     * applies.
     */
    public void addQuantity(int quantity) {
        this.quantity += quantity;
    }
}
