/*
 * Reads failure causes from the failure_cause table, either all rows or one row by id, and turns
 * each cursor row into a FailureCause through the shared mapper. No method here writes to the
 * table.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.FailureCauseTable;
import ar.com.mineren.mobile.model.FailureCause;

import java.util.ArrayList;

public class FailureCauseDAO extends DAOBase<FailureCauseTable> {

    public FailureCauseDAO(DBAdapter dbAdapter){
        super(dbAdapter);
        mainTable = new FailureCauseTable();
    }


    public ArrayList<FailureCause> findAll() {
        ArrayList<FailureCause> result = new ArrayList<FailureCause>();
        String selectAll = "SELECT " +mainTable.getSelectCols()
                + " FROM failure_cause";

        // No selection arguments are needed because the query has no filter.
        Cursor cursor = getDB().rawQuery(selectAll, null);

        if (cursor.moveToFirst()) {
            do {
                result.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        } // if

        cursor.close();

        return result;
    }

    /**
     * Returns a blank FailureCause instead of null when no row has this id; if several rows
     * matched, the last one read would win.
     */
    public FailureCause getById(int id) {
        FailureCause cause = new FailureCause();
        String sql = "SELECT " + mainTable.getSelectCols() + " FROM failure_cause WHERE _id = ?";
        Cursor cursor = getDB().rawQuery(sql, new String[] { String.valueOf(id) });
        if (cursor.moveToFirst()){
            do {
                cause = mapCursorToObject(cursor);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return cause;
    }


    /**
     * Columns are looked up by the names fullC gives, so the cursor must come from a query that
     * selects this table's getSelectCols; getColumnIndex returns -1 for a column the query did not
     * select.
     */
    protected static FailureCause mapCursorToObject(Cursor cursor) {
        return mapCursorToObject(cursor, true);
    }

    protected static FailureCause mapCursorToObject(Cursor cursor,
                                                      Boolean setRelated) {
        FailureCause result = new FailureCause();
        FailureCauseTable table = new FailureCauseTable();

        result.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));
        result.setDescription(cursor.getString(cursor.getColumnIndex(
                table.fullC("description"))));

        result.setShortDescription(cursor.getString(cursor.getColumnIndex(
                table.fullC("short_description"))));

        return result;
    }

}
