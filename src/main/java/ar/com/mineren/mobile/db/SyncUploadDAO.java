/*
 * Manages the sync_upload table. Each row holds an entity name, an action type, two entity ids, a
 * JSON payload and a time, and counts as data pending to sync. Rows are added with save and read
 * either all at once or by entity through mapCursorToObject. They are removed singly by id or in
 * bulk for one entity. The two count queries report whether any row is queued at all, or any row
 * for one order's related entities.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.SyncUploadTable;
import ar.com.mineren.mobile.model.SyncUpload;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SyncUploadDAO extends DAOBase<SyncUploadTable> {

    private static final String LOG_TAG = "SyncUploadDAO";

    public SyncUploadDAO(DBAdapter adapter) {
        super(adapter);
        mainTable = new SyncUploadTable();
    }

    public ArrayList<SyncUpload> findAll() {
        ArrayList<SyncUpload> result = new ArrayList<SyncUpload>();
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

    public ArrayList<SyncUpload> findByEntity(String entity){
        ArrayList<SyncUpload> result = new ArrayList<>();
        // The entity name is passed as a bound ? argument, not pasted into the SQL text.
        Cursor cursor = getDB().rawQuery(getFullSelectSQL() + " WHERE "
                + mainTable.fullC("entity") + " = ?", new String[] {entity});
        if(cursor.moveToFirst()){
            do{
                result.add(mapCursorToObject(cursor));
            }while(cursor.moveToNext());
        }
        cursor.close();
        return  result;
    }

    public void save(SyncUpload syncUpload) {
        ContentValues values = new ContentValues();

        values.put("_id", syncUpload.getId());
        values.put("entity", syncUpload.getEntity());
        values.put("action_type", syncUpload.getActionType());
        values.put("entity_id", syncUpload.getEntityId());
        values.put("entity_id_2", syncUpload.getEntityId2());
        values.put("json", syncUpload.getJson());
        // The stored time is always the moment of saving; any date already set on the object is
        // not written.
        values.put("date", convertDateToSQLFormat(new Date()));

        getDB().insert("sync_upload", null, values);
    }

    public void delete(SyncUpload syncUpload) {
        // Only _id is matched, so rows that share the same entity are not affected.
        getDB().delete("sync_upload",
                "_id = ?",
                new String[]{String.valueOf(syncUpload.getId())});
    }

    public void deleteEntityRecords(String entity, Integer entityId){
        // Passing null for entityId2 leaves entity_id_2 out of the filter. Every row with this
        // entity and id is then removed, whatever its second id.
        deleteEntityRecords(entity, entityId, null);
    }

    public void deleteEntityRecords(String entity, Integer entityId, Integer entityId2){
        String whereClause = "entity_id=? AND "
                + "entity=?";
        String[] params = new String[] {String.valueOf(entityId), entity};
        // Example: entity "item" with ids 12 and 3 gives "entity_id=? AND entity=? AND
        // entity_id_2=?" with {"12","item","3"}. With entityId2 null, only the first two
        // conditions and arguments are used. The array is rebuilt so its length matches the number
        // of placeholders.
        if(entityId2 != null){
            whereClause += " AND entity_id_2=?";
            params = new String[] {String.valueOf(entityId), entity, String.valueOf(entityId2)};
        }
        int deletedLines = getDB().delete("sync_upload", whereClause, params);
        // The number of removed rows only goes to the debug log; the method returns nothing.
        Log.d(LOG_TAG, String.format("Deleted Entitys for Upload: %s", deletedLines));
    }

    private String getFullSelectSQL() {
        return "SELECT " + mainTable.getSelectCols() +
                " FROM sync_upload";
    }

    public static SyncUpload mapCursorToObject(Cursor cursor) {
        SyncUpload syncUpload = new SyncUpload();
        // A new table object supplies the column names because this static method cannot use
        // mainTable.
        SyncUploadTable table = new SyncUploadTable();

        syncUpload.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));
        syncUpload.setEntity(cursor.getString(cursor.getColumnIndex(table.fullC("entity"))));
        syncUpload.setActionType(cursor.getString(cursor.getColumnIndex(table.fullC("action_type"))));
        syncUpload.setEntityId(cursor.getInt(cursor.getColumnIndex(table.fullC("entity_id"))));
        syncUpload.setEntityId2(cursor.getInt(cursor.getColumnIndex(table.fullC("entity_id_2"))));
        syncUpload.setJson(cursor.getString(cursor.getColumnIndex(table.fullC("json"))));

        String _date = cursor.getString(cursor.getColumnIndex(table.fullC("date")));
        try {
            syncUpload.setDate(DataUtils.parseDateFromSQLFormat(_date));
        } catch (ParseException e) {
            // An unparsable date is logged and set to null, and the upload row still maps to an
            // object.
            Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
            syncUpload.setDate(null);
        }

        return syncUpload;
    }
    public Boolean areDataPendingToSync(){
        // COUNT without GROUP BY always returns one row, so count reads 0 on an empty table and
        // the result is false.
        String query = "SELECT COUNT(1) AS Count " +
                " FROM sync_upload";
        Cursor cursor = getDB().rawQuery(query, null);
        int count = 0;
        if(cursor.moveToFirst()){
            count = cursor.getInt(cursor.getColumnIndex("Count"));
        }
        cursor.close();
        return count > 0;
    }

    public Boolean isDataPendingToSyncForOrder(int orderId){
        // Counts rows whose entity_id equals the order id and whose entity is one of the names
        // from SyncUpload.getRelatedEntitiesOfOrder, which DataUtils.prepareStringArrayForInClause
        // turns into an IN list. Any such row means the order still has data pending.
        String query = "SELECT COUNT(1) AS Count " +
                " FROM sync_upload" +
                " WHERE entity_id = " + String.valueOf(orderId) +
                " AND entity IN " + DataUtils.prepareStringArrayForInClause(SyncUpload.getRelatedEntitiesOfOrder());
        Cursor cursor = getDB().rawQuery(query, null);
        int count = 0;
        if(cursor.moveToFirst()){
            count = cursor.getInt(cursor.getColumnIndex("Count"));
        }
        cursor.close();
        return count > 0;
    }
}
