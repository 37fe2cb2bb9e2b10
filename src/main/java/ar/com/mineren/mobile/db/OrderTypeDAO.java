/*
 * Reads rows of the order_type table and maps each one to an OrderType. Both queries select the
 * columns of mainTable, which the constructor sets, and pass each row to mapCursorToObject. That
 * method looks columns up by the names OrderTypeTable.fullC produces, so the select list and the
 * mapper must agree on those names.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import ar.com.mineren.mobile.db.tables.OrderTypeTable;
import ar.com.mineren.mobile.model.OrderType;

import java.util.ArrayList;

public class OrderTypeDAO extends DAOBase<OrderTypeTable> {

	public OrderTypeDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new OrderTypeTable();
	}

	/**
	 * Returns an empty list when the table has no rows, because the do/while loop is entered only
	 * after moveToFirst succeeds.
	 */
	public ArrayList<OrderType> findAll() {
		ArrayList<OrderType> items = new ArrayList<OrderType>();
		
		String sqlQuery = "SELECT "
				+ mainTable.getSelectCols()
				+ " FROM order_type";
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
	 * When no row has this id, the caller gets a blank OrderType rather than null.
	 */
	public OrderType getById(int id) {
		OrderType item = new OrderType();
		String sql = "SELECT " + mainTable.getSelectCols() + " FROM order_type WHERE _id = ?";
		Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			do {
				item = mapCursorToObject(c);
			} while (c.moveToNext());
		}
		c.close();
		return item;
	}
	

	public static OrderType mapCursorToObject(Cursor c) {
		OrderType item = new OrderType();
		OrderTypeTable t = new OrderTypeTable();
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setDescription(c.getString(c.getColumnIndex(t.fullC("description"))));
		return item;
	}

}
