/*
 * Reads connection_type rows, with id and description, into ConnectionType objects, either all of
 * them or one by id. AssetDAO.getById joins this table and uses the static mapper on its rows.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.ConnectionTypeTable;
import ar.com.mineren.mobile.model.ConnectionType;

import java.util.ArrayList;

public class ConnectionTypeDAO extends DAOBase<ConnectionTypeTable>{

	public ConnectionTypeDAO(DBAdapter adapter) {
        super(adapter);
        this.mainTable = new ConnectionTypeTable();
	}
	
	public ArrayList<ConnectionType> findAll(){
		ArrayList<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
		String selectSQL = "SELECT " + mainTable.getSelectCols() + " FROM connection_type";
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				connectionTypes.add(mapCursorToObject(cursor));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return connectionTypes;
	}
	
	/**
	 * The int id is appended directly to the SQL as a numeric literal, so no bind arguments are
	 * passed. An unknown id returns a new empty ConnectionType, and the last matching row wins.
	 */
	public ConnectionType getById(int id){
		ConnectionType connectionType = new ConnectionType();
		String selectSQL = "SELECT " + mainTable.getSelectCols() + " FROM connection_type WHERE _id = " + id;
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				connectionType = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return connectionType;
	}
	
	/**
	 * Reads only the current row. The description column is stored through setDescripcion.
	 */
	protected static ConnectionType mapCursorToObject(Cursor cursor){
		ConnectionType connectionType = new ConnectionType();
		ConnectionTypeTable connectionTypeTable = new ConnectionTypeTable();
		connectionType.setId(cursor.getInt(cursor.getColumnIndex(connectionTypeTable.fullC("_id"))));
		connectionType.setDescripcion(cursor.getString(cursor.getColumnIndex(connectionTypeTable.fullC("description"))));
		return connectionType;
	}
}
