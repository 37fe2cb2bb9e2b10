/*
 * Stores sync tasks in the sync_task table. Each task has a type, two entity ids, a JSON payload
 * and a creation time. findAll reads every row through mapCursorToObject. save inserts a task
 * stamped with the current time, and delete removes a task by its id.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.SyncTaskTable;
import ar.com.mineren.mobile.model.SyncTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SyncTaskDAO extends DAOBase<SyncTaskTable> {

    private static final String LOG_TAG = "SyncUploadDAO";

    public SyncTaskDAO(DBAdapter adapter) {
        super(adapter);
        mainTable = new SyncTaskTable();
    }

    public ArrayList<SyncTask> findAll() {
        ArrayList<SyncTask> result = new ArrayList<SyncTask>();
        Cursor cursor = getDB().rawQuery(getFullSelectSQL(), null);
        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                result.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public void save(SyncTask syncTask) {
        ContentValues values = new ContentValues();

        values.put("_id", syncTask.getId());
        values.put("type", syncTask.getType());
        values.put("entity_id", syncTask.getEntityId());
        values.put("entity_id_2", syncTask.getEntityId2());
        values.put("json", syncTask.getJson());
        // The date is always the time of saving, not a value taken from the task object.
        values.put("date", convertDateToSQLFormat(new Date()));

        getDB().insert("sync_task", null, values);
    }

    public void delete(SyncTask syncTask) {
        // Only _id is matched, so type and entity ids have no effect on which row is removed.
        getDB().delete("sync_task",
                "_id = ?",
                new String[]{String.valueOf(syncTask.getId())});
    }

    private String getFullSelectSQL() {
        return "SELECT " + mainTable.getSelectCols() +
                " FROM sync_task";
    }

    public static SyncTask mapCursorToObject(Cursor cursor) {
        SyncTask syncTask = new SyncTask();
        // A new table object supplies the column names because this static method cannot use
        // mainTable.
        SyncTaskTable table = new SyncTaskTable();

        syncTask.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));
        syncTask.setType(cursor.getString(cursor.getColumnIndex(table.fullC("type"))));
        // Both entity ids are read with getInt, which matches how save writes them from the
        // model's getters.
        syncTask.setEntityId(cursor.getInt(cursor.getColumnIndex(table.fullC("entity_id"))));
        syncTask.setEntityId2(cursor.getInt(cursor.getColumnIndex(table.fullC("entity_id_2"))));
        syncTask.setJson(cursor.getString(cursor.getColumnIndex(table.fullC("json"))));

        String _date = cursor.getString(cursor.getColumnIndex(table.fullC("date")));
        try {
            syncTask.setDate(DataUtils.parseDateFromSQLFormat(_date));
        } catch (ParseException e) {
            // An unparsable date is logged and set to null, and the task is still returned.
            Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
            syncTask.setDate(null);
        }

        return syncTask;
    }
}
