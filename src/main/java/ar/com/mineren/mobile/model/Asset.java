/*
 * Models a piece of equipment linked to its article, client, branch, sector and connection type,
 * and tracks whether its counters must be read. It travels between Android components as a
 * Parcelable: writeToParcel writes fields in a fixed order, and the private Parcel constructor
 * reads them back in that order through CREATOR. Helper getters turn the nested article and sector
 * into display text, with an empty string when a link is missing, and the two Boolean checks
 * compare requireCountersStatus against the status constants.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Asset implements Parcelable {

    /**
     * Status values for requireCountersStatus; the field is compared with equals, so stored values
     * must match these exact one-letter strings.
     */
    public static final String NO_REQUIRE_COUNTER_TAKE = "N";

    /**
     * Indica si el equipo requiere toma de contadores
     */
    public static final String REQUIRE_COUNTER_TAKE = "Y";

    /**
     * Equipo con toma de contadores pendiente de actualizar
     */
    public static final String PENDING_UPDATE_TAKE = "P";

    private int id;

    private String serial_number;

    private Article article;

    private Client client;

    private Branch branch;

    private Sector sector;

    private int externalId;

    private ConnectionType connectionType;

    private String requireCountersStatus;

    private Date oldestTakeDate;

    /**
     * Every new instance starts in the N status, so both counter checks return false until the
     * status is changed.
     */
    public Asset() {
        this.requireCountersStatus = Asset.NO_REQUIRE_COUNTER_TAKE;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on only one side shifts every later read.
     */
    private Asset(Parcel in) {
        this.id = in.readInt();
        this.serial_number = in.readString();
        this.article = in.readParcelable(Article.class.getClassLoader());
        this.client = in.readParcelable(Client.class.getClassLoader());
        this.branch = in.readParcelable(Branch.class.getClassLoader());
        this.sector = in.readParcelable(Sector.class.getClassLoader());
        this.externalId = in.readInt();
        this.connectionType = in.readParcelable(ConnectionType.class.getClassLoader());
        this.requireCountersStatus = in.readString();
    }

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.serial_number);
        dest.writeParcelable(this.article, flags);
        dest.writeParcelable(this.client, flags);
        dest.writeParcelable(this.branch, flags);
        dest.writeParcelable(this.sector, flags);
        dest.writeInt(this.externalId);
        dest.writeParcelable(this.connectionType, flags);
        dest.writeString(this.requireCountersStatus);
    }

    /**
     * Returns the article's description, so article must be set before this is called; unlike
     * getModelDescription, it reads article without a null check.
     */
    @Override
    public String toString()
    {
        return this.getArticle().getDescription();
    }

    public String getSerialNumber() {
        return serial_number;
    }

    public void setSerialNumber(String serial_number) {
        this.serial_number = serial_number;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Sector getSector() {
        return sector;
    }

    public void setSector(Sector sector) {
        this.sector = sector;
    }

    public String getRequireCountersStatus() {
        return requireCountersStatus;
    }

    public void setRequireCountersStatus(String requireCounters) {
        this.requireCountersStatus = requireCounters;
    }

    public Date getOldestTakeDate() {
        return oldestTakeDate;
    }

    public void setOldestTakeDate(Date oldestTakeDate) {
        this.oldestTakeDate = oldestTakeDate;
    }

    /**
     * Goes two links deep, article then its generic, and returns an empty string if either is
     * null, so callers can show the result directly.
     */
    public String getModelDescription()
    {
        String ret = "";

        if(this.article != null && this.article.getGeneric() != null)
        {
            ret = this.article.getGeneric().getDescription();
        }

        return ret;
    }

    public String getSectorDescription() {
        String sectorName = "";
        if(this.sector != null) {
            sectorName = this.sector.getDescription();
        }
        return sectorName;
    }

    /**
     * Calls equals on requireCountersStatus, so the field must not be null; with the default
     * constructor it is N, which gives false here and in isPendingToUpdateCountersRecovery.
     */
    public Boolean isRequireCountersRecovery() {
        return this.requireCountersStatus.equals(Asset.REQUIRE_COUNTER_TAKE);
    }

    public Boolean isPendingToUpdateCountersRecovery() {
        return this.requireCountersStatus.equals(Asset.PENDING_UPDATE_TAKE);
    }
}
