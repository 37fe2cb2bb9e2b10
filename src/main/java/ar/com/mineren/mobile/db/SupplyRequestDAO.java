/*
 * Stores and loads supply requests together with their cause, client, branch and generic article.
 * findAll builds one query joining those tables and decodes each row through mapCursorToObject,
 * which hands the joined columns to the other DAOs' static mappers. getById reuses findAll, and
 * save inserts a row and writes the new id back onto the request.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.CityTable;
import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.db.tables.RequestCauseTable;
import ar.com.mineren.mobile.db.tables.SupplyRequestTable;
import ar.com.mineren.mobile.model.SupplyRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SupplyRequestDAO extends DAOBase<SupplyRequestTable> {
	private static final String LOG_TAG = "SupplyRequestDAO";

	/**
	 * These helpers are used only to name columns and join keys in findAll's query.
	 */
	private RequestCauseTable requestCauseTable;
	private ClientTable clientTable;
	private BranchTable branchTable;
	private ArticleGenericTable articleGenericTable;
	private CityTable cityTable;

	public SupplyRequestDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new SupplyRequestTable();
		requestCauseTable = new RequestCauseTable();
		clientTable = new ClientTable();
		branchTable = new BranchTable();
		articleGenericTable = new ArticleGenericTable();
		cityTable = new CityTable();
	}

	/**
	 * Obtiene todos los pedidos de insumos de la base de datos propia del
	 * dispositivo.
	 * 
	 * @return todos los pedidos de insumos en la base de datos.
	 * 
	 * @see SupplyRequest
	 */
	public ArrayList<SupplyRequest> findAll() {
		ArrayList<SupplyRequest> items = new ArrayList<SupplyRequest>();

		// request_cause is an INNER JOIN, so a request whose cause_id has no matching row is never
		// returned. Client, branch, city and article_generic are LEFT JOINs and come back as nulls
		// when absent. City is joined through branch.city_id, not through the request.
		String sqlQuery = "SELECT "
				+ mainTable.getSelectCols() + ", "
				+ requestCauseTable.getSelectCols() + ", "
				+ clientTable.getSelectCols() + ", "
				+ branchTable.getSelectCols() + ", "
				+ cityTable.getSelectCols() + ", "
				+ articleGenericTable.getSelectCols()
				+ " FROM supply_request"
				+ " INNER JOIN request_cause" 
					+ " ON " + requestCauseTable.full(BaseColumns._ID) + "=" + mainTable.full("cause_id")
				+ " LEFT JOIN client" 
					+ " ON " + clientTable.full(BaseColumns._ID) + "=" + mainTable.full("client_id")
				+ " LEFT JOIN branch" 
					+ " ON " + branchTable.full(BaseColumns._ID) + "=" + mainTable.full("branch_id")
				+ " LEFT JOIN city" 
					+ " ON " + cityTable.full(BaseColumns._ID) + "=" + branchTable.full("city_id")		
				+ " LEFT JOIN article_generic" 
					+ " ON " + articleGenericTable.full(BaseColumns._ID) + "=" + mainTable.full("article_generic_id");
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
	 * Loads every request and scans the whole list, so the cost grows with the table. The last
	 * match wins, and a blank SupplyRequest is returned when nothing matches.
	 */
	public SupplyRequest getById(int id) {
		SupplyRequest result = new SupplyRequest();
		// findAll's query holds the columns and joins that mapCursorToObject reads.
		for (SupplyRequest item : findAll()) {
			if (item.getId() == id) {
				result = item;
			}
		}
		return result;
	}

	/**
	 * The caller chooses the last-update stamp, which is set on the request before being written.
	 * getCause() must be non-null, while a missing client, branch or generic article is stored as
	 * SQL NULL.
	 */
	public void save(SupplyRequest request, Date lastUpdateDate) {
		ContentValues values = new ContentValues();

		// guardo la fecha recibida como fecha de ultima actualizacion
		request.setLastUpdateDate(lastUpdateDate);

		values.put("serial_number", request.getSerialNumber());
		values.put("cause_id",
				request.getCause().getId());
		values.put("comments", request.getComments());
		values.put("decoded_number", request.getNroIdentificacion());

		values.put("client_id",
				request.getClient() != null ? request.getClient().getId()
						: null);
		values.put("branch_id",
				request.getBranch() != null ? request.getBranch().getId()
						: null);
		values.put(
				"article_generic_id",
				request.getArticleGeneric() != null ? request
						.getArticleGeneric().getId() : null);

		values.put("request_date",
				convertDateToSQLFormat(request.getRequestDate()));
		values.put("last_update_date",
				convertDateToSQLFormat(request.getLastUpdateDate()));
		values.put("last_sync_date",
				convertDateToSQLFormat(request.getLastSyncDate()));

		long insertId = getDB().insert("supply_request", null,
				values);
		// The row id is narrowed to int and written back, so the in-memory request refers to its
		// new row.
		request.setId((int) insertId);
	}

	/**
	 * Relies on the columns of findAll's query. The cause is always mapped because of the inner
	 * join, while client, branch and generic article are mapped only when their _id column is not
	 * null.
	 */
	public static SupplyRequest mapCursorToObject(Cursor c) {
		SupplyRequest item = new SupplyRequest();
		SupplyRequestTable t = new SupplyRequestTable();
		ClientTable clientTable = new ClientTable();
		BranchTable branchTable = new BranchTable();
		ArticleGenericTable articleGenericTable = new ArticleGenericTable();
		
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setSerialNumber(c.getString(c.getColumnIndex(t
				.fullC("serial_number"))));
		// The decoded_number column feeds setNroIdentificacion, matching what save writes from
		// getNroIdentificacion.
		item.setNroIdentificacion(c.getString(c.getColumnIndex(t
				.fullC("decoded_number"))));
		item.setComments(c.getString(c.getColumnIndex(t
				.fullC("comments"))));

		String requestDate = c.getString(c.getColumnIndex(t
				.fullC("request_date")));
		String lastUpdateDate = c.getString(c.getColumnIndex(t
				.fullC("last_update_date")));
		String lastSyncDate = c.getString(c.getColumnIndex(t
				.fullC("last_sync_date")));

		// Each of the three dates is parsed in its own try block, so one bad value nulls only that
		// date and leaves the others set.
		try {
			item.setRequestDate(DataUtils.parseDateFromSQLFormat(requestDate));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			item.setRequestDate(null);
		}
		try {
			item.setLastUpdateDate(DataUtils.parseDateFromSQLFormat(lastUpdateDate));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			item.setLastUpdateDate(null);
		}
		try {
			item.setLastSyncDate(DataUtils.parseDateFromSQLFormat(lastSyncDate));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse Date error. \n" + e.getMessage());
			item.setLastSyncDate(null);
		}

		item.setCause(RequestCauseDAO.mapCursorToObject(c));
		
		if (!c.isNull(c.getColumnIndex(clientTable.fullC(BaseColumns._ID)))) {
			item.setClient(ClientDAO.mapCursorToObject(c));
		}
		if (!c.isNull(c.getColumnIndex(branchTable.fullC(BaseColumns._ID)))) {
			item.setBranch(BranchDAO.mapCursorToObject(c));
		}
		if (!c.isNull(c.getColumnIndex(articleGenericTable.fullC(BaseColumns._ID)))) {
			item.setArticleGeneric(ArticleGenericDAO.mapCursorToObject(c));
		}
		
		return item;
	}
}
