/*
 * Holds one counter reading for an asset: the counter class, value and scale, the reading date,
 * and optional order, take type and temporary order ids, plus the audit and sync dates that
 * IAuditable and ISyncable require. It is parcelled by writing the primitive fields first, then
 * the date as a value, then each optional Integer as an int in which 0 stands for null. The Parcel
 * constructor reverses those steps in the same order.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Lectura de un contador de un equipo.
 */

public class AssetCounter implements Parcelable, IAuditable, ISyncable {

    private int id;
    private int assetId;
    private int counterClassId;
    private int value;
    private int scaleId;
    private Date date;
    /**
     * orderId, takeTypeId and orderTempId are boxed so they can be null, and only these three go
     * through the zero-as-null parcel encoding.
     */
    private Integer orderId;
    private int lastUpdateUserId;
    private Date lastUpdateDate;
    private Date lastSyncDate;
    private CounterClass counterClass;
    private String serialNumber;
    private Integer takeTypeId;
    private Integer orderTempId;

    /**
     * This value is nonzero, so a takeTypeId set to it survives the parcel encoding unchanged.
     */
    public final static int TAKE_TYPE_TECHNICAL_SERVICE = 4;

    public AssetCounter() {}

    private AssetCounter(Parcel in) {
        id = in.readInt();
        assetId = in.readInt();
        counterClassId = in.readInt();
        value = in.readInt();
        scaleId = in.readInt();
        // readValue pairs with writeValue, which stores the Date as a serializable value and also
        // accepts null, so an unset date comes back null.
        date = (Date) in.readValue(Date.class.getClassLoader());

        // 0 en el parcel representa un valor nulo
        int orderIdValue = in.readInt();
        // A real id of 0 cannot be told apart from null, so an orderId of 0 that is written out
        // comes back as null after a round trip.
        orderId = orderIdValue == 0 ? null : orderIdValue;

        serialNumber = in.readString();

        int takeTypeIdValue = in.readInt();
        takeTypeId = takeTypeIdValue == 0 ? null : takeTypeIdValue;

        int orderTempIdValue = in.readInt();
        orderTempId = orderTempIdValue == 0 ? null : orderTempIdValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(assetId);
        dest.writeInt(counterClassId);
        dest.writeInt(value);
        dest.writeInt(scaleId);
        dest.writeValue(date);
        // Each optional id is checked for null before unboxing, and 0 is written in its place, so
        // writing never throws on unset ids.
        dest.writeInt(orderId == null ? 0 : orderId);
        dest.writeString(serialNumber);
        dest.writeInt(takeTypeId == null ? 0 : takeTypeId);
        dest.writeInt(orderTempId == null ? 0 : orderTempId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AssetCounter> CREATOR = new Creator<AssetCounter>() {
        @Override
        public AssetCounter createFromParcel(Parcel in) {
            return new AssetCounter(in);
        }

        @Override
        public AssetCounter[] newArray(int size) {
            return new AssetCounter[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public int getCounterClassId() {
        return counterClassId;
    }

    public void setCounterClassId(int counterClassId) {
        this.counterClassId = counterClassId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getOrderId() {
        return orderId;
    }

    /**
     * Takes a primitive int, so this setter can give orderId a value but can never set it back to
     * null.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getLastUpdateUserId() {
        return lastUpdateUserId;
    }

    public void setLastUpdateUserId(int lastUpdateUserId) {
        this.lastUpdateUserId = lastUpdateUserId;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public int getScaleId() {
        return scaleId;
    }

    public void setScaleId(int scaleId) {
        this.scaleId = scaleId;
    }

    public CounterClass getCounterClass() {
        return counterClass;
    }

    public void setCounterClass(CounterClass counterClass) {
        this.counterClass = counterClass;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getTakeTypeId() {
        return takeTypeId;
    }

    public void setTakeTypeId(Integer takeTypeId) {
        this.takeTypeId = takeTypeId;
    }

    public Integer getOrderTempId() {
        return orderTempId;
    }

    public void setOrderTempId(Integer orderTempId) {
        this.orderTempId = orderTempId;
    }
}
