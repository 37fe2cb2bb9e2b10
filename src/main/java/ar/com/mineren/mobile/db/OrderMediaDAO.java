/*
 * Reads and writes media rows in order_media for orders. Each query builds its SELECT from
 * getFullSelectSQL and runs it through getDB().rawQuery with bound arguments. The static
 * mapCursorToObject turns each row into an OrderMedia, and the cursor is closed before the method
 * returns. save only inserts, delete removes by id, and areDataPendingToSync compares each row's
 * dates with last_sync_date to tell whether anything still needs sending.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.OrderMediaTable;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class OrderMediaDAO extends DAOBase<OrderMediaTable> {

	private final static String LOG_TAG = "OrderMediaDAO";

	public OrderMediaDAO(DBAdapter adapter) {
		super(adapter);
		// mainTable supplies the column list and the qualified names that every query here builds
		// on, so it must be set before any method runs.
		this.mainTable = new OrderMediaTable();
	}

	/**
	 * Returns every media row whose order_id equals the order's id, in cursor order; an order with
	 * no media gives an empty list, never null.
	 */
	public ArrayList<OrderMedia> findByOrder(Order o) {
		ArrayList<OrderMedia> result = new ArrayList<>();

		String sql = getFullSelectSQL() + " WHERE " + this.mainTable.fullC("order_id")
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
     * Returns every row that still has a file_path, whatever its server_path or upload state.
     */
    public ArrayList<OrderMedia> getWithLocalFile() {
        ArrayList<OrderMedia> result = new ArrayList<>();

        String sql = getFullSelectSQL()
                + " WHERE " + this.mainTable.fullC("file_path")
                + " IS NOT NULL";

        Cursor cursor = getDB().rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                result.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

	/**
	 * Returns null when no row has this id; if several rows matched, the loop keeps the last one.
	 */
	public OrderMedia getById(int id) {
		OrderMedia result = null;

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
	 * Same lookup as getById but on the exact file_path text; null when nothing matches.
	 */
	public OrderMedia getByPath(String path) {
		OrderMedia result = null;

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
	 * Always inserts a new row without an _id and does not write the generated id back into
	 * objectToSave, so saving the same object twice yields two rows.
	 */
	public void save(OrderMedia objectToSave) {
		ContentValues values = new ContentValues();
		values.put("order_id", objectToSave.getOrderId());
		values.put("file_path", objectToSave.getFilePath());
		values.put("server_path", objectToSave.getServerPath());
		values.put("capture_date",
				convertDateToSQLFormat(objectToSave.getCaptureDate()));
		values.put("type", objectToSave.getType());
		values.put("upload_date",
				convertDateToSQLFormat(objectToSave.getUploadDate()));
		values.put("normalized_name", objectToSave.getNormalizedName());

		getDB().insert("order_media", null, values);
	}

	public void delete(OrderMedia objectToDelete) {
		getDB().delete("order_media", "_id="
				+ objectToDelete.getId(), null);
	}

	private String getFullSelectSQL() {
		return "SELECT " + this.mainTable.getSelectCols() + " FROM order_media";
	}

	/**
	 * Static, so it needs no DAO instance; it finds columns by the names OrderMediaTable gives, so
	 * the cursor must expose those names.
	 */
	public static OrderMedia mapCursorToObject(Cursor cursor) {
		OrderMediaTable ort = new OrderMediaTable();
		OrderMedia result = new OrderMedia();
		result.setId(cursor.getInt(cursor.getColumnIndex(ort.fullC("_id"))));
		result.setOrderId(cursor.getInt(cursor.getColumnIndex(ort.fullC("order_id"))));
		
		{
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("capture_date")));
			Date date = null;
			// A date that fails to parse is logged at debug level and stored as null, so mapping
			// still completes.
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse Capture Date error. \n"
						+ e.getMessage());
			}
			result.setCaptureDate(date);
		}
		result.setFilePath(cursor.getString(cursor.getColumnIndex(ort.fullC("file_path"))));
		result.setServerPath(cursor.getString(cursor.getColumnIndex(ort.fullC("server_path"))));
		result.setType(cursor.getString(cursor.getColumnIndex(ort.fullC("type"))));
		result.setNormalizedName(cursor.getString(cursor.getColumnIndex(ort.fullC("normalized_name"))));
		{
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("upload_date")));
			Date date = null;
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse Upload Date error. \n"
						+ e.getMessage());
			}
			result.setUploadDate(date);
		}
		
		// Audit and sync fields are filled by the shared helper; a parse error there is logged and
		// the object is returned with whatever was already set.
		try {
			DataUtils.mapSyncFields(ort, result, cursor);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
		}
		
		return result;
	}

	/**
	 * True when at least one row has never been synced (last_sync_date null) or was uploaded after
	 * its last sync. E.g. one row with last_sync_date null gives a count of 1 and true; an empty
	 * table gives 0 and false. A row with a set last_sync_date and a null upload_date is never
	 * counted.
	 */
	public Boolean areDataPendingToSync() {
		String sql = "SELECT COUNT(1) AS Count "
				+ " FROM order_media"
				+ " WHERE last_sync_date IS NULL "
				+ " OR "
				// se actualizo luego de ultima sincronizacion
				+ " (upload_date > last_sync_date AND upload_date IS NOT NULL "
				+ ")";
		Cursor cursor = getDB().rawQuery(sql, null);
		int result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("Count"));
		}
		cursor.close();
		return result > 0;
	}

}
