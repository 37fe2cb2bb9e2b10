/*
 * Persists temporary work orders in work_order_temp and loads them with their related entities.
 * getFullSelectSQL joins each order to its client, branch, sector, city, asset, connection type,
 * article, generic article, brand, status and type. It takes qualified column names from the table
 * objects that createTables builds. The static mapCursorToObject overloads read one joined row
 * into an OrderTemp and pass the same cursor to the related DAOs' mappers. Optional caches let
 * rows that share a client or status share one object. save inserts and falls back to an update
 * when the insert hits a constraint.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleTable;
import ar.com.mineren.mobile.db.tables.AssetTable;
import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.BrandTable;
import ar.com.mineren.mobile.db.tables.CityTable;
import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.db.tables.ConnectionTypeTable;
import ar.com.mineren.mobile.db.tables.OrderStatusTable;
import ar.com.mineren.mobile.db.tables.OrderTempTable;
import ar.com.mineren.mobile.db.tables.OrderTypeTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.model.Client;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.model.OrderTemp;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public class OrderTempDAO extends DAOBase<OrderTempTable> {

	private final static String LOG_TAG = "OrderTempDAO";

	/**
	 * Descriptors for each joined table; they only supply column lists and qualified names for
	 * getFullSelectSQL.
	 */
	private ClientTable clientTable;
	private BranchTable branchTable;
	private SectorTable sectorTable;
	private CityTable cityTable;
	private AssetTable assetTable;
	private ConnectionTypeTable connTypeTable;
	private ArticleTable articleTable;
	private ArticleGenericTable articleGenericTable;
	private BrandTable brandTable;
	private OrderStatusTable orderStatusTable;
	private OrderTypeTable orderTypeTable;

	/**
	 * Both constructors call this right after super, so every descriptor is ready before any query
	 * is built.
	 */
	private void createTables() {
		this.mainTable = new OrderTempTable();

		this.clientTable = new ClientTable();
		this.branchTable = new BranchTable();
		this.sectorTable = new SectorTable();
		this.cityTable = new CityTable();

		this.assetTable = new AssetTable();
		this.connTypeTable = new ConnectionTypeTable();
		this.articleTable = new ArticleTable();
		this.articleGenericTable = new ArticleGenericTable();
		this.brandTable = new BrandTable();

		this.orderStatusTable = new OrderStatusTable();
		this.orderTypeTable = new OrderTypeTable();
	}

	public OrderTempDAO(DBAdapter adapter) {
		super(adapter);

		createTables();
	}

	/**
	 * For callers holding an open database rather than an adapter; table setup is the same.
	 */
	public OrderTempDAO(SQLiteDatabase ddbb) {
		super(ddbb);
		createTables();
	}

	/**
	 * Returns null when no joined row exists. Because the select uses inner joins, an order whose
	 * client, branch, asset or status row is missing is not found either.
	 */
	public OrderTemp getById(int id) {
		OrderTemp result = null;

		String sql = getFullSelectSQL() + " WHERE " + mainTable.full("_id") + " = ?";

		Cursor cursor = getDB().rawQuery(sql, new String[] { String.valueOf(id) });

		if (cursor.moveToFirst()) {
			do {
				result = mapCursorToObject(cursor);
                // A backup_asset_id of 0 means no backup asset. Any other value is loaded by a
                // separate query through a new AssetDAO on the same adapter, because the main
                // select does not join the backup asset.
                if (cursor.getInt(cursor.getColumnIndex(mainTable
                        .fullC("backup_asset_id"))) != 0) {
				    AssetDAO assetDao = new AssetDAO(this.adapter);
					result.setBackupAsset(assetDao.getById(cursor.getInt(cursor.getColumnIndex(mainTable
							.fullC("backup_asset_id")))));
                }
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	public void save(OrderTemp o) {

		ContentValues values = new ContentValues();
		// The timestamp is set on the caller's object first, so it changes even if the write then
		// fails.
		o.setLastUpdateDate(new Date());
		// An id of 0 means unsaved: leaving _id out lets the insert choose one, which is then
		// written back to o.
		if(o.getId() != 0) {
			values.put("_id", o.getId());
		}

		// Asset, client, branch and sector must be non-null here, or getId() throws
		// NullPointerException. The backup asset and due date are optional, and their columns are
		// omitted when absent.
		values.put("asset_id", o.getAsset().getId());
		values.put("type_id", o.getTypeId());
		values.put("client_id", o.getClient().getId());
		values.put("branch_id", o.getBranch().getId());
		values.put("sector_id", o.getSector().getId());
		values.put("status_id", o.getStatusId());
		values.put("requester", o.getRequester());
		values.put("visit_to", o.getVisitTo());
		if(o.getBackupAsset() != null) {
			values.put("backup_asset_id", o.getBackupAsset().getId());
		}
		values.put("backup_serial_number", o.getBackupSerialNumber());
		values.put("check_number", o.getCheckNumber());
		if(o.getDueDate() != null) {
			values.put("due_date", convertDateToSQLFormat(o.getDueDate()));
		}
		values.put("email", o.getEmail());
		values.put("last_update_date", convertDateToSQLFormat(o.getLastUpdateDate()));
		values.put("date_entry", convertDateToSQLFormat(o.getDateEntry()));
		values.put("notes", o.getNotes());
		// insertOrThrow returns the new row id, stored on o. A constraint violation, such as an
		// _id already present, raises SQLiteConstraintException instead; the handler then writes
		// the same values by id and leaves o's id unchanged.
		try {
			o.setId((int) getDB().insertOrThrow("work_order_temp", null, values));		
		} catch (SQLiteConstraintException ex) {
			// the row already exists: update it instead
			getDB().update("work_order_temp", values, "_id = ?", new String[] { String.valueOf(o.getId()) });
		}
	}

	/**
	 * Removes only the work_order_temp row with this id.
	 */
	public void delete(OrderTemp o) {
		getDB().delete("work_order_temp", "_id = ?",
				new String[] { String.valueOf(o.getId()) });
	}

	/**
	 * The inner joins on client, branch, asset and order_status drop any order missing one of
	 * those. The other joins are left joins, whose columns come back null when no row matches.
	 * City hangs off branch.city_id, and connection type, article, generic article and brand hang
	 * off the order's asset and its article.
	 */
	public String getFullSelectSQL() {
		return "SELECT " + mainTable.getSelectCols() + ", "
				+ clientTable.getSelectCols() + ", " + branchTable.getSelectCols()
				+ ", " + sectorTable.getSelectCols() + ", " + cityTable.getSelectCols() + ", "
				+ assetTable.getSelectCols() + ", " + connTypeTable.getSelectCols() + ", "
				+ articleTable.getSelectCols() + ", " + articleGenericTable.getSelectCols()
				+ ", " + brandTable.getSelectCols() + ", " + orderStatusTable.getSelectCols()
				+ ", " + orderTypeTable.getSelectCols() + " "
				+ "FROM work_order_temp " + "INNER JOIN client ON "
				+ clientTable.full("_id") + "=" + mainTable.full("client_id")
				+ " INNER JOIN branch ON " + branchTable.full("_id") + "="
				+ mainTable.full("branch_id") + " "
				+ "LEFT JOIN sector ON " + sectorTable.full("_id") + "="
				+ mainTable.full("sector_id") + " "
				+ "LEFT JOIN city ON " + cityTable.full("_id") + "="
				+ branchTable.full("city_id") + " " + "INNER JOIN asset ON "
				+ assetTable.full("_id") + "="
				+ mainTable.full("asset_id") + " " + "LEFT JOIN connection_type ON "
				+ connTypeTable.full("_id") + "="
				+ assetTable.full("connection_type_id") + " " + "LEFT JOIN article ON "
				+ articleTable.full("_id") + "="
				+ assetTable.full("article_id") + " "

				+ "LEFT JOIN article_generic ON "
				+ articleGenericTable.full("_id") + "="
				+ articleTable.full("article_generic_id") + " "

				+ "LEFT JOIN brand ON " + brandTable.full("_id") + "="
				+ articleTable.full("brand_id") + " " + "INNER JOIN order_status ON "
				+ orderStatusTable.full("_id") + "="
				+ mainTable.full("status_id") + " " + "LEFT JOIN order_type ON "
				+ orderTypeTable.full("_id") + "="
				+ mainTable.full("type_id");

	}

	/**
	 * Maps the row with relations and without caches.
	 */
	public static OrderTemp mapCursorToObject(Cursor cursor) {
		return mapCursorToObject(cursor, true);
	}

	public static OrderTemp mapCursorToObject(Cursor cursor, boolean load_relations) {
		return mapCursorToObject(cursor, load_relations, null, null);
	}

	/**
	 * When load_relations is true, the cursor must come from getFullSelectSQL or carry the same
	 * columns, because the related mappers read their own tables' columns from it. Passing false
	 * maps only work_order_temp's own fields and leaves branch, asset, client, status and the rest
	 * unset.
	 */
	public static OrderTemp mapCursorToObject(Cursor cursor, boolean load_relations,
											  Map<Integer, OrderStatus> statuses, Map<Integer, Client> clients) {
		OrderTemp result = new OrderTemp();
		OrderTempTable ort = new OrderTempTable();

		result.setId(cursor.getInt(cursor.getColumnIndex(ort.fullC("_id"))));
		result.setCheckNumber(cursor.getInt(cursor.getColumnIndex(ort
				.fullC("check_number"))));
		{
			// Each date that cannot be parsed is logged at debug level and stored as null, so one
			// bad value never stops the mapping.
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("date_entry")));
			Date date = null;
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
			}
			result.setDateEntry(date);
		}
		{
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("due_date")));
			Date date = null;
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse DueDate error. \n" + e.getMessage());
			}
			result.setDueDate(date);
		}
		{
			String dateStr = cursor.getString(cursor.getColumnIndex(ort
					.fullC("last_update_date")));
			Date date = null;
			try {
				date = DataUtils.parseDateFromSQLFormat(dateStr);
			} catch (ParseException e) {
				Log.d(LOG_TAG, "Parse LastUpdateDate error. \n" + e.getMessage());
			}
			result.setLastUpdateDate(date);
		}

		result.setRequester(cursor.getString(cursor.getColumnIndex(ort
				.fullC("requester"))));
		result.setVisitTo(cursor.getString(cursor.getColumnIndex(ort
				.fullC("visit_to"))));
		result.setBackupSerialNumber(cursor.getString(cursor.getColumnIndex(ort
				.fullC("backup_serial_number"))));
		result.setEmail(cursor.getString(cursor.getColumnIndex(ort
				.fullC("email"))));
		result.setNotes(cursor.getString(cursor.getColumnIndex(ort
				.fullC("notes"))));
		result.setStatusId(cursor.getInt(cursor.getColumnIndex(ort
				.fullC("status_id"))));

		if(load_relations) {
			// Branch and asset come from inner joins and are always mapped. Sector and type come
			// from left joins, so they are mapped only when their _id column is non-null and are
			// otherwise left unset.
			result.setBranch(BranchDAO.mapCursorToObject(cursor));
			result.setAsset(AssetDAO.mapCursorToObject(cursor));
			if(!cursor.isNull(cursor.getColumnIndex(new SectorTable().fullC("_id")))) {
				result.setSector(SectorDAO.mapCursorToObject(cursor));
			}
			if(!cursor.isNull(cursor.getColumnIndex(new OrderTypeTable().fullC("_id")))) {
				result.setType(OrderTypeDAO.mapCursorToObject(cursor));
			}

			// reuse already mapped clients and statuses when caches are given
			if (clients != null) {
				// The lookup key is the order's client_id, and a new client is stored under its
				// own id, which the join makes equal. E.g. with two rows that both have client_id
				// 7, the first maps a Client and puts it under 7, and the second reuses that same
				// object. The map passed in is modified.
				Integer id = cursor.getInt(cursor.getColumnIndex(ort
						.fullC("client_id")));
				Client c;
				if (clients.containsKey(id)) {
					c = clients.get(id);
				} else {
					c = ClientDAO.mapCursorToObject(cursor);
					clients.put(c.getId(), c);
				}
				result.setClient(c);
			} else {
				// Without a cache each row gets its own Client instance, even when rows share a
				// client.
				result.setClient(ClientDAO.mapCursorToObject(cursor));
			}

			if (statuses != null) {
				// Statuses follow the same scheme keyed by status_id, so orders with the same
				// status share one OrderStatus object.
				Integer id = cursor.getInt(cursor.getColumnIndex(ort
						.fullC("status_id")));
				OrderStatus os;
				if (statuses.containsKey(id)) {
					os = statuses.get(id);
				} else {
					os = OrderStatusDAO.mapCursorToObject(cursor);
					statuses.put(os.getId(), os);
				}
				result.setStatus(os);
			} else {
				result.setStatus(OrderStatusDAO.mapCursorToObject(cursor));
			}
		}
		return result;
	}


}
