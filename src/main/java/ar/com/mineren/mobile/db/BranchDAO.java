/*
 * Loads branches along with their client and city, and finds the branches that still have counters
 * to recover. That search can optionally be limited to branches near a given location. Each query
 * starts from getFullSelectSQL, and each row goes through mapCursorToObject.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.location.Location;

import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.CityTable;
import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.model.Branch;

import java.util.ArrayList;

public class BranchDAO extends DAOBase<BranchTable> {
	
	public BranchDAO(DBAdapter adapter) {
        super(adapter);
        this.mainTable = new BranchTable();
    }
	
	public ArrayList<Branch> findAll(){
		
		ArrayList<Branch> branches = new ArrayList<Branch>();
		String selectSQL = getFullSelectSQL();
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				branches.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return branches;
	}

	/**
	 * Passes a null location, which findForCountersRecovery treats as no distance filtering.
	 */
	public ArrayList<Branch> findForCountersRecovery(){
		return findForCountersRecovery(null, 0);
	}

	/**
	 * Keeps branches with counters_rec_quantity above 0. When referenceLoc is non-null and
	 * maxDistance is positive, a branch is also kept only if it has a location and its coordinates
	 * parse to non-zero values. Location.distanceTo then measures meters from referenceLoc, and
	 * the branch must be within maxDistance. For example, with maxDistance 5000 a branch 3200 m
	 * away is kept and one 6000 m away is dropped. A coordinate string that is not a number makes
	 * parseDouble throw.
	 */
	public ArrayList<Branch> findForCountersRecovery(Location referenceLoc, int maxDistance){
		ArrayList<Branch> branches = new ArrayList<Branch>();
		String selectSQL = getFullSelectSQL();
		selectSQL += " WHERE counters_rec_quantity > 0";
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				Branch addBranch = mapCursorToObject(cursor); //Obtener la sucursal de la consulta
				if(referenceLoc == null || maxDistance <= 0){
					//Si no se pidió filtrado por distancia, solo añadir a la lista
					branches.add( addBranch );
				}else if(addBranch.hasLocation()){
					//Si se pidió filtrado por distancia y la sucursal tiene latitud y longitud,
					//hacer el calculo
					double lat = Double.parseDouble(addBranch.getLatitude());
					double lon = Double.parseDouble(addBranch.getLongitude());
					// A coordinate of exactly 0 is treated as unset, so that branch is skipped
					// whenever distance filtering applies.
					if(lat != 0 && lon != 0){
						Location branchLocation = new Location("Branch");
						branchLocation.setLatitude(lat);
						branchLocation.setLongitude(lon);
						if(branchLocation.distanceTo(referenceLoc) <= maxDistance)
							branches.add(addBranch);
					}
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		return branches;
	}
	
	/**
	 * The inner joins mean a branch without a matching client or city never appears in any result.
	 */
	private String getFullSelectSQL(){
		CityTable cityTable = new CityTable();
		ClientTable clientTable = new ClientTable();
		return "SELECT " + mainTable.getSelectCols() + ", " + clientTable.getSelectCols() + ", " + cityTable.getSelectCols()
						   + " FROM branch"
						   + " INNER JOIN client ON " + clientTable.full("_id") + " = " + mainTable.full("client_id")
						   + " INNER JOIN city ON " + cityTable.full("_id") + " = " + mainTable.full("city_id");
	}
	
	/**
	 * No match yields an empty Branch, never null. If several rows match, the last one read is
	 * returned.
	 */
	public Branch getById(int id){
		Branch branch = new Branch();
		String selectSQL = getFullSelectSQL() + " WHERE " + mainTable.full("_id") + " = ?";
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { String.valueOf(id) });
		if(cursor.moveToFirst()){
			do{
				branch = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return branch;
	}

	/**
	 * Reads the branch columns from the current row unconditionally. City and client are attached
	 * only when their _id columns are non-null.
	 */
	protected static Branch mapCursorToObject(Cursor cursor){
		Branch branch = new Branch();
        BranchTable branchTable = new BranchTable();
        CityTable cityTable = new CityTable();
        ClientTable clientTable = new ClientTable();
        
		branch.setId( cursor.getInt( cursor.getColumnIndex(branchTable.fullC("_id")) ) );
		branch.setName( cursor.getString( cursor.getColumnIndex(branchTable.fullC("name")) ) );
		branch.setAddress( cursor.getString( cursor.getColumnIndex(branchTable.fullC("address")) ) );
		branch.setPhoneNumber( cursor.getString( cursor.getColumnIndex(branchTable.fullC("phone_number")) ) );
		branch.setLatitude(cursor.getString(cursor.getColumnIndex(branchTable.fullC("latitude"))));
		branch.setLongitude(cursor.getString(cursor.getColumnIndex(branchTable.fullC("longitude"))));
		branch.setProviderId(cursor.getInt(cursor.getColumnIndex(branchTable.fullC("provider_id"))));
		branch.setCountersRecQuantity(cursor.getInt(cursor.getColumnIndex(branchTable.fullC("counters_rec_quantity"))));
		branch.setServiceCostId(cursor.getInt(cursor.getColumnIndex(branchTable.fullC("service_cost_id"))));
		if(!cursor.isNull(cursor.getColumnIndex(cityTable.fullC("_id"))))
			branch.setCity( CityDAO.mapCursorToObject(cursor) );
		if(!cursor.isNull(cursor.getColumnIndex(clientTable.fullC("_id"))))
			branch.setClient( ClientDAO.mapCursorToObject(cursor) );
		
		return branch;
	}
	
}
