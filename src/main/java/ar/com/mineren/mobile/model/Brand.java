/*
 * A parcelable brand with an id and a name. The Parcel constructor reads the int and then the
 * string, the same order writeToParcel writes them, and CREATOR builds instances through it.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marca de un artículo. Parcelable because Article carries it inside Asset extras.
 */
public class Brand implements Parcelable {

    private int id;
    private String name;

    public Brand() {
    }

    /**
     * Reads back in writeToParcel's order: id first, then name.
     */
    private Brand(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    /**
     * Looked up by Android through readParcelable when an Article holding this brand is
     * unparcelled.
     */
    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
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
