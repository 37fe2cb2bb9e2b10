/*
 * Column names for sync downloads: a type and a download date, plus BaseColumns' _ID.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SyncDownloadColumns extends BaseColumns {
    String TYPE = "type";
    String DOWNLOAD_DATE = "download_date";
}
