/*
 * Reads rows of the request_cause table and maps each one to a RequestCause with its id and
 * description. findAll and getById build their select lists from mainTable and decode rows through
 * mapCursorToObject. SupplyRequestDAO also calls that mapper on its joined cursor.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import ar.com.mineren.mobile.db.tables.RequestCauseTable;
import ar.com.mineren.mobile.model.RequestCause;

import java.util.ArrayList;

public class RequestCauseDAO extends DAOBase<RequestCauseTable> {

	public RequestCauseDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new RequestCauseTable();
	}

	public ArrayList<RequestCause> findAll() {
		ArrayList<RequestCause> items = new ArrayList<RequestCause>();
		
		String sqlQuery = "SELECT "
				+ mainTable.getSelectCols()
				+ " FROM request_cause";
		Cursor c = getDB().rawQuery(sqlQuery, null);
		if (c.moveToFirst()) {
			do {
				items.add(mapCursorToObject(c));
			} while (c.moveToNext());
		}
		
		c.close();
		return items;
	}

	/**
	 * Returns a new, empty RequestCause instead of null when no row has this id; if several rows
	 * matched, the last one read would be kept.
	 */
	public RequestCause getById(int id) {
		RequestCause item = new RequestCause();
		String sql = "SELECT " + mainTable.getSelectCols() + " FROM request_cause WHERE _id = ?";
		Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			do {
				item = mapCursorToObject(c);
			} while (c.moveToNext());
		}
		c.close();
		return item;
	}
	

	/**
	 * Needs the cursor to carry request_cause columns under the names fullC returns, whichever
	 * query produced the cursor.
	 */
	public static RequestCause mapCursorToObject(Cursor c) {
		RequestCause item = new RequestCause();
		RequestCauseTable t = new RequestCauseTable();
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setDescription(c.getString(c.getColumnIndex(t.fullC("description"))));
		return item;
	}

}
