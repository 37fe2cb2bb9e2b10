/*
 * Models a client's service point with its contact data, city, coordinates, provider, service cost
 * and count of assets awaiting counter reading. It moves between components as a Parcelable, and
 * the Parcel constructor reads fields in the order writeToParcel writes them. Derived helpers
 * build a one-line address, tell whether any counter recovery is pending, and check whether both
 * coordinates are present.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Punto de servicio de un cliente.
 *
 */

public class Branch implements Parcelable {

    /**
     * Identificador único del punto de servicio.
     */
    private int id;

    /**
     * Nombre del punto de servicio.
     */
    private String name;

    /**
     * Domicilio del punto de servicio.
     */
    private String address;

    /**
     * Teléfono de contacto de la sucursal
     */
    private String phone_number;

    /**
     * Ciudad donde se ubica el punto de servicio.
     */
    private City city;

    /**
     * Ubicación en términos de latitud del punto de servicio.
     */
    private String latitude;

    /**
     * Ubicación en términos de longitud del punto de servicio.
     */
    private String longitude;

    /**
     * Id del proveedor del Branch
     */
    private int providerId;

    /**
     * Total de recuperaciones
     */
    private Integer countersRecQuantity;

    /**
     * Service cost id
     */
    private int serviceCostId;

    /**
     * Written last in the parcel, after serviceCostId, so any new field placed between them must
     * be added at the same spot in both the Parcel constructor and writeToParcel.
     */
    private Client client;

    /**
     * Starts countersRecQuantity at 0 rather than null, which writeToParcel and
     * hasAssetsForCountersRecovery rely on when they unbox it.
     */
    public Branch() {
        this.providerId = 0;
        this.countersRecQuantity = 0;
    }

    private Branch(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.phone_number = in.readString();
        this.city = in.readParcelable(City.class.getClassLoader());
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.providerId = in.readInt();
        // readInt always yields a number, so after a round trip countersRecQuantity is never null.
        this.countersRecQuantity = in.readInt();
        this.serviceCostId = in.readInt();
        this.client = in.readParcelable(Client.class.getClassLoader());
    }

    public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
        public Branch createFromParcel(Parcel in) {
            return new Branch(in);
        }
        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.phone_number);
        dest.writeParcelable(this.city, flags);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeInt(this.providerId);
        // Unboxes countersRecQuantity, so it must not be null when the branch is parcelled.
        dest.writeInt(this.countersRecQuantity);
        dest.writeInt(this.serviceCostId);
        dest.writeParcelable(this.client, flags);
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public void setPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    /**
     * Joins address and city name with a comma and a space, so address "A" and city "B" give "A,
     * B"; city must be set, and a null address prints as null.
     */
    public String getFullAddress() {
        return String.format("%s, %s", this.getAddress(), this.getCity().getName());
    }

    public Integer getCountersRecQuantity() {
        return countersRecQuantity;
    }

    public void setCountersRecQuantity(Integer countersRecQuantity) {
        this.countersRecQuantity = countersRecQuantity;
    }

    /**
     * Unboxes the count, so it must not be null; 0 or a negative count gives false, and 1 or more
     * gives true.
     */
    public Boolean hasAssetsForCountersRecovery() {
        return this.countersRecQuantity > 0;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Both coordinates must hold non-blank text: TextUtils.isEmpty rejects null and empty strings,
     * and the trim check rejects whitespace, so a latitude of three spaces gives false.
     */
    public Boolean hasLocation() {
        return !TextUtils.isEmpty(this.latitude)
                && !this.latitude.equals("")
                && !this.latitude.trim().isEmpty()
                && !TextUtils.isEmpty(this.longitude)
                && !this.longitude.equals("")
                && !this.longitude.trim().isEmpty();
    }

    public int getServiceCostId() {
        return serviceCostId;
    }

    public void setServiceCostId(int serviceCostId) {
        this.serviceCostId = serviceCostId;
    }

}
