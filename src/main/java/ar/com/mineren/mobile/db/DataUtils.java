/*
 * Static helpers shared by the DAOs for moving values between Java objects and SQLite text. They
 * format and parse date strings in the layouts the database and the JSON feed use, build parameter
 * arrays, placeholder lists and quoted IN clauses, and copy audit, sync and soft-delete columns
 * from a cursor onto model objects only when the table declares those columns. Every helper is
 * stateless and creates its own formatter on each call.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.AuditBaseColumns;
import ar.com.mineren.mobile.db.tables.SoftDeleteColumns;
import ar.com.mineren.mobile.db.tables.SyncColumns;
import ar.com.mineren.mobile.db.tables.TableBase;
import ar.com.mineren.mobile.model.IAuditable;
import ar.com.mineren.mobile.model.ISoftDelete;
import ar.com.mineren.mobile.model.ISyncable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class DataUtils {


	public static String convertDateToSQLFormat(Date date) {
		if(date == null) return null;

		// Use android date formatting utils
		return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString();
	}

	/**
	 * Tries the full date-time layout first and falls back to a date-only layout, so a value
	 * holding just year, month and day parses to midnight of that day; if both layouts fail, the
	 * second ParseException reaches the caller.
	 */
	public static Date parseDateFromSQLFormat(String date) throws ParseException {
		if(date == null) return null;
		Date result;
		try{
			result = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(date);
		}
		catch (ParseException e){
			//Try with yyyy-MM-dd date format
			result = (new SimpleDateFormat("yyyy-MM-dd")).parse(date);
		}
		return result;
	}

	public static Date parseDateFromJSONFormat(String date) throws ParseException {
		if(date == null) return null;
		return (new SimpleDateFormat("dd-MM-yyyy kk:mm:ss")).parse(date);
	}

	public static String convertDateToJSONFormat(Date date) {
		return convertDateToJSONFormat(date,true);

	}

	/**
	 * With isTime false the time part is written as literal zeros, so any date is rendered at
	 * midnight of its own day.
	 */
	public static String convertDateToJSONFormat(Date date, Boolean isTime) {
		if(date == null) return null;

		// Use android date formatting utils
		if(isTime){
			return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString();
		}else{
			return android.text.format.DateFormat.format("yyyy-MM-dd 00:00:00", date).toString();
		}

	}


	/**
	 * Trims a JSON date string to what SQL storage keeps: input of 19 characters or more is cut to
	 * 19, so a 23-character value with milliseconds loses its last 4; shorter input keeps only its
	 * first 10, the date part. Null, empty or the text null all yield null.
	 */
	public static String convertJSONDateToSQLDate(String date) {
		if(date == null || date.equalsIgnoreCase("null") || date.isEmpty()) return null;
		if((date.length())<19){
			return date.substring(0,10);
		}else {
			return date.substring(0,19);
		}
	}

	public static String[] prepareParameters(ArrayList<Integer> params) {
		String[] paramStrings = new String[params.size()];

		int i = 0;
		for (Integer param : params) {
			paramStrings[i] = param.toString();
			i++;
		} // for each param

		return paramStrings;
	}

	/**
	 * Builds len question marks separated by commas for an IN clause, with capacity 2*len-1; len 3
	 * gives ?,?,? (5 characters). Pair it with prepareParameters so the placeholder count matches
	 * the argument array.
	 */
	public static String makeParameterPlaceholders(final int len) {
		if (len < 1) {
			// It will lead to an invalid query anyway ..
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Writes the values straight into the SQL text as quoted literals, doubling any single quote,
	 * so the values x and it's become ('x','it''s').
	 */
	public static String prepareStringArrayForInClause(ArrayList<String> params) {
		String result = "('";

		for (int i = 0; i < params.size(); i++) {
			String param = params.get(i);
			// Escape single quotes so the value stays inside its SQL literal
			if (param != null) {
				param = param.replace("'", "''");
			}

			if (i == 0) {
				result += param + "'";
			} else {
				result += ",'" + param + "'";
			}
		} // for each param

		result += ")";

		return result;
	}

    /**
     * Copies the last update date and user id only when the table implements AuditBaseColumns;
     * otherwise the object is left untouched. The sync and soft-delete mappers below follow the
     * same pattern, each with its own marker interface.
     */
    protected static void mapAuditFields(TableBase table, IAuditable auditable, Cursor cursor) throws ParseException {
        if (table instanceof AuditBaseColumns) {

            auditable.setLastUpdateDate(DataUtils.parseDateFromSQLFormat(
                    cursor.getString(cursor.getColumnIndex(
                            table.fullC("last_update_date")))));
            auditable.setLastUpdateUserId(cursor.getInt(cursor.getColumnIndex(
                    table.fullC("last_update_user_id"))));
        }
    }

    protected static void mapSyncFields(TableBase table, ISyncable syncable, Cursor cursor) throws ParseException {
        if (table instanceof SyncColumns) {
			syncable.setLastSyncDate(DataUtils.parseDateFromSQLFormat(
					cursor.getString(cursor.getColumnIndex(
								table.fullC("last_sync_date")))));
        }
    }

    protected static void mapSoftDeleteFields(TableBase table, ISoftDelete softDelete, Cursor cursor) throws ParseException {
        if (table instanceof SoftDeleteColumns) {
			// Any non-zero integer in the deleted column counts as deleted.
			softDelete.setDeleted(cursor.getInt(cursor.getColumnIndex(table.fullC("deleted"))) != 0);
        }
    }

}
