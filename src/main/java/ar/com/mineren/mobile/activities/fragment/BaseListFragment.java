/*
 * Abstract base for list fragments that receive a DBAdapter after creation and can be told to
 * reload their data.
 */
package ar.com.mineren.mobile.activities.fragment;

import androidx.fragment.app.ListFragment;

import ar.com.mineren.mobile.db.DBAdapter;

public abstract class BaseListFragment extends ListFragment {

	protected DBAdapter dbAdapter;
	
	public abstract void bindDBService(DBAdapter dbAdapter);
	
	public abstract void refreshData();
}
