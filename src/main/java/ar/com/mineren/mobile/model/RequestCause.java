/*
 * Holds a request cause's id and description and lets it cross between Android components inside a
 * Parcel. The private constructor reads the fields back in the same order that writeToParcel
 * writes them.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Motivo de un pedido de insumos.
 */
public class RequestCause implements Parcelable {

    private int id;
    private String description;

    public RequestCause() {
    }

    /**
     * The reads must match writeToParcel's order, an int and then a string; changing either side
     * alone would misread the parcel.
     */
    private RequestCause(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
    }

    public static final Parcelable.Creator<RequestCause> CREATOR = new Parcelable.Creator<RequestCause>() {
        public RequestCause createFromParcel(Parcel in) {
            return new RequestCause(in);
        }

        public RequestCause[] newArray(int size) {
            return new RequestCause[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special content flags are reported.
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

    /**
     * Shown as the label of the cause spinner in SupplyRequestActivity.
     */
    @Override
    public String toString() {
        // Returns null while no description has been set.
        return description;
    }
}
