/*
 * Stores and reads per-order log entries in order_log, joined with work_order. findByOrder returns
 * an order's entries in ascending _id order, each built by mapCursorToObject. save always inserts
 * a new row.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.OrderLogTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderLog;

import java.text.ParseException;
import java.util.ArrayList;

public class OrderLogDAO extends DAOBase<OrderLogTable> {
	
	private static final String LOG_TAG = "OrderLogDAO";
	private OrderTable orderTable;

	public OrderLogDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		this.mainTable = new OrderLogTable();
		this.orderTable = new OrderTable();
	}

	/**
	 * There is no deleted filter. An order without entries yields an empty list.
	 */
	public ArrayList<OrderLog> findByOrder(Order order) {
		ArrayList<OrderLog> orderLogList = new ArrayList<OrderLog>();
		
		String rawQuery = getFullSelectSQL()
				+ " WHERE " + orderTable.fullC("_id") + " = ?" 
				+ " ORDER BY " + mainTable.fullC("_id") + " ASC";
		Cursor c = getDB().rawQuery(rawQuery,
				new String[] { String.valueOf(order.getId()) });
		
		if (c.moveToFirst()) {
			do {
				orderLogList.add(mapCursorToObject(c));
			} while (c.moveToNext());
		}
		c.close();
		return orderLogList;
	}
	
	public void save(OrderLog ol) {
		ContentValues values = new ContentValues();

		// The log's own id is ignored; _id is always written as NULL.
		values.put("_id", (Integer) null);
		values.put("order_id", ol.getOrderId());
		values.put("details", ol.getDetails());
		values.put("date", convertDateToSQLFormat(ol.getDate()));
		values.put("username", ol.getUsername());
		values.put("last_sync_date",
				convertDateToSQLFormat(ol.getLastSyncDate()));

		getDB().insert("order_log", null, values);
	}

	/**
	 * The inner join drops any log entry whose order row is missing.
	 */
	private String getFullSelectSQL() {
		return "SELECT " 
				+ mainTable.getSelectCols() 
				+ ", " + orderTable.getSelectCols()
				+ " FROM order_log"
				+ " INNER JOIN work_order"
				+ " ON " + orderTable.full("_id") + "=" + mainTable.full("order_id");

	}

	/**
	 * Expects the fullC column names from getFullSelectSQL. A date that fails to parse becomes
	 * null. Only the sync fields are mapped here, with no audit or soft-delete fields.
	 */
	public static OrderLog mapCursorToObject(Cursor cursor) {
		OrderLogTable orderLogTable = new OrderLogTable();
		OrderLog orderLog = new OrderLog();
		
		orderLog.setId(cursor.getInt(cursor.getColumnIndex(orderLogTable.fullC("_id"))));
		orderLog.setOrderId(cursor.getInt(cursor.getColumnIndex(orderLogTable.fullC("order_id"))));
		String date = cursor.getString(cursor.getColumnIndex(orderLogTable
				.fullC("date")));
		
		try {
			orderLog.setDate(DataUtils.parseDateFromSQLFormat(date));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			orderLog.setDate(null);
		}
		
		orderLog.setUsername(cursor.getString(cursor.getColumnIndex(orderLogTable
						.fullC("username"))));

		orderLog.setDetails(cursor.getString(cursor.getColumnIndex(orderLogTable
				.fullC("details"))));

        // Sync fields
        try {
            DataUtils.mapSyncFields(orderLogTable, orderLog, cursor);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
        }
		
		return orderLog;
	}
}
