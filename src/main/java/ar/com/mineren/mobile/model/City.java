/*
 * A parcelable city with an id and a name. The private constructor and writeToParcel must keep the
 * same order, int then string, and CREATOR rebuilds instances from a Parcel through that
 * constructor.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ciudad de un punto de servicio.
 */
public class City implements Parcelable {

    private int id;
    private String name;

    public City() {
    }

    /**
     * Field order here must mirror writeToParcel, or the values are read into the wrong fields.
     */
    private City(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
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
