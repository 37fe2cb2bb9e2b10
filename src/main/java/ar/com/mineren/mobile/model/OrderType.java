/*
 * A parcelable order type with an id and a description. The private Parcel constructor reads the
 * int and then the string, in the order writeToParcel writes them. CREATOR is the static hook
 * Android uses to rebuild an instance from a Parcel.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tipo de orden de trabajo.
 */
public class OrderType implements Parcelable {

    private int id;
    private String description;

    public OrderType() {
    }

    /**
     * Reads id and then description, so both methods must change together if a field is added.
     */
    private OrderType(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
    }

    public static final Parcelable.Creator<OrderType> CREATOR = new Parcelable.Creator<OrderType>() {
        public OrderType createFromParcel(Parcel in) {
            return new OrderType(in);
        }

        public OrderType[] newArray(int size) {
            return new OrderType[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because only plain values, and no file descriptors, are written.
        return 0;
    }

    public int getId() {
        return id;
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
