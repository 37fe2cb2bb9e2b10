/*
 * Parcelable record of the costs charged on an order: a fixed service cost, a distance unit cost
 * and distance amount, and an extra cost with free-text detail, plus audit and sync fields. No
 * total is computed here. Only the five cost fields cross a parcel, read back through the setters
 * in the same order writeToParcel writes them. orderId and the audit and sync fields come back as
 * 0 or null.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class OrderCost implements IAuditable, ISyncable, Parcelable {

  /**
   * Links the cost to its Order by id; not written to the parcel.
   */
  private int orderId;
  private double serviceCost;
  /**
   * Kept separate from distanceAmount; this class never multiplies them.
   */
  private double distanceUnitCost;
  private double distanceAmount;
  private double extraCost;
  private String extraDetail;
  private int last_update_user_id;
  private Date last_update_date;
  private Date last_sync_date;

  public OrderCost() {
  }

  /**
   * Read order must match writeToParcel exactly: four doubles, then the detail string.
   */
  private OrderCost(Parcel in) {
    setServiceCost(in.readDouble());
    setDistanceUnitCost(in.readDouble());
    setDistanceAmount(in.readDouble());
    setExtraCost(in.readDouble());
    setExtraDetail(in.readString());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes through the getters in the order the parcel constructor reads them back.
    dest.writeDouble(getServiceCost());
    dest.writeDouble(getDistanceUnitCost());
    dest.writeDouble(getDistanceAmount());
    dest.writeDouble(getExtraCost());
    dest.writeString(getExtraDetail());
  }

  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<OrderCost> CREATOR = new Parcelable.Creator<OrderCost>() {
    public OrderCost createFromParcel(Parcel in) {
      return new OrderCost(in);
    }

    public OrderCost[] newArray(int size) {
      return new OrderCost[size];
    }
  };

  public int getLastUpdateUserId() {
    return last_update_user_id;
  }

  public void setLastUpdateUserId(int id) {
    this.last_update_user_id = id;
  }

  public Date getLastUpdateDate() {
    return last_update_date;
  }

  public void setLastUpdateDate(Date last_update_date) {
    this.last_update_date = last_update_date;
  }

  public int getOrderId() {
    return orderId;
  }

  public void setOrderId(int orderId) {
    this.orderId = orderId;
  }

  public double getServiceCost() {
    return serviceCost;
  }

  public void setServiceCost(double serviceCost) {
    this.serviceCost = serviceCost;
  }

  public double getDistanceUnitCost() {
    return distanceUnitCost;
  }

  public void setDistanceUnitCost(double distanceUnitCost) {
    this.distanceUnitCost = distanceUnitCost;
  }

  public double getDistanceAmount() {
    return distanceAmount;
  }

  public void setDistanceAmount(double distanceAmount) {
    this.distanceAmount = distanceAmount;
  }

  public double getExtraCost() {
    return extraCost;
  }

  public void setExtraCost(double extraCost) {
    this.extraCost = extraCost;
  }

  public String getExtraDetail() {
    return extraDetail;
  }

  public void setExtraDetail(String extraDetail) {
    this.extraDetail = extraDetail;
  }

  public Date getLastSyncDate() {
    return last_sync_date;
  }

  public void setLastSyncDate(Date date) {
    this.last_sync_date = date;
  }
}
