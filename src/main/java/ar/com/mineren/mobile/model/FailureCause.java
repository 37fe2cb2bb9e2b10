/*
 * A parcelable failure cause with an id, a description and a short description. The private
 * constructor reads the three values in the order writeToParcel writes them, and CREATOR rebuilds
 * instances from a Parcel through it. toString returns the description, so a list or spinner that
 * labels items with toString shows that text.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Causa de falla registrada al finalizar una orden.
 */
public class FailureCause implements Parcelable {

    private int id;
    private String description;
    /**
     * Only set and carried through the parcel; the class itself reads nothing else from it.
     */
    private String shortDescription;

    public FailureCause() {
    }

    /**
     * Reads int, string, string, the same order as writeToParcel; description and shortDescription
     * are both strings, so swapping them would go unnoticed at runtime.
     */
    private FailureCause(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        this.shortDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        dest.writeString(this.shortDescription);
    }

    public static final Parcelable.Creator<FailureCause> CREATOR = new Parcelable.Creator<FailureCause>() {
        public FailureCause createFromParcel(Parcel in) {
            return new FailureCause(in);
        }

        public FailureCause[] newArray(int size) {
            return new FailureCause[size];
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * Shown as the label of the cause spinner in StatusDataFragment.
     */
    @Override
    public String toString() {
        // Returns the raw description, so a cause with a null description yields null as its
        // label.
        return description;
    }
}
