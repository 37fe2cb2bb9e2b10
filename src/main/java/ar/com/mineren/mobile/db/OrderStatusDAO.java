/*
 * Loads order statuses from order_status and the transitions allowed between them from
 * order_status_cycle. Every query maps its rows with the static mapCursorToObject, which reads the
 * columns named by OrderStatusTable.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.OrderStatusTable;
import ar.com.mineren.mobile.model.OrderStatus;

import java.util.ArrayList;

public class OrderStatusDAO extends DAOBase<OrderStatusTable> {

	public OrderStatusDAO(DBAdapter adapter) {
		super(adapter);
		this.mainTable = new OrderStatusTable();
	}

	/**
	 * Returns all statuses in the order the database yields them; an empty list when the table is
	 * empty.
	 */
	public ArrayList<OrderStatus> findAll() {
		ArrayList<OrderStatus> list = new ArrayList<OrderStatus>();

		String sql = "SELECT " + mainTable.getSelectCols() + " FROM order_status";

		Cursor cursor = getDB().rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			do {
				list.add(mapCursorToObject(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	/**
	 * Joins each enabled cycle row whose status_from_id is the given status to the status it leads
	 * to. E.g. if cycle rows lead from status 2 to 3 and to 5, and only the one to 5 has enabled =
	 * 1, the list holds status 5 alone.
	 */
	public ArrayList<OrderStatus> findAllowedFrom(OrderStatus orderStatus) {
		ArrayList<OrderStatus> list = new ArrayList<OrderStatus>();
		String sql = "SELECT "
				+ mainTable.getSelectCols()
				+ " FROM order_status_cycle "
				+ " INNER JOIN order_status on _id = status_to_id "
				+ " WHERE status_from_id = ?"
				+ " AND enabled = 1";

		Cursor cursor = getDB().rawQuery(sql,
				new String[] { String.valueOf(orderStatus.getId()) });

		if (cursor.moveToFirst()) {
			do {
				list.add(mapCursorToObject(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	/**
	 * Never returns null: with no match the caller gets a blank OrderStatus; with duplicate
	 * matches the last row wins.
	 */
	public OrderStatus getById(int id) {
		OrderStatus orderStatus = new OrderStatus();

		String sql = "SELECT " + mainTable.getSelectCols() + " FROM order_status WHERE _id = ?";

		Cursor cursor = getDB().rawQuery(sql,
				new String[] { String.valueOf(id) });

		if (cursor.moveToFirst()) {
			do {
				orderStatus = mapCursorToObject(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return orderStatus;
	}

	/**
	 * Static, so joined queries elsewhere can map status columns from their own cursors, as
	 * OrderTempDAO does.
	 */
	public static OrderStatus mapCursorToObject(Cursor cursor) {
		OrderStatus os = new OrderStatus();
		OrderStatusTable osTable = new OrderStatusTable();

		os.setId(cursor.getInt(cursor.getColumnIndex(osTable
				.fullC("_id"))));
		os.setDescription(cursor.getString(cursor.getColumnIndex(osTable
				.fullC("description"))));
		os.setShortDescription(cursor.getString(cursor.getColumnIndex(osTable
				.fullC("short_description"))));
		os.setAssetOperational(cursor.getInt(cursor.getColumnIndex(osTable
				.fullC("asset_operational"))));
		os.setStatus(cursor.getInt(cursor.getColumnIndex(osTable
				.fullC("status"))));
		return os;
	}

}
