/*
 * Reads and writes order_media_temp rows, the media attached to a temporary order and keyed by
 * order_temp_id. Queries build on getFullSelectSQL and bind their arguments. The static
 * mapCursorToObject maps each row, and the cursor is closed before returning; save only inserts
 * and delete removes by id. Unlike OrderMediaDAO, these rows carry no server path, upload date or
 * sync fields.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.OrderMediaTempTable;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.model.OrderTemp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class OrderMediaTempDAO extends DAOBase<OrderMediaTempTable> {

	private final static String LOG_TAG = "OrderMediaTempDAO";

	public OrderMediaTempDAO(DBAdapter adapter) {
		super(adapter);
		// Must be set before any query, since getFullSelectSQL and the WHERE clauses take column
		// names from it.
		this.mainTable = new OrderMediaTempTable();
	}

	/**
	 * Returns the media of one temporary order in cursor order; an empty list when it has none.
	 */
	public ArrayList<OrderMediaTemp> findByOrder(OrderTemp o) {
		ArrayList<OrderMediaTemp> result = new ArrayList<>();

		String sql = getFullSelectSQL() + " WHERE " + this.mainTable.fullC("order_temp_id")
				+ " = ?";

		Cursor cursor = getDB().rawQuery(sql,
				new String[] { String.valueOf(o.getId()) });

		if (cursor.moveToFirst()) {
			do {
				result.add(mapCursorToObject(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Returns null when no row matches; with duplicate matches the last row wins.
	 */
	public OrderMediaTemp getById(int id) {
		OrderMediaTemp result = null;

		String sql = getFullSelectSQL() + " WHERE " + this.mainTable.full("_id")
				+ " = ?";

		Cursor cursor = getDB().rawQuery(sql,
				new String[] { String.valueOf(id) });

		if (cursor.moveToFirst()) {
			do {
				result = mapCursorToObject(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Matches file_path exactly; null when nothing matches.
	 */
	public OrderMediaTemp getByPath(String path) {
		OrderMediaTemp result = null;

		String sql = getFullSelectSQL() + " WHERE " + this.mainTable.full("file_path")
				+ " = ?";

		Cursor cursor = getDB().rawQuery(sql,
				new String[] { String.valueOf(path) });

		if (cursor.moveToFirst()) {
			do {
				result = mapCursorToObject(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Inserts a fresh row on every call; the generated _id is not copied back into objectToSave.
	 */
	public void save(OrderMediaTemp objectToSave) {
		ContentValues values = new ContentValues();
		values.put("order_temp_id", objectToSave.getOrderTempId());
		values.put("file_path", objectToSave.getFilePath());
		values.put("capture_date",
				convertDateToSQLFormat(objectToSave.getCaptureDate()));
		values.put("type", objectToSave.getType());
		values.put("normalized_name", objectToSave.getNormalizedName());
		getDB().insert("order_media_temp", null, values);
	}

	public void delete(OrderMediaTemp objectToDelete) {
		getDB().delete("order_media_temp", "_id="
				+ objectToDelete.getId(), null);
	}

	private String getFullSelectSQL() {
		return "SELECT " + this.mainTable.getSelectCols() + " FROM order_media_temp";
	}

	/**
	 * Reads only this table's own columns; a capture_date that fails to parse is logged at debug
	 * level and left null.
	 */
	public static OrderMediaTemp mapCursorToObject(Cursor cursor) {
		OrderMediaTempTable ort = new OrderMediaTempTable();
		OrderMediaTemp result = new OrderMediaTemp();
		result.setId(cursor.getInt(cursor.getColumnIndex(ort.fullC("_id"))));
		result.setOrderTempId(cursor.getInt(cursor.getColumnIndex(ort.fullC("order_temp_id"))));
		
		{
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("capture_date")));
			Date date = null;
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse Capture Date error. \n"
						+ e.getMessage());
			}
			result.setCaptureDate(date);
		}
		result.setFilePath(cursor.getString(cursor.getColumnIndex(ort.fullC("file_path"))));
		result.setType(cursor.getString(cursor.getColumnIndex(ort.fullC("type"))));
		result.setNormalizedName(cursor.getString(cursor.getColumnIndex(ort.fullC("normalized_name"))));

		return result;
	}

}
