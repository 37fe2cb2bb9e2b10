/*
 * Reads rows of the technician table, id and name only, into Client objects, either all rows at
 * once or one row by id.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.TechnicianTable;
import ar.com.mineren.mobile.model.Client;

import java.util.ArrayList;

public class TechnicianDAO extends DAOBase<TechnicianTable> {
    public TechnicianDAO(DBAdapter adapter){
        super(adapter);
        mainTable = new TechnicianTable();
    }

    public ArrayList<Client> findAll(){
        ArrayList<Client> result = new ArrayList<Client>();
        Cursor cursor = getDB().rawQuery("SELECT " + mainTable.getSelectCols() +
                " FROM technician", null);
        // An empty table skips the loop and returns an empty list.
        if(cursor.moveToFirst()){
            do{
                result.add(mapCursorToObject(cursor));
            }while(cursor.moveToNext());
        }
        cursor.close();
        return result;

    }

    public Client getById(int id){
        // Starts as an empty Client, so a missing id returns this blank object instead of null.
        Client technician = new Client();
        Cursor cursor = getDB().rawQuery("SELECT " + mainTable.getSelectCols() + " FROM technician WHERE _id = ?",
                new String[] { String.valueOf(id) });
        // If several rows came back, each one overwrites the previous, so the last one is
        // returned.
        if(cursor.moveToFirst()){
            do{
                technician =  mapCursorToObject(cursor);
            }while(cursor.moveToNext());
        }

        cursor.close();

        return technician;

    }

    protected static Client mapCursorToObject(Cursor cursor) {
        Client technician = new Client();
        // A new table object supplies the column names because this method is static; only id and
        // name are filled in.
        TechnicianTable table = new TechnicianTable();

        technician.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));
        technician.setName(cursor.getString(cursor.getColumnIndex(table.fullC("name"))));

        return technician;
    }
}
