package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Estado de una orden de trabajo.
 *
 * 500 is the finishing status: StatusDataFragment asks the failure cause only at 500,
 * PdfService takes the visit end from the last 500 entry, and SyncAdapter attaches the
 * approval data and failure cause only to finished instances.
 * 600 is the closed status: OrderListAdapter greys those rows, a counter recovery order
 * is created already closed (AssetCountersRecoveryActivity), and OrderService.findByAssetId
 * takes the closed orders of an asset as its history.
 * Assigned orders are those not in 500 or 600: DataProvider's orders_check_assign is the
 * query behind SyncAdapter's getAssignedOrdersId, and OrderService.findAssignedList names 500,600
 * the closing statuses.
 */
public class OrderStatus implements Parcelable {

    private static final int FINISHED_STATUS_ID = 500;
    private static final int CLOSED_STATUS_ID = 600;

    private int id;
    private String description;
    private String shortDescription;

    /**
     * 0 never operational, 1 always operational, 2 taken from the last history entry
     * (Order.isAssetOperationalNow).
     */
    private int assetOperational;
    private int status;

    public OrderStatus() {
    }

    private OrderStatus(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        this.shortDescription = in.readString();
        this.assetOperational = in.readInt();
        this.status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        dest.writeString(this.shortDescription);
        dest.writeInt(this.assetOperational);
        dest.writeInt(this.status);
    }

    public static final Parcelable.Creator<OrderStatus> CREATOR = new Parcelable.Creator<OrderStatus>() {
        public OrderStatus createFromParcel(Parcel in) {
            return new OrderStatus(in);
        }

        public OrderStatus[] newArray(int size) {
            return new OrderStatus[size];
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

    public int getAssetOperational() {
        return assetOperational;
    }

    public void setAssetOperational(int assetOperational) {
        this.assetOperational = assetOperational;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isClosedStatus() {
        return this.id == CLOSED_STATUS_ID;
    }

    public boolean isFinishedOrClosedStatus() {
        return isFinishedStatus(this.id) || isClosedStatus();
    }

    /**
     * Takes a status id as the server sends it.
     */
    public static boolean isFinishedStatus(int statusId) {
        return statusId == FINISHED_STATUS_ID;
    }

    /**
     * Takes a status id as the server sends it.
     */
    public static boolean isAssigned(int statusId) {
        return statusId != FINISHED_STATUS_ID && statusId != CLOSED_STATUS_ID;
    }

    /**
     * Shown as the label of the status list in StatusSelectFragment.
     */
    @Override
    public String toString() {
        return description;
    }
}
