/*
 * Reads city rows, with id and name, into City objects, either all of them or one by id. BranchDAO
 * reuses the static mapper on its joined branch rows.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.CityTable;
import ar.com.mineren.mobile.model.City;

import java.util.ArrayList;

public class CityDAO extends DAOBase<CityTable> {

	public CityDAO(DBAdapter adapter){
		super(adapter);
		this.mainTable = new CityTable();
	}
	
	public ArrayList<City> findAll(){
		ArrayList<City> cities = new ArrayList<City>();
		String selectSQL = "SELECT "+mainTable.getSelectCols()+" FROM city";
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				cities.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
		cursor.close();
		return cities;
	}
	
	/**
	 * An id with no match returns a new empty City rather than null, and the last matching row
	 * wins.
	 */
	public City getById(int id){
		City city = new City();
		String selectSQL = "SELECT " + mainTable.getSelectCols() + " FROM city WHERE _id = ?";
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { String.valueOf(id) });
		if(cursor.moveToFirst()){
			do{
				city = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return city;
	}
	
	/**
	 * Reads the current row by the column names CityTable.fullC gives and leaves the cursor
	 * position unchanged.
	 */
	protected static City mapCursorToObject(Cursor cursor){
		City city = new City();
		CityTable cityTable = new CityTable();
		
		city.setId(cursor.getInt(cursor.getColumnIndex(cityTable.fullC("_id"))));
		city.setName(cursor.getString(cursor.getColumnIndex(cityTable.fullC("name"))));
		return city;
	}
}
