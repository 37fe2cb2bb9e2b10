/*
 * Describes one pending change to send to the server. It holds the entity concerned (a short code
 * such as OR or OM), an action code named after an HTTP verb, the entity's id, an optional second
 * id and a JSON body. It is Parcelable and carries every field except date.
 * getRelatedEntitiesOfOrder returns the order-related entity codes as a new list.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class SyncUpload implements Parcelable {

    public static final String ORDER = "OR";
    public static final String ORDER_MEDIA = "OM";
    public static final String ORDER_COST = "OC";
    public static final String ORDER_HISTORY = "OH";
    public static final String SPARE_REQUEST = "SR";
    public static final String ASSET_CHANGE_REQUEST = "ACR";
    public static final String SUPPLY_REQUEST = "SUR";

    public static final String GET = "GE";
    public static final String POST = "PO";
    public static final String PUT = "PU";
    public static final String PATCH = "PA";
    public static final String DELETE = "DE";

    private Integer id;
    private String entity;
    private String actionType;
    private Integer entityId;
    private Integer entityId2;
    private String json;

    /**
     * Not written to the parcel, so it is null after unparcelling.
     */
    private Date date;

    public SyncUpload() {
    }

    /**
     * id and entityId are written with writeInt, so both must be non-null before writeToParcel
     * runs, because unboxing null throws.
     */
    public SyncUpload(Parcel in) {
        this.id = in.readInt();
        this.entity = in.readString();
        this.actionType = in.readString();
        this.entityId = in.readInt();

        int entityId2 = in.readInt();

        // The writer stores a null second id as 0, so 0 is read back as null, and a real id of 0
        // cannot survive the round trip.
        this.entityId2 = (entityId2 == 0) ? null : entityId2;

        this.json = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.entity);
        dest.writeString(this.actionType);
        dest.writeInt(this.entityId);
        dest.writeInt(this.entityId2 == null ? 0 : this.entityId2);
        dest.writeString(this.json);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityId2() {
        return entityId2;
    }

    public void setEntityId2(Integer entityId2) {
        this.entityId2 = entityId2;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Builds a new list on each call, so callers may change it freely. It holds OH, OC, OM and SR
     * in that order and leaves out OR, ACR and SUR.
     */
    public static ArrayList<String> getRelatedEntitiesOfOrder() {

        ArrayList<String> relatedEntities = new ArrayList<String>();
        relatedEntities.add(SyncUpload.ORDER_HISTORY);
        relatedEntities.add(SyncUpload.ORDER_COST);
        relatedEntities.add(SyncUpload.ORDER_MEDIA);
        relatedEntities.add(SyncUpload.SPARE_REQUEST);

        return relatedEntities;
    }

    public static final Parcelable.Creator<SyncUpload> CREATOR = new Parcelable.Creator<SyncUpload>() {
        public SyncUpload createFromParcel(Parcel in) {
            return new SyncUpload(in);
        }

        public SyncUpload[] newArray(int size) {
            return new SyncUpload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
