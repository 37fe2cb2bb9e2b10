/*
 * Reads and writes order history entries in order_history, joined with work_order, order_status
 * and failure_cause through one shared SELECT from getFullSelectSQL. mapCursorToObject turns each
 * joined row into an OrderHistory. The lookups return newest first: rows with a null _id are
 * sorted as if their id were 1999999, so they come above synced rows, and date breaks ties. save
 * inserts a full row. update, saveApproval, delete and softDelete find an existing row by order_id
 * and _id, or, when the object's id is 0, by order_id, a null _id and the exact stored date text.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.FailureCauseTable;
import ar.com.mineren.mobile.db.tables.OrderCauseTable;
import ar.com.mineren.mobile.db.tables.OrderHistoryCauseTable;
import ar.com.mineren.mobile.db.tables.OrderHistoryTable;
import ar.com.mineren.mobile.db.tables.OrderStatusTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.ISoftDelete;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCause;
import ar.com.mineren.mobile.model.OrderHistory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class OrderHistoryDAO extends DAOBase<OrderHistoryTable> {

    private static final String LOG_TAG = "OrderHistoryDAO";
    /**
     * Helpers for the joined tables, used only to build qualified column names for the shared
     * select and the filters.
     */
    private OrderTable orderTable;
    private OrderStatusTable orderStatusTable;
    private FailureCauseTable failureCauseTable;

    /**
     * Every SQL builder reads mainTable, so it must be set here before any query runs.
     */
    public OrderHistoryDAO(DBAdapter dbAdapter) {
        super(dbAdapter);
        mainTable = new OrderHistoryTable();
        orderTable = new OrderTable();
        orderStatusTable = new OrderStatusTable();
        failureCauseTable = new FailureCauseTable();
    }

    /**
     * Uses the default non-ascending order: coalesced id first, then date, both descending.
     */
    public ArrayList<OrderHistory> findByOrder(Order order) {
        return this.findByOrder(order, false);
    }

    /**
     * Only rows with deleted = 0 are returned. With dateAscending set, rows are sorted by date
     * alone, oldest first. Otherwise unsynced rows come first, then by id descending. Example: ids
     * null, 12 and 15 sort as 1999999, 15, 12.
     */
    public ArrayList<OrderHistory> findByOrder(Order order, boolean dateAscending) {
        ArrayList<OrderHistory> orderHistoryList = new ArrayList<OrderHistory>();

        String rawQuery = this.getFullSelectSQL()
                + " WHERE " + orderTable.fullC("_id") + " = ? AND "
                + mainTable.fullC("deleted") + " = 0";
        String orderBy;

        if(dateAscending) {
            orderBy = " ORDER BY " + mainTable.fullC("date")
                    + (dateAscending ? " ASC" : " DESC");
        } else {
            // Note that if _id is null, then it means that the history item is
            // newly created and not synced yet, so we set as a high value to be
            // on the top of list
            orderBy = " ORDER BY (CASE WHEN " + mainTable.fullC("_id") + " IS NULL THEN 1999999 ELSE "
                    + mainTable.fullC("_id") + " END) DESC, "
                    + mainTable.fullC("date") + (dateAscending ? " ASC" : " DESC");
        }

        // The order id is bound as a string parameter to the single placeholder in the WHERE
        // clause.
        Cursor c = getDB().rawQuery(rawQuery + orderBy,
                new String[]{String.valueOf(order.getId())});

        // An order with no matching rows yields an empty list, never null.
        if (c.moveToFirst()) {
            do {
                orderHistoryList.add(mapCursorToObject(c));
            } while (c.moveToNext());
        }
        c.close();
        return orderHistoryList;
    }

    public OrderHistory findPreviousByOrder(Order order) {
        return this.findPreviousByOrder(order.getId());
    }

    /**
     * LIMIT 1, 1 skips the newest non-deleted entry and returns the next one. Example: ids 15, 12
     * and 9 give 12. Returns null when the order has fewer than two entries.
     */
    public OrderHistory findPreviousByOrder(int orderId) {
        String rawQuery = this.getFullSelectSQL()
                + " WHERE " + orderTable.fullC("_id") + " = ? AND "
                + mainTable.fullC("deleted") + " = 0"
                + " ORDER BY (CASE WHEN " + mainTable.fullC("_id") + " IS NULL THEN 1999999 ELSE "
                + mainTable.fullC("_id") + " END) DESC, "
                + mainTable.fullC("date") + " DESC"
                + " LIMIT 1, 1";
        Cursor c = getDB().rawQuery(rawQuery, new String[]{String.valueOf(orderId)});

        OrderHistory orderHistory = null;
        if (c.moveToFirst()) {
            orderHistory = mapCursorToObject(c);
        }
        c.close();

        return orderHistory;
    }

    public OrderHistory findLastByOrder(Order order) {
        return this.findLastByOrder(order.getId());
    }

    /**
     * Same ordering as findPreviousByOrder, but LIMIT 1 keeps the newest entry; null when the
     * order has none.
     */
    public OrderHistory findLastByOrder(int orderId) {
        String rawQuery = this.getFullSelectSQL()
                + " WHERE " + orderTable.fullC("_id") + " = ? AND "
                + mainTable.fullC("deleted") + " = 0"
                + " ORDER BY (CASE WHEN " + mainTable.fullC("_id") + " IS NULL THEN 1999999 ELSE "
                + mainTable.fullC("_id") + " END) DESC, "
                + mainTable.fullC("date") + " DESC"
                + " LIMIT 1";
        Cursor c = getDB().rawQuery(rawQuery, new String[]{String.valueOf(orderId)});

        OrderHistory orderHistory = null;
        if (c.moveToFirst()) {
            orderHistory = mapCursorToObject(c);
        }
        c.close();

        return orderHistory;
    }

    public int findLastIdByOrder(int orderId) {
        return this.findLastIdByOrder(orderId, false);
    }

    /**
     * Queries order_history alone, without the joins, and aliases _id to the fullC name so
     * getColumnIndex can find it. Soft-deleted rows count unless excludeDeleted is true. Returns 0
     * when no row matches.
     */
    public int findLastIdByOrder(int orderId, boolean excludeDeleted) {
        String rawQuery = "SELECT " + mainTable.full("_id")
                + " AS " + mainTable.fullC("_id")
                + " FROM order_history"
                + " WHERE " + mainTable.full("order_id") + " = ?";
        if (excludeDeleted) {
            rawQuery += " AND " + mainTable.full("deleted") + " = 0";
        }
        rawQuery += " ORDER BY " +
                "(CASE WHEN " + mainTable.full("_id") + " IS NULL THEN 1999999 ELSE " +
                mainTable.full("_id") + " END) DESC, "
                + mainTable.full("date") + " DESC"
                + " LIMIT 1";
        Cursor c = getDB().rawQuery(rawQuery, new String[]{String.valueOf(orderId)});
        int lastHistoryId = 0;
        if (c.moveToFirst()) {
            lastHistoryId = c.getInt(c.getColumnIndex(
                    mainTable.fullC("_id")));
        }
        c.close();
        return lastHistoryId;
    }

    /**
     * Counts only non-deleted history rows of the order; 0 when there are none.
     */
    public int getCountByOrder(int orderId) {
        String rawQuery = "SELECT COUNT(1) AS Count"
                + " FROM order_history"
                + " WHERE " + mainTable.full("order_id") + " = ?"
                + " AND " + mainTable.full("deleted") + " = 0";
        Cursor c = getDB().rawQuery(rawQuery, new String[]{String.valueOf(orderId)});
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("Count"));
        }
        c.close();

        return count;
    }

    /**
     * Both the history id and the order id must match and the row must not be soft-deleted;
     * otherwise null is returned.
     */
    public OrderHistory getById(int orderHistoryId, int orderId) {
        String rawQuery = this.getFullSelectSQL()
                + " WHERE " + mainTable.full("_id") + " = ? "
                + " AND " + mainTable.full("order_id") + " = ? "
                + " AND " + mainTable.fullC("deleted") + " = 0";

        Cursor c = getDB().rawQuery(rawQuery,
                new String[]{String.valueOf(orderHistoryId), String.valueOf(orderId)});
        OrderHistory orderHistory = null;
        if (c.moveToFirst()) {
            orderHistory = mapCursorToObject(c);
        }
        c.close();
        return orderHistory;
    }

    /**
     * Checks the whole table, not one order: true as soon as any row still has deleted = 1.
     */
    public Boolean areOrderHistoryPendingToDeleteSync() {
        String rawQuery = "SELECT COUNT(1) AS Count "
                + " FROM order_history "
                + " WHERE deleted = 1 ";
        Cursor c = getDB().rawQuery(rawQuery, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("Count"));
        }
        c.close();
        return count > 0;
    }

    /**
     * Reaches causes through order_history_cause using both the order id and the history id. Each
     * OrderCause gets only its id and description. The list is empty when no link exists.
     */
    public ArrayList<OrderCause> findCausesByOrderHistory(OrderHistory orderHistory) {
        ArrayList<OrderCause> orderCauses = new ArrayList<OrderCause>();
        OrderCauseTable orderCauseTable = new OrderCauseTable();
        OrderHistoryCauseTable orderHistoryCauseTable = new OrderHistoryCauseTable();
        String rawQuery = "SELECT order_cause.*"
                + " FROM order_cause"
                + " INNER JOIN order_history_cause"
                + " ON " + orderHistoryCauseTable.full("order_cause_id")
                + " = " + orderCauseTable.full("_id")
                + " WHERE " + orderHistoryCauseTable.full("order_id") + " = ?"
                + " AND " + orderHistoryCauseTable.full("order_history_id") + " = ?";
        Cursor cursor = getDB().rawQuery(rawQuery,
                new String[]{String.valueOf(orderHistory.getOrderId()), String.valueOf(orderHistory.getId())});

        if (cursor.moveToFirst()) {
            do {
                OrderCause orderCause = new OrderCause();
                orderCause.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                orderCause.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                orderCauses.add(orderCause);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return orderCauses;
    }

    /**
     * Filters on the order id only, so causes from every history of the order are included. With
     * no DISTINCT, a cause linked to several histories appears once per link.
     */
    public ArrayList<OrderCause> findCausesByOrder(Order order) {
        ArrayList<OrderCause> orderCauses = new ArrayList<OrderCause>();
        OrderCauseTable orderCauseTable = new OrderCauseTable();
        OrderHistoryCauseTable orderHistoryCauseTable = new OrderHistoryCauseTable();
        String rawQuery = "SELECT order_cause.*"
                + " FROM order_cause"
                + " INNER JOIN order_history_cause"
                + " ON " + orderHistoryCauseTable.full("order_cause_id")
                + " = " + orderCauseTable.full("_id")
                + " WHERE " + orderHistoryCauseTable.full("order_id") + " = ?";
        Cursor cursor = getDB().rawQuery(rawQuery,
                new String[]{String.valueOf(order.getId())});

        if (cursor.moveToFirst()) {
            do {
                OrderCause orderCause = new OrderCause();
                orderCause.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                orderCause.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                orderCauses.add(orderCause);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return orderCauses;
    }

    /**
     * Always inserts. lastUpdateDate and deleted=false are set on the caller's object before
     * copying, so the object matches the stored row.
     */
    public void save(OrderHistory oh) {
        ContentValues values = new ContentValues();
        oh.setLastUpdateDate(new Date());
        oh.setDeleted(false);
        // An id of 0 is stored as a null _id. That null is what the date-based branches of the
        // write methods look for.
        values.put("_id", oh.getId() == 0 ? null : oh.getId());
        values.put("order_id", oh.getOrderId());
        values.put("status_id", oh.getStatus().getId());
        values.put("date", convertDateToSQLFormat(oh.getDate()));
        values.put("notes", oh.getNotes());
		values.put("tasks", oh.getTask());
        // A backup id of 0 and a missing failure cause are both stored as NULL rather than 0.
        values.put("backup_asset_id",
                oh.getBackupId() == 0 ? null : oh.getBackupId());
		values.put("backup_serial_number",
                oh.getBackupSerialNumber());
		values.put("asset_operative",
                oh.isAssetOperative() ? 1 : 0);

        values.put("failure_cause_id",
                oh.getFailureCause() == null ? null : oh.getFailureCause().getId());
        values.put("appr_name", oh.getApprovalName());
        values.put("appr_lastname", oh.getApprovalLastName());
        values.put("appr_ident", oh.getApprovalIdent());
        values.put("appr_filename", oh.getApprovalSignatureFilename());
        values.put("appr_date", convertDateToSQLFormat(oh.getApprovalDate()));

        values.put("last_update_date", convertDateToSQLFormat(oh.getLastUpdateDate()));
        values.put("last_sync_date",
                convertDateToSQLFormat(oh.getLastSyncDate()));
        // Written as a boolean here, while softDelete writes 1 or 0 and the finders compare
        // against 0.
        values.put("deleted", oh.isDeleted());

        getDB().insert("order_history", null, values);
    }

    /**
     * Rewrites only notes, tasks, last_update_date, asset_operative and failure_cause_id. Status,
     * date and approval columns stay as they are.
     */
    public void update(OrderHistory oh) {
        ContentValues values = new ContentValues();
        oh.setLastUpdateDate(new Date());
        values.put("notes", oh.getNotes());
		values.put("tasks", oh.getTask());
		values.put("last_update_date",
                DataUtils.convertDateToSQLFormat(oh.getLastUpdateDate()));
		values.put("asset_operative",
                oh.isAssetOperative() ? 1 : 0);
        values.put("failure_cause_id",
                oh.getFailureCause() == null ? null : oh.getFailureCause().getId());

        String whereClause;
        String[] params;
        if (oh.getId() == 0) {
            // A null _ID means the history is not on the server yet, so the
            // date is also needed to find the proper history.
            whereClause = "order_id = ? AND _id IS NULL AND date = ?";
            // The converted date must equal the stored date text exactly, or no row is updated.
            params = new String[]{Integer.toString(oh.getOrderId()), String.valueOf(DataUtils.convertDateToSQLFormat(oh.getDate()))};
        } else {
            whereClause = "order_id = ? AND _id = ?";
            params = new String[]{Integer.toString(oh.getOrderId()), Integer.toString(oh.getId())};
        }

        getDB().update("order_history",
                values,
                whereClause, params);
    }

	/**
	 * Writes only the five approval columns, using the same row lookup as update.
	 */
	public void saveApproval(OrderHistory oh) {
        ContentValues values = new ContentValues();
        values.put("appr_name", oh.getApprovalName());
        values.put("appr_lastname", oh.getApprovalLastName());
        values.put("appr_ident", oh.getApprovalIdent());
        values.put("appr_filename", oh.getApprovalSignatureFilename());
        values.put("appr_date", convertDateToSQLFormat(oh.getApprovalDate()));

        String whereClause;
        String[] params;
        if (oh.getId() == 0) {
            // A null _ID means the history is not on the server yet, so the
            // date is also needed to find the proper history.
            whereClause = "order_id=? AND _id IS NULL AND date = ?";
            params = new String[] {
                    String.valueOf(oh.getOrderId()),
                    String.valueOf(DataUtils.convertDateToSQLFormat(oh.getDate()))
            };
        } else {
            whereClause = "order_id=? AND _id = ?";
            params = new String[] {
                    String.valueOf(oh.getOrderId()), String.valueOf(oh.getId())
            };
        }

        getDB().update("order_history",
            values,
            whereClause,
            params);
    }
	
	/**
	 * Removes the row physically, unlike softDelete. Matching no row is not an error; the logged
	 * count is simply 0.
	 */
	public void delete(OrderHistory orderHistory) {
		
		String whereClause;
        String[] params;
        if (orderHistory.getId() == 0) {
            // A null _ID means the history is not on the server yet, so the
            // date is also needed to find the proper history.
            whereClause = "order_id=? AND _id IS NULL AND date = ?";
            params = new String[] {
                String.valueOf(orderHistory.getOrderId()),
                String.valueOf(DataUtils.convertDateToSQLFormat(orderHistory.getDate()))
            };
        } else {
            whereClause = "order_id=? AND _id = ?";
            params = new String[] {
                String.valueOf(orderHistory.getOrderId()), String.valueOf(orderHistory.getId())
            };
        }

        int deletedRows = getDB().delete("order_history",
				whereClause,
				params);

        Log.d(LOG_TAG, String.format("Deleted histories: %s", deletedRows));
	}

    /**
     * The entry must be an OrderHistory, or the cast fails. The flag is set on the object first,
     * then written as 1 or 0. Passing false makes the row visible to the finders again.
     */
    public void softDelete(ISoftDelete entry, Boolean deleted) {
        entry.setDeleted(deleted);
        OrderHistory orderHistory = (OrderHistory) entry;
        ContentValues values = new ContentValues();
        values.put("deleted", entry.isDeleted() ? 1 : 0);

        String whereClause;
        String[] params;
        if (orderHistory.getId() == 0) {
            // A null _ID means the history is not on the server yet, so the
            // date is also needed to find the proper history.
            whereClause = "order_id=? AND _id IS NULL AND date = ?";
            params = new String[] {
                    String.valueOf(orderHistory.getOrderId()),
                    String.valueOf(DataUtils.convertDateToSQLFormat(orderHistory.getDate()))
            };
        } else {
            whereClause = "order_id=? AND _id = ?";
            params = new String[] {
                    String.valueOf(orderHistory.getOrderId()), String.valueOf(orderHistory.getId())
            };
        }

        int updatedRows = getDB().update("order_history",
                values,
                whereClause,
                params);

        Log.d(LOG_TAG, String.format("Soft-Deleted histories: %s", updatedRows));
    }

    /**
     * The inner joins drop any history whose order or status row is missing. The left join keeps
     * histories without a failure cause and leaves the failure_cause columns NULL.
     */
    private String getFullSelectSQL() {
        return "SELECT "
                + mainTable.getSelectCols()
                + ", " + orderTable.getSelectCols()
                + ", " + orderStatusTable.getSelectCols()
                + ", " + failureCauseTable.getSelectCols()
				+ " FROM order_history"
				+ " INNER JOIN work_order"
				+ " ON " + orderTable.full("_id") + "=" + mainTable.full("order_id")
				+ " INNER JOIN order_status"
				+ " ON " + orderStatusTable.full("_id") + "=" + mainTable.full("status_id")
                + " LEFT JOIN failure_cause"
                + " ON " + failureCauseTable.full("_id") + "=" + mainTable.full("failure_cause_id");
	}
	
	public static OrderHistory mapCursorToObject(Cursor cursor) {
        // Delegates with includeDetails set to true.
        return mapCursorToObject(cursor, true);
	}

	/**
	 * Reads the cursor's current row by the fullC column names. It therefore needs a cursor from
	 * getFullSelectSQL or one with the same aliases.
	 */
	public static OrderHistory mapCursorToObject(Cursor cursor, boolean includeDetails) {
		
		OrderHistory orderHistory = new OrderHistory();
        OrderHistoryTable orderHistoryTable = new OrderHistoryTable();
		
		orderHistory.setId(cursor.getInt(cursor.getColumnIndex(orderHistoryTable.fullC("_id"))));
		
		String date = cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("date")));
		// A date that fails to parse leaves the date null instead of rejecting the whole row.
		try {
			orderHistory.setDate(DataUtils.parseDateFromSQLFormat(date));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			orderHistory.setDate(null);
		}
		
		orderHistory.setNotes(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("notes"))));
		orderHistory.setTask(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("tasks"))));
		orderHistory.setBackupId(cursor.getInt(cursor.getColumnIndex(orderHistoryTable
				.fullC("backup_asset_id"))));
		orderHistory.setBackupSerialNumber(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("backup_serial_number"))));
		
		int assetOperative = cursor.getInt(cursor.getColumnIndex(orderHistoryTable.fullC("asset_operative")));
		// Only the value 1 counts as operative; any other value is false.
		orderHistory.setAssetOperative(assetOperative == 1);

        // Load failure cause if any
        FailureCauseTable failureCauseTable = new FailureCauseTable();
        // The failure cause is mapped only when the left join found a row, which is when the
        // joined _id is not NULL.
        if (!cursor.isNull(cursor.getColumnIndex(failureCauseTable.fullC("_id")))) {
            orderHistory.setFailureCause(FailureCauseDAO.mapCursorToObject(cursor));
        }
		
		orderHistory.setApprovalName(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("appr_name"))));
		orderHistory.setApprovalLastName(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("appr_lastname"))));
		orderHistory.setApprovalIdent(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("appr_ident"))));
		orderHistory.setApprovalSignatureFilename(cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("appr_filename"))));
		String approvalDate = cursor.getString(cursor.getColumnIndex(orderHistoryTable.fullC("appr_date")));
		
		try {
			orderHistory.setApprovalDate(DataUtils.parseDateFromSQLFormat(approvalDate));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse ApprovalDate error. \n" + e.getMessage());
			orderHistory.setApprovalDate(null);
		}
		
		orderHistory.setOrderId(cursor.getInt(cursor.getColumnIndex(orderHistoryTable
				.fullC("order_id"))));

        // Audit, sync and soft delete fields
        try {
            // If one of these throws, the later calls are skipped, so those fields are left as
            // they were.
            DataUtils.mapAuditFields(orderHistoryTable, orderHistory, cursor);
            DataUtils.mapSyncFields(orderHistoryTable, orderHistory, cursor);
            DataUtils.mapSoftDeleteFields(orderHistoryTable, orderHistory, cursor);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
        }
		
		// Status and failure cause come from the same joined row through their own DAOs' static
		// mappers.
		orderHistory.setStatus(OrderStatusDAO.mapCursorToObject(cursor));
        orderHistory.setChangeSpareCounter(
                cursor.getInt(cursor.getColumnIndex(orderHistoryTable.fullC("change_spare_counter"))) == 1);
		
		return orderHistory;
	}
}
