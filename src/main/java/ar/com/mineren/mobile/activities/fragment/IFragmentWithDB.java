package ar.com.mineren.mobile.activities.fragment;

import ar.com.mineren.mobile.db.DBAdapter;

/**
 * Fragments that get the database adapter from their host once it is bound.
 */
public interface IFragmentWithDB {

	void bindDBService(DBAdapter dbAdapter);
}
