/*
 * Lists the assets eligible for counter recovery for the client and branch given in the fragment
 * arguments, shown in a RecyclerView. The list starts with an empty adapter in onCreateView and is
 * filled by loadAssets. loadAssets is called from both onCreateView and bindDBService and does
 * nothing until the DAO and the RecyclerView both exist, so whichever arrives second fills the
 * list.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.view.AssetListAdapter;

import java.util.ArrayList;

/**
 * A fragment representing a list of assets.
 */
public class AssetListFragment extends Fragment implements IFragmentWithDB{

	/**
	 * Argument keys for the client and branch ids; a missing key reads as 0 in loadAssets.
	 */
	public static final String ARG_CLIENT_KEY = "CLIENT";
	public static final String ARG_BRANCH_KEY = "BRANCH";
	protected DBAdapter dbAdapter;
	private static final String LOG_TAG = "AssetListFragment";
	private static final String ARG_COLUMN_COUNT = "column-count";
	private int mColumnCount = 1;

	private RecyclerView recyclerView = null;

	private AssetDAO assetDAO = null;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public AssetListFragment() {
	}

	@SuppressWarnings("unused")
	public static AssetListFragment newInstance(int columnCount) {
		AssetListFragment fragment = new AssetListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_COLUMN_COUNT, columnCount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Reads the column count given to newInstance into mColumnCount.
			mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
		}

	}

	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		// Hookeo el DAO
		this.dbAdapter = dbAdapter;
		this.assetDAO = dbAdapter.getAssetDAO();
		loadAssets();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_asset_list, container, false);

		// Set the adapter
		if (view instanceof RecyclerView) {
			Context context = view.getContext();
			RecyclerView rv = (RecyclerView) view;
			this.recyclerView = rv;
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			rv.setLayoutManager(layoutManager);
			// Starts with an empty list so loadAssets can cast the adapter and replace its data.
			rv.setAdapter(new AssetListAdapter(new ArrayList<Asset>()));
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
			rv.addItemDecoration(dividerItemDecoration);
			loadAssets();
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Allows putting stuff in the action bar
		menuInflater.inflate(R.menu.asset_list, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void loadAssets() {
		if(assetDAO != null && recyclerView != null){

			// getArguments must be non-null here, and getInt falls back to 0 for an absent key.
			int clientId = this.getArguments().getInt(ARG_CLIENT_KEY, 0);
			int branchId = this.getArguments().getInt(ARG_BRANCH_KEY, 0);

			Log.i(LOG_TAG, String.valueOf(clientId));
			ArrayList<Asset> assets = this.assetDAO.findForCountersRecovery(clientId, branchId);

			// A null result leaves whatever the adapter already shows.
			if (assets != null) {
				AssetListAdapter adapter = (AssetListAdapter) recyclerView.getAdapter();
				adapter.setAssets(assets);
			}
		}
	}
}
