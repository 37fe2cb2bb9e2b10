/*
 * Reads and updates work orders in SQLite, turning one wide joined row per order into an Order
 * with its branch, asset, sector, type, client and status filled in. Each read method starts from
 * getFullSelectSQL, appends its own WHERE and ORDER BY, runs the query and passes each row to the
 * static mapCursorToObject. Both constructors build the table mappers in createTables, and query
 * building and mapping both rely on them. List readers pass per-call maps so orders sharing a
 * client or status reuse one object, and a non-zero backup_asset_id triggers a separate AssetDAO
 * lookup.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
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
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.db.tables.OrderTypeTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Client;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderStatus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * mainTable, adapter, getDB and convertDateToSQLFormat are inherited from DAOBase; mainTable is
 * assigned an OrderTable in createTables.
 */
public class OrderDAO extends DAOBase<OrderTable> {

	// ------------------------------------------ Constants and enums
	
	public static enum FilterByType {

		/**
		 * Used only by findByCriteria: All adds no type condition, OnlyPreventive requires type_id
		 * = 102 and AllButPreventive requires type_id <> 102.
		 */
		All,
		AllButPreventive,
		OnlyPreventive			
	}
	
	// ------------------------------------------ Private Constants
	
	private static final String LOG_TAG = "OrderDAO";
	
	// ------------------------------------------ Private Fields
	
	private ClientTable clientTable;
	/**
	 * Each mapper supplies select columns and qualified names for one joined table, used by
	 * getFullSelectSQL's joins and by findByCriteria's sort columns.
	 */
	private BranchTable branchTable;
	private SectorTable sectorTable;
	private AssetTable assetTable;
	private CityTable cityTable;
	private ConnectionTypeTable connTypeTable;
	private ArticleTable articleTable;
	private ArticleGenericTable artGenericTable;
	private BrandTable brandTable;
	private OrderStatusTable orderStatusTable;
	private OrderTypeTable orderTypeTable;	

	
	// ------------------------------------------ Public Constructors
	
	public OrderDAO(DBAdapter db) {

		// createTables must run here, since every query method dereferences the mappers and would
		// throw NullPointerException if they were unset.
		super(db);
		
		// Cargar los mapeos de las tablas
		createTables();
		
	}
	
	public OrderDAO(SQLiteDatabase aDb) {

		// Same setup as the adapter constructor, for callers that already hold an SQLiteDatabase.
		super(aDb);
		
		// Cargar los mapeos de las tablas
		createTables();
		
	}
	
	
	// ------------------------------------------ Private Methods
	
	private void createTables() {

		// Cargar los mapeos de las tablas
		mainTable = new OrderTable();
		clientTable = new ClientTable();
		branchTable = new BranchTable();
		sectorTable = new SectorTable();
		cityTable = new CityTable();
		assetTable = new AssetTable();
		connTypeTable = new ConnectionTypeTable();
		articleTable = new ArticleTable();
		artGenericTable = new ArticleGenericTable();
		brandTable = new BrandTable();
		orderStatusTable = new OrderStatusTable();
		orderTypeTable = new OrderTypeTable();
				
	}
	

	// ------------------------------------------ Public Methods
	
