/*
 * A parcelable connection type with an id and a description stored in the field descripcion.
 * writeToParcel and the private Parcel constructor must use the same order (int, then string), and
 * CREATOR rebuilds instances from a Parcel through that constructor.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tipo de conexión de un equipo. Callers use the Spanish spelling get/setDescripcion.
 */
public class ConnectionType implements Parcelable {

    private int id;
    /**
     * The only text of the type; its accessors keep the same spelling as the field.
     */
    private String descripcion;

    public ConnectionType() {
    }

    /**
     * Reads id and then descripcion, mirroring writeToParcel exactly.
     */
    private ConnectionType(Parcel in) {
        this.id = in.readInt();
        this.descripcion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.descripcion);
    }

    public static final Parcelable.Creator<ConnectionType> CREATOR = new Parcelable.Creator<ConnectionType>() {
        public ConnectionType createFromParcel(Parcel in) {
            return new ConnectionType(in);
        }

        public ConnectionType[] newArray(int size) {
            return new ConnectionType[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, hence 0.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
