/*
 * Stores and loads spare part requests tied to work orders in the spare_request table. Every read
 * goes through getFullSelectSQL, which joins the order, article and generic article columns so
 * mapCursorToObject can build the request with its Order and optional spare. save inserts a row
 * and writes the new id back onto the request, update rewrites a row by id, and the delete methods
 * remove rows by id or by order.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.db.tables.SpareRequestTable;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.SpareRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SpareRequestDAO extends DAOBase<SpareRequestTable> {
	private static final String LOG_TAG = "SpareRequestDAO";

	/**
	 * These table helpers only contribute column lists and join keys to getFullSelectSQL.
	 */
	private OrderTable orderTable;
	private ArticleTable articleTable;
	private ArticleGenericTable articleGenericTable;

	public SpareRequestDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new SpareRequestTable();
		orderTable = new OrderTable();
		articleTable = new ArticleTable();
		articleGenericTable = new ArticleGenericTable();
	}

	public ArrayList<SpareRequest> findAll() {
		ArrayList<SpareRequest> items = new ArrayList<SpareRequest>();

		String sqlQuery = getFullSelectSQL();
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
	 * Lista los pedidos de repuestos filtrados por la OT
	 * 
	 * @param order
	 *            La orden de trabajo
	 * 
	 * @return un ArrayList<SpareRequest> con los pedidos de la OT recibida. Si
	 *         no encuentra resultados devuelve un ArrayList vacio.
	 * 
	 * @see Order
	 * @see SpareRequest
	 */
	public ArrayList<SpareRequest> findByOrder(Order order) {
		ArrayList<SpareRequest> items = new ArrayList<SpareRequest>();

		String sqlQuery = getFullSelectSQL() 
				+ " " 
				+ "WHERE " + mainTable.fullC("order_id")+ " = ?";
		// order must be non-null, because its id is read to bind the query parameter.
		Cursor c = getDB().rawQuery(sqlQuery,
				new String[] { String.valueOf(order.getId()) });

		if (c.moveToFirst()) {
			do {
				items.add(mapCursorToObject(c));
			} while (c.moveToNext());
		}

		c.close();
		return items;
	}

	/**
	 * Returns a blank SpareRequest, not null, when no row has this id.
	 */
	public SpareRequest getById(int id) {
		SpareRequest result = new SpareRequest();
		String sql = getFullSelectSQL() + " WHERE " + mainTable.full(BaseColumns._ID)
				+ " = ?";
		Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			do {
				result = mapCursorToObject(c);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * spare_request.article_generic_id is matched against article._id, and article_generic is
	 * reached through article.article_generic_id. Both joins are LEFT, so a request with no spare
	 * still appears, with null article columns. work_order is an INNER JOIN, so a request whose
	 * order_id has no work_order row is left out of every read.
	 */
	private String getFullSelectSQL() {
		return "SELECT " + mainTable.getSelectCols() + ", "
				+ orderTable.getSelectCols() + ", "
				+ articleTable.getSelectCols() + ", " 
				+ articleGenericTable.getSelectCols() + " "
				+ "FROM spare_request "
				+ "LEFT JOIN article ON " + articleTable.full(BaseColumns._ID) + "=" + mainTable.full("article_generic_id")
				+ " LEFT JOIN article_generic ON " + articleGenericTable.full(BaseColumns._ID) + "=" + articleTable.full("article_generic_id")
				+ " INNER JOIN work_order ON " + orderTable.full(BaseColumns._ID) + "=" + mainTable.full("order_id");
	}
	
	/**
	 * Elimina de la base de datos todos los pedidos de repuestos asociados a
	 * una orden de trabajo en particular.
	 * 
	 * @param order
	 *            La orden de trabajo
	 */
	public void deleteFromOrder(Order order) {
		String[] args = { String.valueOf(order.getId()) };
		getDB().delete("spare_request",
				"order_id = ?", args);
	}

	/**
	 * Inserts a new row. The request's lastUpdateDate is overwritten with the current time before
	 * the values are built, so the object and the row carry the same stamp.
	 */
	public void save(SpareRequest request) {
		ContentValues values = new ContentValues();

		// actualizo la fecha de ultima actualizacion
		request.setLastUpdateDate(new Date());

		values.put("order_id", request.getOrder().getId());
		// With no spare the column is omitted, so the row gets that column's default.
		if (request.getSpare() != null) {
			values.put("article_generic_id", request.getSpare().getId());
		}
		values.put("serial_number", request.getSerialNumber());
		values.put("quantity", request.getQuantity());
		values.put("request_date", convertDateToSQLFormat(request.getRequestDate()));
		values.put("last_update_date", convertDateToSQLFormat(request.getLastUpdateDate()));
		values.put("last_sync_date", convertDateToSQLFormat(request.getLastSyncDate()));

		long insertId = getDB().insert("spare_request", null, values);
		// The row id returned by insert is narrowed to int and stored on the request; update and
		// delete find the row by this id.
		request.setId((int) insertId);
	}
	
	/**
	 * Rewrites the columns of the row whose _id equals request.getId(). Unlike save, a missing
	 * spare is written as SQL NULL, which clears any earlier spare.
	 */
	public void update(SpareRequest request) {
		ContentValues values = new ContentValues();

		values.put("order_id", request.getOrder().getId());
		
		if(request.getSpare() != null) {
			values.put("article_generic_id", request.getSpare().getId());
		} else {
			values.putNull("article_generic_id");
		}
		
		values.put("serial_number", request.getSerialNumber());
		values.put("quantity", request.getQuantity());
		values.put("request_date", convertDateToSQLFormat(request.getRequestDate()));
		
		//Por si la fecha esta vacia le pongo la ahora
		Date now = new Date();
		// A null lastUpdateDate is stored as the current time, but the request object itself is
		// left unchanged.
		values.put("last_update_date", convertDateToSQLFormat(request.getLastUpdateDate() != null ? request.getLastUpdateDate() : now));
		values.put("last_sync_date", convertDateToSQLFormat(request.getLastSyncDate()));

		getDB().update("spare_request", values, BaseColumns._ID + "=?",
                new String[]{String.valueOf(request.getId())});
	}
	
	public void delete(SpareRequest request) {
		getDB().delete("spare_request",
				BaseColumns._ID + "=?",
				new String[] { String.valueOf(request.getId()) });
		
	}


	/**
	 * Expects a cursor built from getFullSelectSQL. The order columns are always mapped, while the
	 * spare is mapped only when article._id is not null, which the LEFT JOIN leaves null for
	 * requests with no spare.
	 */
	public static SpareRequest mapCursorToObject(Cursor c) {
		SpareRequest item = new SpareRequest();
		SpareRequestTable t = new SpareRequestTable();
		ArticleTable at = new ArticleTable();
		
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setQuantity(c.getInt(c.getColumnIndex(t.fullC("quantity"))));
		item.setSerialNumber(c.getString(c.getColumnIndex(t.fullC("serial_number"))));

		String requestDate_s = c.getString(c.getColumnIndex(t
				.fullC("request_date")));
		// An unparsable request date is logged and stored as null, so the rest of the row still
		// maps.
		try {
			item.setRequestDate(DataUtils.parseDateFromSQLFormat(requestDate_s));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			item.setRequestDate(null);
		}

		// datos de la order
		item.setOrder(OrderDAO.mapCursorToObject(c, false));

		// los campos de spare son opcionales
		if (!c.isNull(c.getColumnIndex(at.fullC(BaseColumns._ID)))) {
			item.setSpare(ArticleDAO.mapCursorToObject(c, false));
		}

		// A parse failure in the audit or sync fields is logged and does not stop the item from
		// being returned.
		try {
			DataUtils.mapAuditFields(t, item, c);
			DataUtils.mapSyncFields(t, item, c);

		} catch (ParseException e) {
			Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
		}

		return item;
	}



}
