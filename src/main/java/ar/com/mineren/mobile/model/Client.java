/*
 * A parcelable company record with an id and a name, also exposed through ICompany. writeToParcel
 * writes the id and then the name, and the private constructor reads them back in that order.
 * CREATOR is how Android rebuilds an instance from a Parcel.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cliente (empresa). TechnicianDAO also maps technicians into this class, hence ICompany.
 */
public class Client implements ICompany, Parcelable {

    private int id;
    private String name;

    public Client() {
    }

    /**
     * Reads in the same order writeToParcel writes: the id, then the name.
     */
    private Client(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    /**
     * Required static field of the Parcelable contract; newArray lets Android size arrays of
     * clients read from a parcel.
     */
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        public Client[] newArray(int size) {
            return new Client[size];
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
