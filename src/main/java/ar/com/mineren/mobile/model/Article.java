/*
 * Holds an article's id and description together with its ArticleGeneric and Brand, and can travel
 * in a Parcel. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order (id, description, generic, brand), because a Parcel is read back strictly in the order it
 * was written. CREATOR is the entry point Android uses to rebuild an instance through that
 * constructor.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Artículo (modelo de equipo o repuesto). Generic and brand travel in the parcel, since screens
 * that get an Asset from extras read the brand name and the generic description.
 */
public class Article implements Parcelable {

    private int id;
    private String description;
    private ArticleGeneric generic;
    private Brand brand;

    public Article() {
    }

    private Article(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        // Each nested object is read with its own class loader so its CREATOR can be found; a null
        // written by writeParcelable comes back as null.
        this.generic = in.readParcelable(ArticleGeneric.class.getClassLoader());
        this.brand = in.readParcelable(Brand.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        // writeParcelable stores the nested class name before delegating to that object's own
        // writeToParcel, which is what readParcelable needs on the other side.
        dest.writeParcelable(this.generic, flags);
        dest.writeParcelable(this.brand, flags);
    }

    /**
     * Required by the Parcelable contract; Android looks up this static field by name when
     * unmarshalling.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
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

    public ArticleGeneric getGeneric() {
        return generic;
    }

    public void setGeneric(ArticleGeneric generic) {
        this.generic = generic;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }
}
