/*
 * Carries a sector's id, description and owning branch between components as a Parcel.
 * writeToParcel and the private constructor keep the same field order: the int, then the string,
 * then the nested branch. Both must change together.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sector dentro de un punto de servicio. The branch travels in the parcel because the asset edit
 * screen gets the sector from extras and APIContract.Sector.toJSON reads its branch id.
 */
public class Sector implements Parcelable {

    private int id;
    private String description;
    private Branch branch;

    public Sector() {
    }

    private Sector(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        // Branch's class loader lets the nested Parcelable be rebuilt. A branch written as null by
        // writeParcelable reads back as null.
        this.branch = in.readParcelable(Branch.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        // The caller's flags are forwarded to the nested branch write.
        dest.writeParcelable(this.branch, flags);
    }

    public static final Parcelable.Creator<Sector> CREATOR = new Parcelable.Creator<Sector>() {
        public Sector createFromParcel(Parcel in) {
            return new Sector(in);
        }

        public Sector[] newArray(int size) {
            return new Sector[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held in the sector or its branch.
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

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }
}
