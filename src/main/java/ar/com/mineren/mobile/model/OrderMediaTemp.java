/*
 * Holds a media file captured for a temporary order. It has only a local path, with no server
 * path, upload date or sync date. It passes between Android components as Parcelable, writing and
 * reading its fields in the same fixed order.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class OrderMediaTemp implements Parcelable {

    public static final String TYPE_IMAGE = "I";
    public static final String TYPE_VIDEO = "V";
    public static final String TYPE_AUDIO = "A";
    public static final String TYPE_CONFIGURATION = "C";

    private int id;

    /**
     * Nullable link to the temporary order. Null means there is no order yet, and the parcel
     * encodes it as 0.
     */
    private Integer orderTempId;
    private Date captureDate;

    /**
     * Path to local file location
     */
    private String filePath;

    /**
     * File type : I - images, V - video, A - Audio, C - configuration
     */
    private String type;

    private String normalizedName;

    public OrderMediaTemp() {
    }

    private OrderMediaTemp(Parcel in) {
        this.id = in.readInt();
        int value = in.readInt();
        // The writer stores null as 0, so 0 is read back as null. A real id of 0 therefore returns
        // as null after a round trip.
        this.orderTempId = (value == 0) ? null : value;
        this.captureDate = (Date) in.readValue(Date.class.getClassLoader());
        this.filePath = in.readString();
        this.type = in.readString();
        this.normalizedName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.orderTempId == null ? 0 : this.orderTempId);
        dest.writeValue(this.captureDate);
        dest.writeString(this.filePath);
        dest.writeString(this.type);
        dest.writeString(this.normalizedName);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getOrderTempId() {
        return orderTempId;
    }

    /**
     * Takes a primitive int, so this setter can assign the link but cannot clear it back to null.
     */
    public void setOrderTempId(int orderTempId) {
        this.orderTempId = orderTempId;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    public static final Parcelable.Creator<OrderMediaTemp> CREATOR = new Parcelable.Creator<OrderMediaTemp>() {
        public OrderMediaTemp createFromParcel(Parcel in) {
            return new OrderMediaTemp(in);
        }

        public OrderMediaTemp[] newArray(int size) {
            return new OrderMediaTemp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
