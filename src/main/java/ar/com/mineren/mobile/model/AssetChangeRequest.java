/*
 * Carries a request to move an asset to a new sector or to change its connection type, holding the
 * old sector, the new sector's description, the chosen connection type id and the asset itself. It
 * is passed between components as a Parcelable, and the Parcel constructor reads fields in the
 * order writeToParcel writes them.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Solicitud de cambio de sector o de tipo de conexión de un equipo.
 */

public class AssetChangeRequest implements Parcelable {

    private int assetId;
    private String newSectorDescription;
    private int connectionTypeId;
    private Sector oldSector;
    private Asset asset;

    /**
     * Uses -1 as the no-connection-type marker that hasConnectionType tests; assetId is left at 0
     * and the object references at null.
     */
    public AssetChangeRequest() {
        this.setOldSector(null);
        this.setNewSectorDescription(null);
        this.setConnectionTypeId(-1);
        this.setAsset(null);
    }

    /**
     * Reads assetId, oldSector, newSectorDescription, connectionTypeId and asset in the order
     * writeToParcel writes them, which differs from the field declaration order.
     */
    private AssetChangeRequest(Parcel in) {
        this.assetId = in.readInt();
        this.oldSector = in.readParcelable(Sector.class.getClassLoader());
        this.newSectorDescription = in.readString();
        this.connectionTypeId = in.readInt();
        this.asset = in.readParcelable(Asset.class.getClassLoader());
    }

    public static final Parcelable.Creator<AssetChangeRequest> CREATOR = new Parcelable.Creator<AssetChangeRequest>() {
        public AssetChangeRequest createFromParcel(Parcel in) {
            return new AssetChangeRequest(in);
        }
        public AssetChangeRequest[] newArray(int size) {
            return new AssetChangeRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.assetId);
        dest.writeParcelable(this.oldSector, flags);
        dest.writeString(this.newSectorDescription);
        dest.writeInt(this.connectionTypeId);
        dest.writeParcelable(this.asset, flags);
    }

    public int getAssetId() {
        return this.assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public Sector getOldSector() {
        return oldSector;
    }

    public void setOldSector(Sector oldSector) {
        this.oldSector = oldSector;
    }

    public String getNewSectorDescription() {
        return newSectorDescription;
    }

    public void setNewSectorDescription(String newSectorDescription) {
        this.newSectorDescription = newSectorDescription;
    }

    public int getConnectionTypeId() {
        return this.connectionTypeId;
    }

    public void setConnectionTypeId(int connectionTypeId) {
        this.connectionTypeId = connectionTypeId;
    }

    /**
     * Any id of 0 or more counts as chosen, so -1 gives false and 0 gives true.
     */
    public Boolean hasConnectionType() {
        return getConnectionTypeId() >= 0;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }
}
