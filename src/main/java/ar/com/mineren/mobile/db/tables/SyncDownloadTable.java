/*
 * Maps the sync_download table onto TableBase; its columns are selected as sync_download__id,
 * sync_download_type and sync_download_download_date.
 */
package ar.com.mineren.mobile.db.tables;

public class SyncDownloadTable extends TableBase implements SyncDownloadColumns {

    public static final String TABLE_NAME = "sync_download";

    static public final String[] COLS = new String[] {
        _ID,
        TYPE,
        DOWNLOAD_DATE
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
