/*
 * Reads sector rows into Sector objects, optionally with their branch. The queries select
 * mainTable's columns. mapCursorToObject reads the id and description, then delegates to
 * BranchDAO.mapCursorToObject when the cursor's branch id column is not null.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.model.Sector;

import java.util.ArrayList;

public class SectorDAO extends DAOBase<SectorTable> {


	public SectorDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new SectorTable();
	}
	
	public ArrayList<Sector> findAll() {
		ArrayList<Sector> items = new ArrayList<Sector>();
		String sqlQuery = "SELECT "
				+ mainTable.getSelectCols() + " FROM sector";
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
	 * A missing row leaves the freshly built Sector as the result, so callers must check its
	 * fields rather than test for null.
	 */
	public Sector getById(int id) {
		Sector item = new Sector();
		String sql = "SELECT " + mainTable.getSelectCols() + " FROM sector WHERE _id = ?";
		Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			do {
				item = mapCursorToObject(c);
			} while (c.moveToNext());
		}
		c.close();
		return item;
	}


	protected static Sector mapCursorToObject(Cursor c) {
		Sector item = new Sector();
		SectorTable t = new SectorTable();
		BranchTable bt = new BranchTable();
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setDescription(c.getString(c.getColumnIndex(t.fullC("description"))));
		
		// The branch id column must be present in the cursor; a null there, as an outer join gives
		// for a sector without a branch, leaves the branch unset.
		if(!c.isNull(c.getColumnIndex(bt.fullC(BaseColumns._ID)))) {
			item.setBranch(BranchDAO.mapCursorToObject(c));
		}
		
		return item;
	}
	
	
}
