/*
 * Lists the supply requests returned by the DAO and offers a menu action that opens
 * SupplyRequestActivity to create a new one. The list is reloaded on each resume and whenever
 * refreshData is called, but only after bindDBService has supplied the DAO and while the fragment
 * is attached. Binding also starts an upload of pending changes through SyncUtils.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.SupplyRequestActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.SupplyRequestDAO;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.sync.SyncUtils;
import ar.com.mineren.mobile.view.SupplyRequestListAdapter;

import java.util.ArrayList;

public class SupplyRequestListFragment extends BaseListFragment implements IFragmentWithDB {

	private SupplyRequestDAO supplyRequestDAO = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Enables this fragment's options menu so the new-request action is added.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_supply_request_list, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.supply_request_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Reloading here makes a request created in SupplyRequestActivity appear when the user
	 * returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadSupplyRequests();
	}

	@Override
	public void bindDBService(DBAdapter service) {
		this.dbAdapter = service;
		supplyRequestDAO = service.getSupplyRequestDAO();

		// Pending local changes are pushed each time the DB service is bound.
		SyncUtils.UploadPendingChanges(this.dbAdapter, this.getActivity());
	}

	@Override
	public void refreshData() {
		loadSupplyRequests();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_supply_request:
			startActivity(new Intent(getActivity(), SupplyRequestActivity.class));
			return true;
		}       
		// Items not handled here fall through to the parent's handling.
		return super.onOptionsItemSelected(item);
	}

	public void loadSupplyRequests() {
		// Before binding the DAO is null and nothing loads; the list fills on a later resume or
		// refreshData call.
		if(supplyRequestDAO != null && this.isAdded()) {
			ArrayList<SupplyRequest> supplyRequests	= supplyRequestDAO.findAll();
			SupplyRequestListAdapter adapter = new SupplyRequestListAdapter(getActivity(), supplyRequests);
			getListView().setEmptyView(getView().findViewById(android.R.id.empty));
			setListAdapter(adapter);
		}
	}
}