	/**
	 * Obtener todas las órdenes.
	 * 
	 * @return Listado de objetos {@link Order}.
	 */
	public ArrayList<Order> findAll() {

		// Returns every order whatever its technician or status, newest date_entry first; an empty
		// table yields an empty list, not null.
		ArrayList<Order> orders = new ArrayList<Order>();

		String query = getFullSelectSQL();

		query += " ORDER BY " + mainTable.full("date_entry") + " DESC";
		Cursor cursor = getDB().rawQuery(query, null);

		if (cursor.moveToFirst()) {
			
			// These maps last for this call only: each distinct status_id or client_id is mapped
			// once and later rows reuse that object.
			HashMap<Integer, OrderStatus> statusMap = new HashMap<Integer, OrderStatus>();
			HashMap<Integer, Client> clientMap = new HashMap<Integer, Client>();
			do {

				Order oItem = mapCursorToObject(cursor, true, statusMap, clientMap);
				
				// Zero means no backup asset, the same 0 that updateStatus writes; otherwise one
				// extra AssetDAO query runs for this row.
				if (cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id"))) != 0) {
					AssetDAO assetDAO = new AssetDAO(adapter);
					oItem.setBackupAsset(assetDAO.getById(cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id")))));
				}
				
				orders.add(oItem);
				
			} while (cursor.moveToNext());
			
			// Clearing drops only the cache references; the shared Client and OrderStatus objects
			// stay attached to the returned orders.
			statusMap.clear();
			clientMap.clear();
		}
		
		cursor.close();
		
		return orders;

	}
	
	/**
	 * OFF_STATUSES takes precedence: when it is non-empty ON_STATUSES is ignored, and when both
	 * are empty only the technician filter applies. Both arrays and filterType must be non-null,
	 * since length and the switch dereference them.
	 */
	public ArrayList<Order> findByCriteria(int[] OFF_STATUSES, int[] ON_STATUSES, FilterByType filterType, int orderBy, int technicianId) {

		ArrayList<Order> orders = new ArrayList<Order>();
		SyncUploadDAO syncUploadDAO = new SyncUploadDAO(adapter);
		Order oItem = null;

		String query = getFullSelectSQL();

		if (OFF_STATUSES.length > 0) {
			// Arrays.toString turns {3, 5} into "[3, 5]", and swapping the brackets yields the SQL
			// list "(3, 5)".
			String excludeStatusIds = Arrays.toString(OFF_STATUSES);
			excludeStatusIds = excludeStatusIds.replace('[', '(');
			excludeStatusIds = excludeStatusIds.replace(']', ')');
			query += " WHERE " + mainTable.full("status_id") + " NOT IN " + excludeStatusIds + " AND " + mainTable.full("technician_id") + " = " + technicianId;
		}
		else if (ON_STATUSES.length > 0) {
			String includeStatusIds = Arrays.toString(ON_STATUSES);
			includeStatusIds = includeStatusIds.replace('[', '(');
			includeStatusIds = includeStatusIds.replace(']', ')');
			query += " WHERE " + mainTable.full("status_id") + " IN " + includeStatusIds + " AND " + mainTable.full("technician_id") + " = " + technicianId;
		}
		else {
			query += " WHERE " + mainTable.full("technician_id") + " = " + technicianId;
		}
		
		// Every branch above already ends in a WHERE clause, so the type condition can always
		// begin with AND.
		switch (filterType) {
		
		case OnlyPreventive:
			query += " AND " + mainTable.full("type_id") + " = " + String.valueOf(102);
			break;
			
		case AllButPreventive:
			query += " AND " + mainTable.full("type_id") + " <> " + String.valueOf(102);
			break;
			
		case All:
		default:
			// No agregamos una cláusula
		}
		
		query += " ORDER BY ";

		// 1 sorts by status, 2 by type, 3 by client name, 4 by branch name, 5 by sector
		// description, with newest order id breaking ties; 6 or any other value sorts by order id
		// alone.
		switch (orderBy) {
		case 1: //Order By status
			query += mainTable.full("status_id") + " DESC, " + mainTable.full("_id") + " DESC";
			break;
		case 2: //Order By order type
			query += mainTable.full("type_id") + " DESC, " + mainTable.full("_id") + " DESC";
			break;
		case 3: //Order By client
			query += clientTable.full("name") + " ASC, " + mainTable.full("_id") +" DESC"; 
			break;
		case 4: //Order By branch
			query += branchTable.full("name") + " ASC, " + mainTable.full("_id") +" DESC";
			break;
		case 5: //Order By sector
			// sector is a LEFT JOIN, so orders without one have a NULL description, which SQLite
			// sorts before text in ascending order.
			query += sectorTable.full("description") + " ASC, " + mainTable.full("_id") +" DESC";
			break;
		case 6:
		default:			
			query += mainTable.full("_id") + " DESC";
		}
		
		Cursor cursor = getDB().rawQuery(query, null);

		if (cursor.moveToFirst()) {
			
			HashMap<Integer, OrderStatus> statusMap = new HashMap<Integer, OrderStatus>();
			HashMap<Integer, Client> clientMap = new HashMap<Integer, Client>();
			
			do {

				oItem = mapCursorToObject(cursor, true, statusMap, clientMap);

				if (cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id"))) != 0) {
					AssetDAO assetDAO = new AssetDAO(adapter);
					oItem.setBackupAsset(assetDAO.getById(cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id")))));
				}
				
				// One SyncUploadDAO query per order fills this flag; among this class's readers
				// only this one sets it.
				oItem.setDataPendingToSync(
						syncUploadDAO.isDataPendingToSyncForOrder(oItem.getId()));				
				
				orders.add(oItem);
				
			} while (cursor.moveToNext());
			
			statusMap.clear();
			clientMap.clear();
		}
		
		cursor.close();
		
		return orders;

	}	
	
	/**
	 * True when any order has history or cost rows with no sync date or updated after their last
	 * sync. The WHERE reads as EXISTS(history condition) OR (cost condition). The LEFT JOIN can
	 * repeat an order once per cost row, so the count may exceed the order count, but only whether
	 * it is above zero matters.
	 */
	public Boolean areOrdersPendingToSync(){
		
		//Select For Count		
		String Sql = "SELECT COUNT(1) AS Count "
				+ " FROM work_order "
				+ " LEFT JOIN order_cost ON order_cost.order_id=work_order._id " 
				+ " WHERE EXISTS (SELECT 1 FROM order_history "
				+ " WHERE order_history.order_id = work_order._id "
				+ " AND (order_history.last_sync_date IS NULL OR order_history.last_sync_date = '' OR order_history.last_update_date > order_history.last_sync_date) ) " 
				+ " OR "
				+ " (order_cost.order_id IS NOT NULL "
				+ " AND (order_cost.last_sync_date IS NULL OR order_cost.last_sync_date = '' OR order_cost.last_update_date > order_cost.last_sync_date))";
		
		Cursor cur = getDB().rawQuery(Sql, null);

		int count = 0;
		if (cur.moveToFirst()) {
			
			// COUNT always yields one row, so moveToFirst succeeds even when nothing matches, and
			// count is then 0.
			count = cur.getInt(cur.getColumnIndex("Count"));
		}
		
		cur.close();		
		
		return count > 0;
		
	}
	
	/**
	 * Obtener un objeto de acuerdo a su <b>id</b>.
	 * 
	 * @param id Identificador del objeto a recuperar.
	 * @return Objeto recuperado o <b>null</b>.
	 */
	public Order getById(int id) {

		// Stays null when no row matches, which also happens when the order's client, branch,
		// asset or status row is missing, as those are inner joins.
		Order oItem = null;

		String query = getFullSelectSQL();
		query += " WHERE " + mainTable.full("_id") + " = ?";
		Cursor cursor = getDB().rawQuery(query, new String[] { String.valueOf(id) });

		if (cursor.moveToFirst()) {
			
			do {
				
				// No caching maps are passed, so client and status are built straight from this
				// row; with several rows the last one mapped would be returned.
				oItem = mapCursorToObject(cursor);
				
				if (cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id"))) != 0) {
					AssetDAO assetDAO = new AssetDAO(adapter);
					oItem.setBackupAsset(assetDAO.getById(cursor.getInt(cursor.getColumnIndex(mainTable.fullC("backup_asset_id")))));
				}
								
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return oItem;

	}
	
	/**
	 * Obtener un objetos de {@link Order} de acuerdo a su equipo {@link Asset}.
	 * 
	 * @param asset Equipo cuyas órdenes se recuperan.
	 * @param order Orden a excluir del listado.
	 * @return Listado de objetos {@link Order} relacionados con el {@link Asset}.
	 */
	public ArrayList<Order> findByAsset(Asset asset, Order order) {
		// Both arguments must be non-null; only their ids are used.
		return findByAsset(asset.getId(), order.getId());
	}
	
	/**
	 * Obtener un objetos de {@link Order} de acuerdo a su equipo {@link Asset}.
	 * 
	 * @param assetId Identificador del equipo.
	 * @param orderExclude Identificador de la orden a excluir.
	 * @return Listado de objetos {@link Order} relacionados.
	 */
	public ArrayList<Order> findByAsset(int assetId, int orderExclude) {

		// Other orders for the same asset, newest entry first, without orderExclude; an id that
		// matches no order excludes nothing. Unlike findAll, backup assets are not loaded here.
		ArrayList<Order> orders = new ArrayList<Order>();

		String query = getFullSelectSQL();
		query += " WHERE " + assetTable.full("_id") + " = ? " 
				+ "AND " + mainTable.full("_id") + " != ? "
				+ "ORDER BY " + mainTable.full("date_entry") + " DESC";
		
		Cursor cursor = getDB().rawQuery(query, new String[] {
				String.valueOf(assetId), String.valueOf(orderExclude)
		});

		if (cursor.moveToFirst()) {

			HashMap<Integer, OrderStatus> statusMap = new HashMap<Integer, OrderStatus>();
			HashMap<Integer, Client> clientMap = new HashMap<Integer, Client>();
			do {
				orders.add(mapCursorToObject(cursor, true, statusMap, clientMap));
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return orders;
	}
	

	/**
	 * Arma el query con todos los campos posibles y la relaciones con las entidades 
	 * relacionadas.
	 */
	public String getFullSelectSQL() {

		// client, branch, asset and order_status are INNER JOINs, so an order lacking any of them
		// appears in no reader; the rest are LEFT JOINs whose columns come back NULL when absent.
		// city hangs off branch, connection_type and article off asset, and article_generic and
		// brand off article. Callers append WHERE and ORDER BY after the last join.
		return "SELECT " 
				+ mainTable.getSelectCols() 
				+ ", " + clientTable.getSelectCols() 
				+ ", " + branchTable.getSelectCols() 
				+ ", " + sectorTable.getSelectCols()				
				+ ", " + cityTable.getSelectCols() 
				+ ", " + assetTable.getSelectCols() 
				+ ", " + connTypeTable.getSelectCols()				
				+ ", " + articleTable.getSelectCols()
				+ ", " + artGenericTable.getSelectCols()
				+ ", " + brandTable.getSelectCols()
				+ ", " + orderStatusTable.getSelectCols()
				+ ", " + orderTypeTable.getSelectCols()
				+ " FROM " 
				+ "work_order" 
				
				+ " INNER JOIN "
				+ "client" 
				+ " ON " 
				+ clientTable.full("_id") + "=" + mainTable.full("client_id") 
				
				+ " INNER JOIN " 
				+ "branch" 
				+ " ON " 
				+ branchTable.full("_id") + "=" + mainTable.full("branch_id") 
				
				+ " LEFT JOIN "
				+ "sector" 
				+ " ON " 
				+ sectorTable.full("_id") + "=" + mainTable.full("sector_id")				
				
				+ " LEFT JOIN " 
				+ "city" 
				+ " ON " 
				+ cityTable.full("_id") + "=" + branchTable.full("city_id") 
				
				+ " INNER JOIN " 
				+ "asset" 
				+ " ON " 
				+ assetTable.full("_id") + "=" + mainTable.full("asset_id") 
				
				+ " LEFT JOIN " 
				+ "connection_type" 
				+ " ON " 
				+ connTypeTable.full("_id") + "=" + assetTable.full("connection_type_id")
				
				+ " LEFT JOIN "
				+ "article" 
				+ " ON " 
				+ articleTable.full("_id") + "=" + assetTable.full("article_id")
				
				+ " LEFT JOIN "
				+ "article_generic" 
				+ " ON " 
				+ artGenericTable.full("_id") + "=" + articleTable.full("article_generic_id")
				
				+ " LEFT JOIN "
				+ "brand" 
				+ " ON " 
				+ brandTable.full("_id") + "=" + articleTable.full("brand_id")
				
				+ " INNER JOIN "
				+ "order_status" 
				+ " ON " 
				+ orderStatusTable.full("_id") + "=" + mainTable.full("status_id")
				
				+ " LEFT JOIN "
				+ "order_type" 
				+ " ON " 
				+ orderTypeTable.full("_id") + "=" + mainTable.full("type_id");
	}
	
	public void updateLastUpdateDate(Order order) {
		updateLastUpdateDate(order.getId());
	}
	
	public void updateLastUpdateDate(int id) {

		ContentValues cValues = new ContentValues();
		// Stamps the current time; updateStatus instead stores the date already held by the order.
		// No other column changes.
		cValues.put("last_update_date", convertDateToSQLFormat(new Date()));
		getDB().update("work_order", cValues, "_id =?", new String[] { String.valueOf(id) });
	}	
	
	/**
	 * Actualizar status una orden de trabajo en la base de datos.
	 * 
	 * @param order Objeto {@link Order} a actualizar.
	 */
	public void updateStatus(Order order) {

		ContentValues cValues = new ContentValues();
		
		// getStatus must be non-null; status, last update date, backup asset and serial are all
		// rewritten on every call.
		cValues.put("status_id", order.getStatus().getId());
		cValues.put("last_update_date", convertDateToSQLFormat(order.getLastUpdateDate()));

		// A missing backup asset is stored as 0, the value the readers treat as none.
		cValues.put("backup_asset_id", (order.getBackupAsset() != null ? order.getBackupAsset().getId() : 0));
		cValues.put("backup_serial_number", order.getBackupSerialNumber());

		String[] whereArgs = { String.valueOf(order.getId()) };
		getDB().update("work_order", cValues, "_id=?", whereArgs);
	}

	/**
	 * Actualizar status leida/no leida una orden de trabajo en la base de datos.
	 * 
	 * @param order Objeto {@link Order} a actualizar.
	 */
	public void setRead(Order order) {
		
		String idStr = String.valueOf(order.getId());

		ContentValues cValues = new ContentValues();
		String[] whereArgs = { idStr };	
		
		// read is stored as 1 or 0, and the mapper turns any non-zero value back into true.
		cValues.put("read", (order.isRead()==true ? 1 : 0 ));

		getDB().update("work_order", cValues, "_id=?", whereArgs);		
	}
	
	// ------------------------------------------ Static Methods

	public static Order mapCursorToObject(Cursor cursor) {

		// Related entities on, no caches.
		return mapCursorToObject(cursor, true);
	}

	public static Order mapCursorToObject(Cursor cursor, boolean useRelatedEntities) {

		// Null maps make the full mapper build a new Client and OrderStatus for every row.
		return mapCursorToObject(cursor, useRelatedEntities, null, null);
	}
	
	/**
	 * Mapear un cursor a un objeto {@link Order}.
	 * 
	 * @param cursor Cursor del cual se obtendran los datos.
	 * @param useRelatedEntities Indica si se cargaran las entidades relacionadas.
	 * @return Objeto mapeado con los valores.
	 */
	public static Order mapCursorToObject(Cursor cursor, boolean useRelatedEntities, Map<Integer, OrderStatus> statusMap, Map<Integer, Client> clientMap) {

		// Being static, the mapper cannot use mainTable and builds its own OrderTable. Columns are
		// found by their fullC names, so the cursor needs getFullSelectSQL's column list when
		// useRelatedEntities is true.
		Order oItem = new Order();
		OrderTable oTable = new OrderTable();
		
		oItem.setId(cursor.getInt(cursor.getColumnIndex(oTable.fullC("_id"))));
		oItem.setCheckNumber(cursor.getInt(cursor.getColumnIndex(oTable.fullC("check_number"))));

		String dateEntry = cursor.getString(cursor.getColumnIndex(oTable.fullC("date_entry")));
		// A date that fails to parse is logged and left null instead of aborting the row; due and
		// last sync dates work the same way.
		try {
			oItem.setDateEntry(DataUtils.parseDateFromSQLFormat(dateEntry));
		}
		catch (ParseException e) {
			Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
			oItem.setDateEntry(null);
		}
		
		String dueDate = cursor.getString(cursor.getColumnIndex(oTable.fullC("due_date")));
		try {
			oItem.setDueDate(DataUtils.parseDateFromSQLFormat(dueDate));
		}
		catch (ParseException e) {
			Log.d(LOG_TAG, "Parse DueDate error. \n" + e.getMessage());
			oItem.setDueDate(null);
		}
		
		String lastSyncDate = cursor.getString(cursor.getColumnIndex(oTable.fullC("last_sync_date")));
		try {
			oItem.setLastSyncDate(DataUtils.parseDateFromSQLFormat(lastSyncDate));
		}
		catch (ParseException e) {
			Log.d(LOG_TAG, "Parse LastSyncDate error. \n" + e.getMessage());
			oItem.setLastSyncDate(null);
		}
		
		oItem.setRequester(cursor.getString(cursor.getColumnIndex(oTable.fullC("requester"))));
		oItem.setVisitTo(cursor.getString(cursor.getColumnIndex(oTable.fullC("visit_to"))));
		oItem.setBackupSerialNumber(cursor.getString(cursor.getColumnIndex(oTable.fullC("backup_serial_number"))));
		oItem.setTechnicianId(cursor.getInt(cursor.getColumnIndex(oTable.fullC("technician_id"))));
		oItem.setEmail(cursor.getString(cursor.getColumnIndex(oTable.fullC("email"))));
		oItem.setRead((cursor.getInt(cursor.getColumnIndex(oTable.fullC("read"))) != 0));
		
		try {
			// Audit field parse failures are only logged, and the order is still returned.
			DataUtils.mapAuditFields(oTable, oItem, cursor);
		}
		catch (ParseException ex) {
			Log.e(LOG_TAG, "Could not parse audit/sync fields", ex);
		}		
		
		// The raw status_id is set even when related entities are skipped, so the status is known
		// without the joined row.
		oItem.setStatusId(cursor.getInt(cursor.getColumnIndex(oTable.fullC("status_id"))));
		
		// Cargar entidades relacionadas
		if (useRelatedEntities) {
			
			// Branch and asset come from inner joins, so a full-select row always has them and no
			// null check is made.
			oItem.setBranch(BranchDAO.mapCursorToObject(cursor));
			oItem.setAsset(AssetDAO.mapCursorToObject(cursor));
			
			SectorTable sectorTable = new SectorTable();
			// Sector and type are LEFT JOINs; a NULL _id means no related row, and the field stays
			// unset.
			if (!cursor.isNull(cursor.getColumnIndex(sectorTable.fullC("_id")))) {
				oItem.setSector(SectorDAO.mapCursorToObject(cursor));
			}
			
			OrderTypeTable orderTypeTable = new OrderTypeTable();
			if (!cursor.isNull(cursor.getColumnIndex(orderTypeTable.fullC("_id")))) {
				oItem.setType(OrderTypeDAO.mapCursorToObject(cursor));
			}
			
			if (clientMap != null) {
				
				Client client = null;
				
				// The lookup key is the order's client_id while the stored key is the mapped
				// client's id; the join condition client._id = client_id ties them for full-select
				// rows.
				Integer clientId = cursor.getInt(cursor.getColumnIndex(oTable.fullC("client_id")));				
								
				if (clientMap.containsKey(clientId)) {
					client = clientMap.get(clientId);
				}
				else {
					client = ClientDAO.mapCursorToObject(cursor);						
					clientMap.put(client.getId(), client);						
				}			
				
				oItem.setClient(client);
				
			}
			else {
				oItem.setClient(ClientDAO.mapCursorToObject(cursor));			
			}
			
			if (statusMap != null) {
				
				OrderStatus status = null;
				
				// Same caching as for clients: ten rows with status_id 3 map one OrderStatus and
				// share it.
				Integer statusId = cursor.getInt(cursor.getColumnIndex(oTable.fullC("status_id")));				
								
				if (statusMap.containsKey(statusId)) {
					status = statusMap.get(statusId);
				}
				else {
					status = OrderStatusDAO.mapCursorToObject(cursor);						
					statusMap.put(status.getId(), status);						
				}			
				
				oItem.setStatus(status);
				
			}
			else {
				oItem.setStatus(OrderStatusDAO.mapCursorToObject(cursor));			
			}			
			
		}
		
		return oItem;

	}
	
}
