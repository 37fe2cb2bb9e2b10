/*
 * Reads brand rows, with id and name, into Brand objects, either all of them or one by id. The
 * static mapper locates columns by the names BrandTable.fullC gives.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.BrandTable;
import ar.com.mineren.mobile.model.Brand;

import java.util.ArrayList;

public class BrandDAO extends DAOBase<BrandTable>{
	
	public BrandDAO(DBAdapter adapter) {
        super(adapter);
        this.mainTable = new BrandTable();
    }
	
	public ArrayList<Brand> findAll(){
		ArrayList<Brand> brands = new ArrayList<Brand>();
		String selectSQL = "SELECT "+ mainTable.getSelectCols() +" FROM brand";
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				brands.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return brands;
	}
	
	/**
	 * If no row matches the id, a new empty Brand is returned instead of null. If several rows
	 * match, the last one read is kept.
	 */
	public Brand getById(int id){
		Brand brand = new Brand();
		String selectSQL = "SELECT " + mainTable.getSelectCols() + " FROM brand WHERE _id = ?";
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { String.valueOf(id) });
		if(cursor.moveToFirst()){
			do{
				brand = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return brand;
	}
	
	/**
	 * Reads only the current row and does not move the cursor.
	 */
	protected static Brand mapCursorToObject(Cursor cursor){
		Brand brand = new Brand();
		BrandTable brandTable = new BrandTable();
		brand.setId( cursor.getInt( cursor.getColumnIndex(brandTable.fullC("_id")) ) );
		brand.setName( cursor.getString( cursor.getColumnIndex(brandTable.fullC("name")) ) );
		return brand;
	}

}
