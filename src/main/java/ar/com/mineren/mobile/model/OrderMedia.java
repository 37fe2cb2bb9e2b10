/*
 * Describes one media file attached to an order, which may exist on the device (filePath), on the
 * server (serverPath) or both, and carries a last sync date for the ISyncable contract.
 * getFileName picks the name to use, and getRemoteUrl, getDisplayablePath and calculateServerPath
 * all build on it, so its fallback order shapes every derived path. Instances pass between Android
 * components as Parcelable, and equality and hashing use the id alone.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class OrderMedia implements Parcelable, ISyncable {

    public static final String TYPE_IMAGE = "I";
    public static final String TYPE_VIDEO = "V";
    public static final String TYPE_AUDIO = "A";
    public static final String TYPE_CONFIGURATION = "C";

    /**
     * Read once at class load from the mineren.media.url system property, with the literal as the
     * default. getRemoteUrl appends the file name directly, so the value needs its trailing slash.
     */
    public static final String PUBLIC_WEB_URL_PREFIX = System.getProperty("mineren.media.url", "http://media-host.example/files/appmobile/");

    private Date lastSyncDate;

    private int id;

    private int order_id;
    private Date captureDate;

    /**
     * Path to local file location
     */
    private String filePath;

    /**
     * Path to remote server location
     */
    private String serverPath;

    /**
     * File type : I - images, V - video, A - Audio, C - configuration
     */
    private String type;

    private String normalizedName;

    /**
     * Date of upload
     */
    private Date uploadDate;


    public OrderMedia() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding a field means changing
     * both methods together, or every later field is read from the wrong position.
     */
    private OrderMedia(Parcel in) {
        this.id = in.readInt();
        this.order_id = in.readInt();
        this.captureDate = (Date) in.readValue(Date.class.getClassLoader());
        this.filePath = in.readString();
        this.serverPath = in.readString();
        this.type = in.readString();
        this.lastSyncDate = (Date) in.readValue(Date.class.getClassLoader());
        this.uploadDate = (Date) in.readValue(Date.class.getClassLoader());
        this.normalizedName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order_id);
        dest.writeValue(this.captureDate);
        dest.writeString(this.filePath);
        dest.writeString(this.serverPath);
        dest.writeString(this.type);
        dest.writeValue(this.lastSyncDate);
        dest.writeValue(this.uploadDate);
        dest.writeString(this.normalizedName);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOrderId() {
        return order_id;
    }

    public void setOrderId(int order_id) {
        this.order_id = order_id;
    }

    @Override
    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    @Override
    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public static final Parcelable.Creator<OrderMedia> CREATOR = new Parcelable.Creator<OrderMedia>() {
        public OrderMedia createFromParcel(Parcel in) {
            return new OrderMedia(in);
        }

        public OrderMedia[] newArray(int size) {
            return new OrderMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns normalizedName when it is non-empty. Otherwise it takes filePath, or serverPath if
     * filePath is empty, and drops everything up to and including the last slash. For example, a
     * filePath of /sdcard/pics/a.jpg has its last slash at index 12, so the substring from index
     * 13 is a.jpg.
     */
    public String getFileName() {
        if (!TextUtils.isEmpty(this.normalizedName)) {
            return this.normalizedName;
        }

        String fileName = this.filePath;

        if (TextUtils.isEmpty(fileName)) {
            fileName = this.serverPath;
        }

        String split = "/";

        // Keep only the last path segment
        if (fileName.contains(split)) {
            int index = fileName.lastIndexOf(split) + 1;
            return fileName.substring(index);
        } else {
            return fileName;
        }
    }

    public String getRemoteUrl() {
        return PUBLIC_WEB_URL_PREFIX + getFileName();
    }

    public String getDisplayablePath() {
        // Prefers the local file and falls back to the server URL only when filePath is null or
        // empty.
        return (TextUtils.isEmpty(getFilePath())) ? getRemoteUrl() : getFilePath();
    }

    public Boolean isLocal() {
        return !TextUtils.isEmpty(getFilePath());
    }

    public boolean isImageFormat() {
        return getType().equalsIgnoreCase(TYPE_IMAGE) || getType().equalsIgnoreCase(TYPE_CONFIGURATION);
    }

    public String calculateServerPath () {
        // A leading slash plus the chosen file name, so a file named a.jpg gives /a.jpg.
        return "/" + getFileName();
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same id are equal whatever their other fields, including records
        // still at the default id 0. For any other type it falls back to identity comparison,
        // which is false here. hashCode returns the id to stay consistent with this.
        if (o instanceof OrderMedia) {
            return ((OrderMedia) o).getId() == getId();
        }
        else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
