/*
 * Reads client rows, with id and name, into Client objects, either all of them or one by id.
 * AssetDAO and BranchDAO reuse the static mapper on their joined rows.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.model.Client;

import java.util.ArrayList;

public class ClientDAO extends DAOBase<ClientTable>{
	
	public ClientDAO(DBAdapter adapter) {
        super(adapter);
        this.mainTable = new ClientTable();
    }

	public ArrayList<Client> findAll(){
		ArrayList<Client> clients = new ArrayList<Client>();
		String selectSQL = "SELECT "+mainTable.getSelectCols()+" FROM client";
		Cursor cursor = getDB().rawQuery(selectSQL, null);
		if(cursor.moveToFirst()){
			do{
				clients.add( mapCursorToObject(cursor) );
			}while(cursor.moveToNext());
		}
		cursor.close();
		return clients;
	}
	
	/**
	 * An unknown id returns a new empty Client rather than null. If several rows share the id, the
	 * last one read is returned.
	 */
	public Client getById(int id){
		Client client = new Client();
		String selectSQL = "SELECT " + mainTable.getSelectCols() + " FROM client WHERE _id = ?";
		Cursor cursor = getDB().rawQuery(selectSQL, new String[] { String.valueOf(id) });
		if(cursor.moveToFirst()){
			do{
				client = mapCursorToObject(cursor);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return client;
	}
	
	/**
	 * Reads only the current row, with columns looked up by the names ClientTable.fullC gives.
	 */
	protected static Client mapCursorToObject(Cursor cursor){
		Client client = new Client();
		ClientTable clientTable = new ClientTable();
		client.setId( cursor.getInt( cursor.getColumnIndex(clientTable.fullC("_id")) ) );
		client.setName( cursor.getString( cursor.getColumnIndex(clientTable.fullC("name")) ) );
		return client;
	}
	
}
