/*
 * Loads service cost rates from the service_cost table, choosing the row with the greatest
 * validity_date. Both finders select mainTable's columns, sort descending by validity_date, keep
 * one row and decode it with mapCursorToObject. Each returns null when no row matches.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.ServiceCostTable;
import ar.com.mineren.mobile.model.ServiceCost;

import java.text.ParseException;

public class ServiceCostDAO extends DAOBase<ServiceCostTable> {
	private static final String LOG_TAG = "ServiceCostDAO";

	public ServiceCostDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new ServiceCostTable();
	}

	/**
	 * Retorna el servicio que este activo ahora.
	 * 
	 * @return Servicio activo o null si no hay activos
	 */
	public ServiceCost findActive() {
		// There is no WHERE clause, so the newest row across the whole table wins whatever its
		// service_cost_id; of two rows, the one with the later validity_date is returned.
		ServiceCost result = null;
		String sqlQuery = "SELECT " + mainTable.getSelectCols()
				+ " FROM service_cost ORDER BY validity_date DESC "
				+ " LIMIT 1 ";
		Cursor c = getDB().rawQuery(sqlQuery, null);
		if (c.moveToFirst()) {
			result = mapCursorToObject(c);
		}
		c.close();
		return result;
	}

	/**
	 * Works like findActive but is limited to rows whose service_cost_id equals the argument; an
	 * id with no rows gives null.
	 */
	public ServiceCost findActiveByServiceCost(int service_cost_id) {
		ServiceCost result = null;
		String sqlQuery = "SELECT " + mainTable.getSelectCols() + " FROM service_cost WHERE " + mainTable.full("service_cost_id") + " = ? ORDER BY "+ mainTable.full("validity_date") +" DESC  LIMIT 1 ";
		Cursor c = getDB().rawQuery(sqlQuery, new String[]{ String.valueOf(service_cost_id)});
		if (c.moveToFirst()) {
			result = mapCursorToObject(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Reads every rate column with getDouble and service_cost_id with getInt, so each of these
	 * named columns must be in the cursor.
	 */
	protected static ServiceCost mapCursorToObject(Cursor c) {
		ServiceCost item = new ServiceCost();
		ServiceCostTable t = new ServiceCostTable();
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setCorrective(c.getDouble(c.getColumnIndex(t.fullC("corrective"))));
		item.setPreventive(c.getDouble(c.getColumnIndex(t.fullC("preventive"))));
		item.setInstallation(c.getDouble(c.getColumnIndex(t.fullC("installation"))));
		item.setContractInclusion(c.getDouble(c.getColumnIndex(t.fullC("contract_inclusion"))));
		item.setAnalysis(c.getDouble(c.getColumnIndex(t.fullC("analysis"))));
		item.setBudget(c.getDouble(c.getColumnIndex(t.fullC("budget"))));
		item.setPreCorrective(c.getDouble(c.getColumnIndex(t.fullC("pre_corrective"))));
		item.setGuard(c.getDouble(c.getColumnIndex(t.fullC("guard"))));
		item.setRepair(c.getDouble(c.getColumnIndex(t.fullC("repair"))));
		item.setSystems(c.getDouble(c.getColumnIndex(t.fullC("systems"))));
		item.setDistance(c.getDouble(c.getColumnIndex(t.fullC("distance"))));
		item.setServiceCostId(c.getInt(c.getColumnIndex(t.fullC("service_cost_id"))));
		
		String validityDate_s = c.getString(c.getColumnIndex(t.fullC("validity_date")));
		
		// A validity date that fails to parse is logged at debug level and set to null instead of
		// aborting the mapping, so callers must handle a ServiceCost with no date.
		try {
			item.setValidityDate(DataUtils.parseDateFromSQLFormat(validityDate_s));
		} catch (ParseException e) {
			Log.d(LOG_TAG, "Parse ApprovalDate error. \n" + e.getMessage());
			item.setValidityDate(null);
		}

		return item;
	}

}
