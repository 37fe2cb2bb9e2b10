package ar.com.mineren.mobile.model;

import java.util.Date;

/**
 * One entity id queued for download from the server. type is the entity code: "ORD" order, "AS"
 * asset, "BRA" branch.
 */
public class SyncDownload {

    private int id;
    private String type;
    private Date downloadDate;

    public SyncDownload() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }
}
