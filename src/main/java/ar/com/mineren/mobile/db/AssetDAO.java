/*
 * Reads and writes asset rows and turns joined query rows into Asset objects. Most lookups start
 * from getFullSelectSQL and append a WHERE clause, while getById and findAvailableBackups build
 * their own join lists. Every query walks its cursor through mapCursorToObject, which reads the
 * asset columns and then passes the same row to the mapper of each related table whose id column
 * is not null.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleTable;
import ar.com.mineren.mobile.db.tables.AssetTable;
import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.BrandTable;
import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.db.tables.ConnectionTypeTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.model.Asset;

import java.util.ArrayList;

public class AssetDAO extends DAOBase<AssetTable> {
	
	public AssetDAO(DBAdapter adapter) {
        super(adapter);
        // Setting mainTable here is what makes every mainTable.full and getSelectCols call below
        // refer to the asset table.
        this.mainTable = new AssetTable();
    }
	
	/**
	 * Returns all assets that have a matching client and branch, because the base query
	 * inner-joins those two. An empty table gives an empty list.
	 */
	public ArrayList<Asset> findAll(){
		
		ArrayList<Asset> assets = new ArrayList<Asset>();
		String selectSQL = getFullSelectSQL();
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				assets.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
		cursor.close();
		return assets;
	}
	
	/**
	 * Lists assets whose counters status is 'Y' or 'P'. A clientId or branchId of 0 leaves that
	 * filter off, so (0, 7) adds only the branch_id = 7 condition. Before an asset is added,
	 * AssetCounterDAO fills in its oldest counter-take date if isRequireCountersRecovery() is
	 * true.
	 */
	public ArrayList<Asset> findForCountersRecovery(int clientId, int branchId){

		ArrayList<Asset> assets = new ArrayList<Asset>();
		AssetCounterDAO assetCounterDAO = new AssetCounterDAO(adapter);

		String selectSQL = getFullSelectSQL();
		// The parentheses make the AND filters appended below apply to both status values, since
		// AND binds tighter than OR.
		selectSQL += " WHERE (" 	+ mainTable.full("require_counters_status") + " = 'Y' " 
							   		+ "OR " 
							   		+ mainTable.full("require_counters_status") + " = 'P')"; 

		if(clientId != 0)
			selectSQL += " AND " + mainTable.full("client_id") + " = " + String.valueOf(clientId);
		if(branchId != 0)
			selectSQL += " AND " + mainTable.full("branch_id") + " = " + String.valueOf(branchId);

		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				Asset asset = mapCursorToObject(cursor);
				if(asset.isRequireCountersRecovery())
					assetCounterDAO.setOldestTakeCounterDateForAsset(asset);
				assets.add( asset );
			}while(cursor.moveToNext());
		}
		cursor.close();
		return assets;
	}
	
	/**
	 * Loads one asset through left joins with article, article_generic, brand and connection_type,
	 * so an asset that lacks any of these is still found. If no row matches, an empty Asset is
	 * returned rather than null. If several rows match, the last row read wins.
	 */
	public Asset getById(int id){
		Asset asset = new Asset();

		ArticleTable articleTable = new ArticleTable();
		ArticleGenericTable articleGenericTable = new ArticleGenericTable();
		BrandTable brandTable = new BrandTable();
		ConnectionTypeTable connectionTypeTable = new ConnectionTypeTable();
		String selectSQL = "select " + mainTable.getSelectCols() + ", " + articleTable.getSelectCols() + ", " +
										articleGenericTable.getSelectCols() + ", " + brandTable.getSelectCols() + ", " +
										connectionTypeTable.getSelectCols() +
						   " from asset LEFT JOIN article ON " + mainTable.full("article_id") + " = " + articleTable.full("_id") + " LEFT JOIN " +
						   "article_generic ON "+ articleTable.full("article_generic_id") + " = " + articleGenericTable.full("_id") + " LEFT JOIN "+
						   "brand ON " + articleTable.full("brand_id") + " = " + brandTable.full("_id") + " LEFT JOIN "+
						   "connection_type ON " + mainTable.full("connection_type_id") + " = " + connectionTypeTable.full("_id") +
						   " WHERE "  + mainTable.full("_id") + " =?";
		
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { Integer.toString(id) });
		if(cursor.moveToFirst()){
			do{
				asset = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
        cursor.close();
        return asset;
	}
	
	/**
	 * Filters on provider_id and technology_id, both passed as bound parameters, and sorts by
	 * article description in ascending order. The branch table is joined, but none of its columns
	 * are selected.
	 */
	public ArrayList<Asset> findAvailableBackups(String serverProviderId, int technologyId){
		ArticleTable articleTable = new ArticleTable();
		ArticleGenericTable articleGenericTable = new ArticleGenericTable();
		BrandTable brandTable = new BrandTable();
		BranchTable branchTable = new BranchTable();
		
		ArrayList<Asset> assets = new ArrayList<Asset>();
		String selectSQL = "select " + mainTable.getSelectCols() + ", " + articleTable.getSelectCols() + ", " + 
						   articleGenericTable.getSelectCols() + ", " + brandTable.getSelectCols() + 
						   " from asset left join article ON " + 
							mainTable.full("article_id") + " = " + articleTable.full("_id") + 
							" left join article_generic ON "+ 
							articleTable.full("article_generic_id") + " = " + articleGenericTable.full("_id")+
						   " left join brand ON "+articleTable.full("brand_id")+" = "+brandTable.full("_id")+
						   " left join branch ON "+mainTable.full("branch_id")+" = "+branchTable.full("_id")+
						   " WHERE provider_id =? AND technology_id= ? ORDER BY " + articleTable.full("description") + " ASC";
		
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { serverProviderId, Integer.toString(technologyId) });
		if(cursor.moveToFirst()){
			do{
				assets.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
        cursor.close();
        return assets;
	}
	
	/**
	 * Follows the same single-result pattern as getById, but over the full join. A serial number
	 * with no match returns a blank Asset, and duplicate serial numbers leave the last row read.
	 */
	public Asset getBySerialNumber(String serialNumber){
		Asset asset = new Asset();
		String selectSQL = getFullSelectSQL() + " WHERE " + mainTable.full("serial_number") + " = ?";
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { serialNumber });
		if(cursor.moveToFirst()){
			do{
				asset = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
        cursor.close();
        return asset;
	}
	
	/**
	 * Builds the base SELECT with no WHERE clause so callers can append one. The client and branch
	 * inner joins drop any asset without a matching row in those tables. The sector, article,
	 * article_generic and brand columns come back null when absent. article_generic and brand are
	 * joined through the article table's keys, not the asset's.
	 */
	public String getFullSelectSQL(){
		ArticleTable articleTable = new ArticleTable();
		ArticleGenericTable articleGenericTable = new ArticleGenericTable();
		BrandTable brandTable = new BrandTable();
		BranchTable branchTable = new BranchTable();
		ClientTable clientTable = new ClientTable();
		SectorTable sectorTable = new SectorTable();
		return "SELECT " + mainTable.getSelectCols() + ", " + clientTable.getSelectCols()   +  ", " 
																									+ branchTable.getSelectCols()+ ", "
																									+ sectorTable.getSelectCols() + ", "
																									+ articleTable.getSelectCols() + ", "
																									+ articleGenericTable.getSelectCols() + ", "
																									+ brandTable.getSelectCols()
							+ " FROM asset"
							+ " INNER JOIN client ON " +clientTable.full("_id") + "=" + mainTable.full("client_id")
							+ " INNER JOIN branch ON " +branchTable.full("_id") + "=" + mainTable.full("branch_id")
							+ " LEFT JOIN sector ON "+sectorTable.full("_id")+"="+mainTable.full("sector_id")
							+ " LEFT JOIN article ON "+articleTable.full("_id")+"="+mainTable.full("article_id")
		                    + " LEFT JOIN article_generic ON "+articleGenericTable.full("_id")+"="+articleTable.full("article_generic_id")
		                    + " LEFT JOIN brand ON "+brandTable.full("_id")+"="+articleTable.full("brand_id");
	}
	
	/**
	 * The asset id is concatenated into the where string, and no whereArgs are passed.
	 */
	public void delete(Asset asset){
		getDB().delete("asset", "_id=" + asset.getId(), null);
	}
	
	/**
	 * Writes only client_id, branch_id and require_counters_status for the row with this asset's
	 * id, and other columns keep their stored values. The asset's client and branch must be
	 * non-null because getId is called on them.
	 */
	public void update(Asset asset){
		ContentValues values = new ContentValues();
		values.put("client_id", asset.getClient().getId());
		values.put("branch_id", asset.getBranch().getId());
		values.put("require_counters_status",asset.getRequireCountersStatus());
		
		String whereClause = "_id=?";
		String[] whereArgs = new String[] { String.valueOf(asset.getId()) };
		getDB().update("asset", values,whereClause , whereArgs);
		
	}
	
	/**
	 * Maps the cursor's current row without moving the cursor. Each related object is built only
	 * when its table's _id column in the row is non-null, so left-joined rows with no match leave
	 * that field unset.
	 */
	public static Asset mapCursorToObject(Cursor cursor){
		Asset asset = new Asset();
        AssetTable assetTable = new AssetTable();
        ArticleTable articleTable = new ArticleTable();
        ConnectionTypeTable connectionTypeTable = new ConnectionTypeTable();
        ClientTable clientTable = new ClientTable();
        BranchTable branchTable = new BranchTable();
        SectorTable sectorTable = new SectorTable();

		asset.setId( cursor.getInt( cursor.getColumnIndex(assetTable.fullC("_id")) ) );
		asset.setSerialNumber( cursor.getString( cursor.getColumnIndex(assetTable.fullC("serial_number")) ) );
		asset.setRequireCountersStatus(cursor.getString( 
				cursor.getColumnIndex(assetTable.fullC("require_counters_status")) ));
		if(!cursor.isNull(cursor.getColumnIndex(articleTable.fullC("_id")))){
			asset.setArticle( 
					ArticleDAO.mapCursorToObject(cursor) );
		}

		if(!cursor.isNull(cursor.getColumnIndex(connectionTypeTable.fullC("_id")))){
			asset.setConnectionType(ConnectionTypeDAO.mapCursorToObject(cursor));
		}
		if(!cursor.isNull(cursor.getColumnIndex(clientTable.fullC("_id")))){
			asset.setClient(
					ClientDAO.mapCursorToObject(cursor) );
		}
		if(!cursor.isNull(cursor.getColumnIndex(branchTable.fullC("_id")))){
			asset.setBranch(
			BranchDAO.mapCursorToObject(cursor) );
		}
		if(!cursor.isNull(cursor.getColumnIndex(sectorTable.fullC("_id")))){
			asset.setSector(
			SectorDAO.mapCursorToObject(cursor) );
		}
		
		return asset;
	}
}
