/*
 * Maps the current cursor row to a CounterClass holding its id and name. Only the static mapper is
 * provided, and it needs no DAO instance.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.CounterClassTable;
import ar.com.mineren.mobile.model.CounterClass;

public class CounterClassDAO extends DAOBase<CounterClassTable> {

	public CounterClassDAO(DBAdapter adapter) {
        super(adapter);
    }

	/**
	 * Looks up columns by the names CounterClassTable.fullC gives and leaves the cursor position
	 * unchanged.
	 */
	public static CounterClass mapCursorToObject(Cursor cursor){
		CounterClass cc = new CounterClass();
        CounterClassTable counterClassTable = new CounterClassTable();
        
		cc.setId( cursor.getInt( cursor.getColumnIndex(counterClassTable.fullC("_id")) ) );
		cc.setName( cursor.getString( cursor.getColumnIndex(counterClassTable.fullC("name")) ) );
		
		return cc;
	}
	
}
