/*
 * Stores and reads the cost breakdown of a work order, reading back at most one row per order.
 * Reads join order_cost to work_order and map the joined row with mapCursorToObject. Writes go
 * through save, which inserts and falls back to an update keyed on order_id. Audit and sync fields
 * are filled through the shared DataUtils mappers.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.OrderCostTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCost;

import java.text.ParseException;
import java.util.Date;

public class OrderCostDAO extends DAOBase<OrderCostTable> {
	
	private OrderTable orderTable;
	private static final String LOG_TAG = "OrderHistoryDAO";
	
	public OrderCostDAO(DBAdapter dbAdapter){
		super(dbAdapter);
		mainTable = new OrderCostTable();
		orderTable = new OrderTable();
	}

	/**
	 * Returns null when nothing matches; the inner join also hides a cost row whose order_id has
	 * no work_order row. LIMIT 1 makes the first matching row the result.
	 */
	public OrderCost findByOrderId(int orderId) {
		OrderCost result = null;
		
		String sql = getFullSelectSQL() + " WHERE " + mainTable.fullC("order_id") + " = ? LIMIT 1";

		Cursor cursor = getDB().rawQuery(sql, new String[] { String.valueOf(orderId) });
		if (cursor.moveToFirst()) {
			result = mapCursorToObject(cursor);
		} // if

		cursor.close();

		return result;
	}

	/**
	 * Only the order's id is used, so the order must not be null.
	 */
	public OrderCost findByOrder(Order order) {
		return findByOrderId(order.getId());
	}
	
	/**
	 * Sets the last update date on the passed object itself before writing, so the caller sees the
	 * new timestamp too; a null sync date is written as a null column.
	 */
	public void save(OrderCost cost) {
		ContentValues cv = new ContentValues();
		cost.setLastUpdateDate(new Date());

		cv.put("order_id",cost.getOrderId());
		cv.put("service_cost",cost.getServiceCost());
		cv.put("distance_unit_cost",cost.getDistanceUnitCost());
		cv.put("distance_amount",cost.getDistanceAmount());
		cv.put("extra_cost",cost.getExtraCost());
		cv.put("extra_detail",cost.getExtraDetail());
		cv.put("last_update_date",convertDateToSQLFormat(cost.getLastUpdateDate()));
		cv.put("last_sync_date",convertDateToSQLFormat(cost.getLastSyncDate()));
		try {
			getDB().insertOrThrow("order_cost",null,cv);
		}catch (SQLiteConstraintException ex){
			// When the insert fails on a constraint, the same values are written over the rows
			// with this order_id instead.
			getDB().update("order_cost",cv,"order_id = ?",new String[]{String.valueOf(cost.getOrderId())});
		}
	}
	
	private String getFullSelectSQL() {

		return "SELECT " + mainTable.getSelectCols() + ", "+ orderTable.getSelectCols() + " FROM order_cost" +			
				" INNER JOIN work_order ON " + orderTable.full("_id") + "=" + mainTable.full("order_id");
	}
	

	
	/**
	 * The result gets no id of its own; it is linked to its order only through order_id.
	 */
	public static OrderCost mapCursorToObject(Cursor cursor){
		
		OrderCostTable costTable = new OrderCostTable();
		
		OrderCost cost = new OrderCost();
		cost.setServiceCost(cursor.getDouble(cursor.getColumnIndex(costTable.fullC("service_cost"))));
		cost.setDistanceUnitCost(cursor.getDouble(cursor.getColumnIndex(costTable.fullC("distance_unit_cost"))));
		cost.setDistanceAmount(cursor.getDouble(cursor.getColumnIndex(costTable.fullC("distance_amount"))));
		cost.setExtraCost(cursor.getDouble(cursor.getColumnIndex(costTable.fullC("extra_cost"))));
		cost.setExtraDetail(cursor.getString(cursor.getColumnIndex(costTable.fullC("extra_detail"))));
		cost.setOrderId(cursor.getInt(cursor.getColumnIndex(costTable.fullC("order_id"))));

		try {
			DataUtils.mapAuditFields(costTable, cost, cursor);
			DataUtils.mapSyncFields(costTable, cost, cursor);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
		}

		return cost;
	}

}
