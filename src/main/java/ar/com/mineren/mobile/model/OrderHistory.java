/*
 * Parcelable record of one status change on an order. It holds the date, the new OrderStatus,
 * notes and task text, a backup asset reference, whether the asset was operative, an approver's
 * name, ID, signature file and approval date, a failure cause and a spare counter flag.
 * OrderManager deletes entries and recomputes the order's status from the remaining ones, and
 * Order's summary methods read lists of them. The parcel constructor mirrors writeToParcel field
 * by field; deleted, last update and last sync fields are not carried.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Date;

public class OrderHistory implements IAuditable, ISyncable, ISoftDelete, Parcelable {

  private int id;
  private int order_id;
  private OrderStatus status;
  private String notes;
  private String task;
  private int last_update_user_id;
  private Date last_update_date;
  private Date date;
  private Date last_sync_date;
  /**
   * Null until setDeleted is called; not parcelled.
   */
  private Boolean deleted;
  private String backupSerialNumber;
  private int backupId;
  /**
   * Set to false by the public constructor but may be nulled through the setter; writeToParcel
   * writes null as 0, so an unparcelled copy always holds true or false.
   */
  private Boolean isAssetOperative;
  private String approvalName;
  private String approvalLastName;
  private String approvalIdent;
  private String approval_signature_filename;
  private Date approvalDate;
  private FailureCause failureCause;
  /**
   * Same null handling as isAssetOperative: false by default and written as 0 when null.
   */
  private Boolean changeSpareCounter;

  public OrderHistory() {
    this.isAssetOperative = false;
    this.changeSpareCounter = false;
  }

  private OrderHistory(Parcel in) {
    this.id = in.readInt();
    this.order_id = in.readInt();
    this.date = (Date) in.readValue(Date.class.getClassLoader());
    this.notes = in.readString();
    this.task = in.readString();
    this.status = in.readParcelable(OrderStatus.class.getClassLoader());
    this.backupId = in.readInt();
    this.backupSerialNumber = in.readString();
    // Nonzero means true, matching the 1/0 flag written in writeToParcel.
    this.isAssetOperative = in.readInt() != 0;
    this.approvalName = in.readString();
    this.approvalLastName = in.readString();
    this.approvalIdent = in.readString();
    this.approval_signature_filename = in.readString();
    // The approval date travels as epoch milliseconds with 0 as the absent marker, so a date of
    // exactly epoch zero reads back as null.
    long approvalTime = in.readLong();
    this.approvalDate = approvalTime == 0 ? null : new Date(approvalTime);
    this.failureCause = in.readParcelable(FailureCause.class.getClassLoader());
    this.changeSpareCounter = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Boxed flags are reduced to 1/0 ints here so that a null value writes as 0 instead of
    // throwing on unboxing.
    int assetOperative = 0;
    if ( isAssetOperative != null )
      assetOperative = isAssetOperative ? 1 : 0;

    int spareCounterChange = 0;
    if (changeSpareCounter != null)
      spareCounterChange = changeSpareCounter ? 1 : 0;

    dest.writeInt(this.id);
    dest.writeInt(this.order_id);
    dest.writeValue(this.date);
    dest.writeString(this.notes);
    dest.writeString(this.task);
    dest.writeParcelable(this.status, flags);
    dest.writeInt(this.backupId);
    dest.writeString(this.backupSerialNumber);
    dest.writeInt(assetOperative);
    dest.writeString(this.approvalName);
    dest.writeString(this.approvalLastName);
    dest.writeString(this.approvalIdent);
    dest.writeString(this.approval_signature_filename);
    // The 0 written for a null date pairs with the check in the parcel constructor.
    dest.writeLong(this.approvalDate == null ? 0 : this.approvalDate.getTime());
    dest.writeParcelable(failureCause, flags);
    dest.writeInt(spareCounterChange);
  }

  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<OrderHistory> CREATOR = new Parcelable.Creator<OrderHistory>() {
    public OrderHistory createFromParcel(Parcel in) {
      return new OrderHistory(in);
    }

    public OrderHistory[] newArray(int size) {
      return new OrderHistory[size];
    }
  };

  @Override
  public String toString() {
    // Formats as the date followed by " - " and the status description; the status must be
    // non-null.
    return new StringBuilder()
            .append(DateFormat.format("dd/MM/yyyy kk:mm", getDate()))
            .append(" - ").append(getStatus().getDescription()).toString();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getDate() {
    return this.date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public OrderStatus getStatus() {
    return status;
  }

  public void setStatus(OrderStatus status) {
    this.status = status;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getTask() {
    return task;
  }

  public void setTask(String task) {
    this.task = task;
  }

  public int getLastUpdateUserId() {
    return last_update_user_id;
  }

  public void setLastUpdateUserId(int id) {
    this.last_update_user_id = id;
  }

  public Date getLastUpdateDate() {
    return last_update_date;
  }

  public void setLastUpdateDate(Date date) {
    this.last_update_date = date;
  }

  public int getOrderId() {
    return order_id;
  }

  public void setOrderId(int id) {
    this.order_id = id;
  }

  public Date getLastSyncDate() {
    return last_sync_date;
  }

  public void setLastSyncDate(Date date) {
    this.last_sync_date = date;
  }

  public String getBackupSerialNumber() {
    return backupSerialNumber;
  }

  public void setBackupSerialNumber(String backupSerialNumber) {
    this.backupSerialNumber = backupSerialNumber;
  }

  public int getBackupId() {
    return backupId;
  }

  public void setBackupId(int backupId) {
    this.backupId = backupId;
  }

  public Boolean isAssetOperative() {
    return isAssetOperative;
  }

  public void setAssetOperative(Boolean assetOperative) {
    isAssetOperative = assetOperative;
  }

  @Override
  public Boolean isDeleted() {
    return deleted;
  }

  @Override
  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  public String getApprovalName() {
    return approvalName;
  }

  public void setApprovalName(String approvalName) {
    this.approvalName = approvalName;
  }

  public String getApprovalLastName() {
    return approvalLastName;
  }

  public void setApprovalLastName(String approvalLastName) {
    this.approvalLastName = approvalLastName;
  }

  public String getApprovalSignatureFilename() {
    return approval_signature_filename;
  }

  public void setApprovalSignatureFilename(String filename) {
    this.approval_signature_filename = filename;
  }

  public Date getApprovalDate() {
    return approvalDate;
  }

  public void setApprovalDate(Date date) {
    this.approvalDate = date;
  }

  public String getApprovalIdent() {
    return approvalIdent;
  }

  public void setApprovalIdent(String ident) {
    this.approvalIdent = ident;
  }

  /**
   * True when either the first or last name is non-empty; the ID, signature file and approval date
   * are not checked.
   */
  public Boolean hasApproval() {
    return !TextUtils.isEmpty(approvalName) || !TextUtils.isEmpty(approvalLastName);
  }

  public FailureCause getFailureCause() {
    return failureCause;
  }

  public void setFailureCause(FailureCause failureCause) {
    this.failureCause = failureCause;
  }

  public Boolean getChangeSpareCounter() {
    return changeSpareCounter;
  }

  public void setChangeSpareCounter(Boolean changeSpareCounter) {
    this.changeSpareCounter = changeSpareCounter;
  }
}
