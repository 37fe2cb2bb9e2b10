/*
 * A parcelable counter class with an id and a name. The private Parcel constructor reads the int
 * and then the string, in the order writeToParcel wrote them. CREATOR builds instances through
 * that constructor when Android unmarshals one.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase de contador (por ejemplo negro o color).
 */
public class CounterClass implements Parcelable {

    private int id;
    private String name;

    public CounterClass() {
    }

    /**
     * Must stay in step with writeToParcel; a new field has to be added at the same position in
     * both methods.
     */
    private CounterClass(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    /**
     * Static CREATOR field that Android requires for every Parcelable.
     */
    public static final Parcelable.Creator<CounterClass> CREATOR = new Parcelable.Creator<CounterClass>() {
        public CounterClass createFromParcel(Parcel in) {
            return new CounterClass(in);
        }

        public CounterClass[] newArray(int size) {
            return new CounterClass[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
