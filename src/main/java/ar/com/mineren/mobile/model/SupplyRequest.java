/*
 * Describes a request for supplies of a generic article for a client and branch, with a cause,
 * comments, quantity and identification fields, plus last update and sync data. It is Parcelable.
 * The parcel carries id, serial number, cause, comments, request date, client, branch and article,
 * in that order, so nroIdentificacion, quantity and the update and sync fields come back at their
 * defaults after unparcelling. Unlike SpareRequest, it declares the update and sync accessors
 * itself without implementing IAuditable or ISyncable, so code typed to those interfaces cannot
 * take it.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SupplyRequest implements Parcelable {

    private int id;
    private String nroIdentificacion;
    private String serialNumber;
    private RequestCause cause;
    private String comments;
    /**
     * Not carried by the parcel, so it resets to 0 on the receiving side.
     */
    private int quantity;
    private Client client;
    private Branch branch;
    private ArticleGeneric articleGeneric;
    private Date requestDate;

    /**
     * Plain fields with no interface behind them, and none of these three is written to the
     * parcel.
     */
    private Date lastUpdateDate;
    private int lastUpdateUserId;
    private Date lastSyncDate;


    public SupplyRequest() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The nested cause, client, branch
     * and article are restored with their own class loaders and come back as null when they were
     * written as null.
     */
    private SupplyRequest(Parcel in) {
        this.id = in.readInt();
        this.serialNumber = in.readString();
        this.cause = in.readParcelable(RequestCause.class.getClassLoader());
        this.comments = in.readString();
        this.requestDate = (Date) in.readValue(Date.class.getClassLoader());
        this.client = in.readParcelable(Client.class.getClassLoader());
        this.branch = in.readParcelable(Branch.class.getClassLoader());
        this.articleGeneric = in.readParcelable(ArticleGeneric.class.getClassLoader());
    }

    /**
     * Any field that must survive a hand-off has to be written here and read at the same position
     * in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.serialNumber);
        dest.writeParcelable(this.cause, flags);
        dest.writeString(this.comments);
        dest.writeValue(this.requestDate);
        dest.writeParcelable(this.client, flags);
        dest.writeParcelable(this.branch, flags);
        dest.writeParcelable(this.articleGeneric, flags);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNroIdentificacion() {
        return nroIdentificacion;
    }

    public void setNroIdentificacion(String nroIdentificacion) {
        this.nroIdentificacion = nroIdentificacion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public RequestCause getCause() {
        return cause;
    }

    public void setCause(RequestCause cause) {
        this.cause = cause;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public ArticleGeneric getArticleGeneric() {
        return articleGeneric;
    }

    public void setArticleGeneric(ArticleGeneric articleGeneric) {
        this.articleGeneric = articleGeneric;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getLastUpdateUserId() {
        return lastUpdateUserId;
    }

    public void setLastUpdateUserId(int lastUpdateUserId) {
        this.lastUpdateUserId = lastUpdateUserId;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public static final Parcelable.Creator<SupplyRequest> CREATOR = new Parcelable.Creator<SupplyRequest>() {
        public SupplyRequest createFromParcel(Parcel in) {
            return new SupplyRequest(in);
        }

        public SupplyRequest[] newArray(int size) {
            return new SupplyRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
