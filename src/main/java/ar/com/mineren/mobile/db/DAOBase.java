/*
 * Base class for the DAOs. It holds the DBAdapter and each subclass's main table, and it passes
 * date conversion and audit and sync field mapping to DataUtils along with that main table.
 * Subclasses assign mainTable in their constructors and reach the database through getDB.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.mineren.mobile.db.tables.TableBase;
import ar.com.mineren.mobile.model.IAuditable;
import ar.com.mineren.mobile.model.ISoftDelete;
import ar.com.mineren.mobile.model.ISyncable;

import java.text.ParseException;
import java.util.Date;

public abstract class DAOBase<MainTypeTable extends TableBase>
{
    private SQLiteDatabase db;
    protected DBAdapter adapter;
    protected MainTypeTable mainTable;

    public DAOBase(DBAdapter adapter) {
    	this.adapter = adapter;
        this.db = adapter.getDB();
    }
    public DAOBase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Re-reads the database from the adapter on every call instead of keeping the handle captured
     * at construction, so adapter must be set.
     */
    protected SQLiteDatabase getDB(){
    	db = adapter.getDB();
    	return db;
    }

    protected String convertDateToSQLFormat(Date date){
    	return DataUtils.convertDateToSQLFormat(date);
    }

    protected Date parseDateFromSQLFormat(String dateStr) throws ParseException{
    	return  DataUtils.parseDateFromSQLFormat(dateStr);
    }

    /**
     * Passes mainTable to DataUtils, so the subclass must already have assigned it.
     */
    protected void mapAuditFields(IAuditable object, Cursor cursor) throws ParseException{
    	DataUtils.mapAuditFields(mainTable, object, cursor);
    }

    protected void mapSyncFields(ISyncable object, Cursor cursor) throws ParseException{
    	DataUtils.mapSyncFields(mainTable, object, cursor);
    }

    public void softDelete(ISoftDelete obj){

    }
}
