/*
 * A parcelable generic article with id, code, description and the id of its technology. The
 * private constructor reads the four values in exactly the order writeToParcel writes them (int,
 * string, string, int). CREATOR rebuilds instances from a Parcel through that constructor.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Artículo genérico (tipo de repuesto o insumo).
 */
public class ArticleGeneric implements Parcelable {

    private int id;
    private String code;
    private String description;
    /**
     * Kept as a bare id rather than an object, so the parcel carries only the number.
     */
    private int technologyId;

    public ArticleGeneric() {
    }

    /**
     * The read order must match writeToParcel; swapping code and description would silently
     * exchange their values.
     */
    private ArticleGeneric(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        this.description = in.readString();
        this.technologyId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeString(this.description);
        // Written last, so it must also be read last in the constructor above.
        dest.writeInt(this.technologyId);
    }

    public static final Parcelable.Creator<ArticleGeneric> CREATOR = new Parcelable.Creator<ArticleGeneric>() {
        public ArticleGeneric createFromParcel(Parcel in) {
            return new ArticleGeneric(in);
        }

        public ArticleGeneric[] newArray(int size) {
            return new ArticleGeneric[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are in the parcel.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTechnologyId() {
        return technologyId;
    }

    public void setTechnologyId(int technologyId) {
        this.technologyId = technologyId;
    }
}
