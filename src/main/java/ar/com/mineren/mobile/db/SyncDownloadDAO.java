/*
 * Reads, inserts and deletes rows of the sync_download table, where each row holds an id, a type
 * and a download time. Every query starts from one SELECT of the table's columns, and
 * mapCursorToObject turns each cursor row into a SyncDownload. If a stored time cannot be parsed,
 * that object's date is left null. All calls go through the database returned by getDB from the
 * base class. The queries read mainTable, so it must already be set when they run.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.SyncDownloadTable;
import ar.com.mineren.mobile.model.SyncDownload;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SyncDownloadDAO extends DAOBase<SyncDownloadTable> {

    private static final String LOG_TAG = "SyncDownloadDAO";

    public SyncDownloadDAO(DBAdapter adapter) {
        super(adapter);
        // getFullSelectSQL and findByType both read mainTable, so it is assigned here, right after
        // the base constructor runs.
        mainTable = new SyncDownloadTable();
    }

    public ArrayList<SyncDownload> findAll() {
        ArrayList<SyncDownload> result = new ArrayList();
        Cursor cursor = getDB().rawQuery(getFullSelectSQL(), null);
        // On an empty table moveToFirst is false, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                result.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public ArrayList<SyncDownload> findByType(String type){
        ArrayList<SyncDownload> result = new ArrayList<>();
        // The type is passed as a bound ? argument, not pasted into the SQL text.
        Cursor cursor = getDB().rawQuery(getFullSelectSQL() + " WHERE "
                + mainTable.fullC("type") + " = ?", new String[] {type});
        if(cursor.moveToFirst()){
            do{
                result.add(mapCursorToObject(cursor));
            }while(cursor.moveToNext());
        }
        cursor.close();
        return  result;
    }

    public void save(SyncDownload syncDownload) {
        ContentValues values = new ContentValues();
        values.put("_id", syncDownload.getId());
        values.put("type", syncDownload.getType());
        // The stored time is always the moment of saving; any download date already set on the
        // object is not written.
        values.put("download_date", convertDateToSQLFormat(new Date()));

        getDB().insert("sync_download", null, values);
    }

    public void delete(SyncDownload syncDownload) {
        // Both id and type must match. A row with the same id but a different type is kept.
        getDB().delete("sync_download",
                "_id = ? AND type = ?",
                new String[] {
                        String.valueOf(syncDownload.getId()),
                        syncDownload.getType()
                });
    }

    private String getFullSelectSQL() {
        return "SELECT " + mainTable.getSelectCols() +
                " FROM sync_download";
    }

    public static SyncDownload mapCursorToObject(Cursor cursor) {
        SyncDownload syncDownload = new SyncDownload();
        SyncDownloadTable table = new SyncDownloadTable();

        // Each column is found by the name fullC returns, so the cursor must carry a column under
        // that name; getColumnIndex gives -1 when a name is missing.
        syncDownload.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));
        syncDownload.setType(cursor.getString(cursor.getColumnIndex(table.fullC("type"))));

        String _downloadDate = cursor.getString(cursor.getColumnIndex(table.fullC("download_date")));
        try {
            syncDownload.setDownloadDate(DataUtils.parseDateFromSQLFormat(_downloadDate));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
            syncDownload.setDownloadDate(null);
        }

        return syncDownload;
    }
}
