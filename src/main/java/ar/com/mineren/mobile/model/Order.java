/*
 * Android Parcelable model of a service order, holding its client, branch, sector, asset, type and
 * status along with audit and sync timestamps. Besides plain accessors it derives several values:
 * a display code from id and check number, the asset currently in use (a backup when one is
 * recorded), the hours left until the due date and a four-level due status. It also builds
 * summaries from a caller-supplied list of OrderHistory entries. The parcel constructor and
 * writeToParcel must handle fields in the same order. read, status_id, last_update_date,
 * last_update_user_id and technicianId are not carried across a parcel, so they come back at their
 * defaults.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Order implements IAuditable, Parcelable {

  /**
   * Levels returned by getDueStatus, listed from the most time left to past due.
   */
  public enum DueStatus {
    OK,
    WARNING,
    DANGER,
    EXPIRED
  }

  private int id;
  private String requester;
  private String visitTo;
  private Date date_entry;
  private Date due_date;
  private OrderStatus status;
  private Asset asset;
  private Branch branch;
  private Client client;
  private Sector sector;
  /**
   * Boxed, so isRead returns null until setRead is called.
   */
  private Boolean read;
  /**
   * When nonzero it takes precedence over status.getId() in getStatusId; 0 means unset.
   */
  private int status_id;
  private Date last_update_date;
  private int last_update_user_id;
  private OrderType type;
  private int technicianId;
  private String backupSerialNumber;
  private Asset backupAsset;
  private int check_number;
  private String email;
  private Date last_sync_date;
  /**
   * The public constructor sets this to false and unparcelling always restores a non-null value;
   * if setDataPendingToSync(null) is called, writeToParcel throws NullPointerException when
   * unboxing it.
   */
  private Boolean dataPendingToSync;

  public Order() {
    this.dataPendingToSync = false;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
   * every later value into the wrong field.
   */
  private Order(Parcel in) {
    this.id = in.readInt();
    // readValue pairs with writeValue, which writes a type tag, so a null date survives the round
    // trip.
    this.date_entry = (Date) in.readValue(Date.class.getClassLoader());
    this.due_date = (Date) in.readValue(Date.class.getClassLoader());
    this.requester = in.readString();
    this.visitTo = in.readString();

    this.backupAsset = in.readParcelable(Asset.class.getClassLoader());
    this.backupSerialNumber = in.readString();
    this.type = in.readParcelable(OrderType.class.getClassLoader());
    this.client = in.readParcelable(Client.class.getClassLoader());
    this.branch = in.readParcelable(Branch.class.getClassLoader());
    this.sector = in.readParcelable(Sector.class.getClassLoader());
    this.status = in.readParcelable(OrderStatus.class.getClassLoader());
    this.asset = in.readParcelable(Asset.class.getClassLoader());
    this.check_number = in.readInt();
    this.email = in.readString();
    this.last_sync_date = (Date) in.readValue(Date.class.getClassLoader());
    // Matches the 1/0 int written for the flag in writeToParcel.
    this.dataPendingToSync = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeValue(this.date_entry);
    dest.writeValue(this.due_date);
    dest.writeString(this.requester);
    dest.writeString(this.visitTo);

    dest.writeParcelable(this.backupAsset, flags);
    dest.writeString(this.backupSerialNumber);
    dest.writeParcelable(this.type, flags);
    dest.writeParcelable(this.client, flags);
    dest.writeParcelable(this.branch, flags);
    dest.writeParcelable(this.sector, flags);
    dest.writeParcelable(this.status, flags);
    dest.writeParcelable(this.asset, flags);
    dest.writeInt(this.check_number);
    dest.writeString(this.email);
    dest.writeValue(this.last_sync_date);

    dest.writeInt(this.dataPendingToSync ? 1 : 0);
  }

  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
    public Order createFromParcel(Parcel in) {
      return new Order(in);
    }

    public Order[] newArray(int size) {
      return new Order[size];
    }
  };

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getDateEntry() {
    return this.date_entry;
  }

  public void setDateEntry(Date date_entry) {
    this.date_entry = date_entry;
  }

  public Date getDueDate() {
    return this.due_date;
  }

  public void setDueDate(Date due_date) {
    this.due_date = due_date;
  }

  public OrderStatus getStatus() {
    return status;
  }

  public void setStatus(OrderStatus status) {
    this.status = status;
  }

  public Asset getAsset() {
    return asset;
  }

  public void setAsset(Asset asset) {
    this.asset = asset;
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

  public Boolean isRead() {
    return read;
  }

  public void setRead(Boolean read) {
    this.read = read;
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

  public String getRequester() {
    return requester;
  }

  public void setRequester(String requester) {
    this.requester = requester;
  }

  public String getVisitTo() {
    return visitTo;
  }

  public void setVisitTo(String visitTo) {
    this.visitTo = visitTo;
  }

  public Sector getSector() {
    return sector;
  }

  public void setSector(Sector sector) {
    this.sector = sector;
  }

  /**
   * A status_id of 0 falls back to the status object's id, so status must be non-null in that
   * case; for example status_id 0 with a status whose id is 300 returns 300.
   */
  public int getStatusId() {
    return status_id == 0 ? status.getId() : status_id;
  }

  public void setStatusId(int id) {
    this.status_id = id;
  }

  public OrderType getType() {
    return type;
  }

  public void setType(OrderType type) {
    this.type = type;
  }

  public int getTechnicianId() {
    return technicianId;
  }

  public void setTechnicianId(int technicianId) {
    this.technicianId = technicianId;
  }

  public String getBackupSerialNumber() {
    return backupSerialNumber;
  }

  public void setBackupSerialNumber(String backupSerialNumber) {
    this.backupSerialNumber = backupSerialNumber;
  }

  public Asset getBackupAsset() {
    return backupAsset;
  }

  public void setBackupAsset(Asset backupAsset) {
    this.backupAsset = backupAsset;
  }

  public int getCheckNumber() {
    return check_number;
  }

  public void setCheckNumber(int number) {
    this.check_number = number;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Date getLastSyncDate() {
    return last_sync_date;
  }

  public void setLastSyncDate(Date date) {
    this.last_sync_date = date;
  }

  /**
   * For example, id 42 and check number 3 give "42-3".
   */
  public String getCode() {
    return Integer.toString(getId()) + "-" + Integer.toString(getCheckNumber());
  }

  /**
   * Prefers backupAsset. If only a non-empty backup serial number is recorded, it builds a new
   * placeholder Asset with that serial and an Article carrying a fixed backup description; this
   * placeholder is created on every call and is not stored. Otherwise it returns the main asset.
   */
  public Asset getActiveAsset() {
    if ( backupAsset == null )
      if ( backupSerialNumber != null && !backupSerialNumber.isEmpty() ) {
        Asset asset = new Asset();
        Article article = new Article();
        article.setDescription("(Impresora de backup)");
        asset.setSerialNumber(backupSerialNumber);
        asset.setArticle(article);
        return asset;
      } else
        return getAsset();
    else
      return getBackupAsset();
  }

  /**
   * Due date minus now, in milliseconds, converted to whole hours by TimeUnit, which truncates
   * toward zero. For example, 90 minutes left gives 1, and 30 minutes overdue gives 0 rather than
   * -1. The due date must be non-null.
   */
  public long getDueHours() {
    long diff = getDueDate().getTime() - new Date().getTime();

    return TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
  }

  /**
   * More than 24 hours gives OK, 5 to 24 gives WARNING, 0 to 4 gives DANGER and negative gives
   * EXPIRED. Because of the truncation in getDueHours, 24h59m left reads WARNING, and an order
   * less than an hour overdue still reads DANGER.
   */
  public DueStatus getDueStatus() {
    long hours = getDueHours();

    if ( hours > 24 )
      return DueStatus.OK;
    else if ( hours <= 24 && hours >= 5 )
      return  DueStatus.WARNING;
    else if ( hours < 5 && hours >= 0 )
      return DueStatus.DANGER;
    else
      return DueStatus.EXPIRED;
  }

  /**
   * The status's asset-operational code picks the answer. 0 means false and 1 means true. 2 defers
   * to the latest-dated history entry in the list. Any other code, or an empty list under 2, gives
   * false.
   */
  public Boolean isAssetOperationalNow(ArrayList<OrderHistory> orderHistoryList) {
    switch ( getStatus().getAssetOperational() ) {
      case 0: return false;
      case 1: return true;
      case 2:
        if ( orderHistoryList.size() > 0 ) {
          // Starts from the first element; because after() is strict, the first listed entry wins
          // among entries with equal dates.
          OrderHistory maxHistory = orderHistoryList.get(0);
          for (OrderHistory history: orderHistoryList)
            if (history.getDate().after(maxHistory.getDate()))
              maxHistory = history;
          return maxHistory.isAssetOperative();
        }
        else
          return false;
    }

    return false;
  }

  /**
   * Emits one "dd/MM/yyyy: task" line per entry with a non-empty task, in list order, each ending
   * in a newline. The result is an empty string when no entry has a task.
   */
  public String getTasksText(ArrayList<OrderHistory> orderHistoryList) {
    StringBuilder sb = new StringBuilder();

    for (OrderHistory history: orderHistoryList)
      if ( !TextUtils.isEmpty(history.getTask()) ) {
        sb.append(DateFormat.format("dd/MM/yyyy", history.getDate()) + ": ");
        sb.append(history.getTask());
        sb.append("\n");
      }
    return sb.toString();
  }

  /**
   * Joins the notes of every entry with ". " in list order. The separator is added only once the
   * builder is non-empty, so notes "", "A", "B" give "A. B". A null note is appended as the text
   * "null".
   */
  public String getNotesText(ArrayList<OrderHistory> orderHistoryList) {
    StringBuilder sb = new StringBuilder();

    for (OrderHistory history: orderHistoryList) {
      if (sb.length() != 0)
        sb.append(". ");
      sb.append(history.getNotes());
    }

    return sb.toString();
  }

  /**
   * A statusId of -1 matches any status; otherwise only entries with that status id are
   * considered. The earliest date wins, with ties keeping the first listed entry. Returns null for
   * an empty list or when nothing matches.
   */
  public OrderHistory getFirstHistory(ArrayList<OrderHistory> histories, int statusId) {
    OrderHistory firstHistory = null;
    for (OrderHistory history: histories) {
      if ( (statusId == -1 || history.getStatus().getId() == statusId) &&
              ( firstHistory == null || firstHistory.getDate().after(history.getDate()) ) )
        firstHistory = history;
    }
    return firstHistory;
  }

  /**
   * Mirror of getFirstHistory: among matching entries the latest date wins, ties keep the first
   * listed entry, and the result is null when nothing matches.
   */
  public OrderHistory getLastHistory(ArrayList<OrderHistory> histories, int statusId) {
    OrderHistory lastHistory = null;
    for (OrderHistory history: histories) {
      if ( (statusId == -1 || history.getStatus().getId() == statusId) &&
              ( lastHistory == null || lastHistory.getDate().before(history.getDate()) ) )
        lastHistory = history;
    }
    return lastHistory;
  }

  public Boolean isPendingToSync() {
    return dataPendingToSync;
  }

  public void setDataPendingToSync(Boolean dataPendingToSync) {
    this.dataPendingToSync = dataPendingToSync;
  }
}
