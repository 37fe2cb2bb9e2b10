/*
 * Lists nearby branches for counters recovery within a distance read from shared preferences, and
 * lets the user filter them by text or request a download of nearby branches. Branches load
 * through loadBranches, which needs both the BranchDAO from bindDBService and the RecyclerView
 * from onCreateView. It then asks the fused location client for the last location and queries the
 * DAO around it. The download action saves a SyncTask describing a location filter and triggers a
 * sync. A sync status observer, registered in onResume and removed in onPause, keeps the loading
 * panel visible while a sync is active or pending and reloads the list once no sync remains.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.BranchDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.SyncTaskDAO;
import ar.com.mineren.mobile.model.Branch;
import ar.com.mineren.mobile.model.SyncTask;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.sync.SyncUtils;
import ar.com.mineren.mobile.view.BranchListAdapter;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Date;

public class BranchListFragment extends Fragment implements IFragmentWithDB, SearchView.OnQueryTextListener {

    private static final String LOG_TAG = "BranchListFragment";
	
    private RecyclerView recyclerView = null;
    private RelativeLayout emptyLayout = null;
    private RelativeLayout loadingBranchesPanel = null;
	private AccountManager accountMgr;
		
	protected DBAdapter dbAdapter;
	private BranchDAO branchDAO = null;
	private SyncTaskDAO syncTaskDAO = null;

    /**
     * Read in onCreate with a default of 2000. The DAO query uses it as is, while the download
     * filter divides it by 1000.
     */
    private int maxDistance;

    private FusedLocationProviderClient mFusedLocationClient;
    
	/**
	 * Handle to a SyncObserver.
	 * The loading panel is visible until the SyncObserver reports that
	 * the sync is complete.<p>
	 * <p/>
	 * This allows us to delete our SyncObserver once the application is no longer in the
	 * foreground.
	 */	
    private Object mSyncObserverHandle = null;
    
    /** 
     * Set up the sync observer for future notifications
     */
    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver()
    {
		@Override
		public void onStatusChanged(int which)
		{		
			// The status callback is not guaranteed to arrive on the main thread, so the view
			// update is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateVisualStatus();
				}
			});
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        maxDistance = sharedPref.getInt("max_distance_counters_rec", 2000);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated  (savedInstanceState);
		
		accountMgr = AccountManager.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		// Enables the options menu so that onCreateOptionsMenu can add the branch_list menu with
		// its search and download items.
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.fragment_branch_list, container, false);
		
		emptyLayout = v.findViewById(R.id.emptyBranches);
		loadingBranchesPanel = v.findViewById(R.id.loadingBranchesPanel);
		
	    recyclerView = v.findViewById(R.id.branchesList);  
	    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
	    recyclerView.setLayoutManager(llm);

        // Starts with an empty adapter so the list exists before any data arrives; loadBranches
        // later fills it through setBranches.
        RecyclerView.Adapter adapter = new BranchListAdapter(new ArrayList<Branch>());
	    recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

	    // Has an effect only if bindDBService already ran; otherwise the call returns at once and
	    // bindDBService does the load later.
	    loadBranches();

	    return v;
	}	

	@Override
	public void onCreateOptionsMenu(final Menu baseMenu, final MenuInflater inflater) {

		inflater.inflate(R.menu.branch_list, baseMenu);
		
		final MenuItem item_search = baseMenu.findItem(R.id.search);		
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item_search);
		
		// Both text change and submit filter the adapter's current contents through searchByQuery
		// rather than querying the database again.
		searchView.setOnQueryTextListener(this);

	    searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// While the search field is open, every other menu item is hidden; closing the
				// field shows them again.
				setMenuItemsVisibility(baseMenu, item_search, false);
			}
		});
	    
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setMenuItemsVisibility(baseMenu, item_search, true);
				// Returning false lets the SearchView carry on with its default close handling of
				// clearing and collapsing the field.
				return false;
			}
		});
	    
		super.onCreateOptionsMenu(baseMenu, inflater);
	}
	
	private void setMenuItemsVisibility(Menu baseMenu, MenuItem item_search, boolean visible) {

		for (int i = 0; i < baseMenu.size(); i++) {			
			MenuItem item = baseMenu.getItem(i);			
			// Compares by reference so that only the search item itself is skipped.
			if(item != item_search) {
				item.setVisible(visible);				
			}			
		}
	}	
	
	@Override
	public boolean onQueryTextChange(String query) {
		loadBranchesByQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		loadBranchesByQuery(query);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.branch_download:
				dowloadBranchesForCountersRecoveryList();
	            return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
		branchDAO = dbAdapter.getBranchDAO();
		syncTaskDAO = dbAdapter.getSyncTaskDAO();

		// Loads at once in case the view was created before the database was bound.
		loadBranches();		
	}

	@Override
    public void onResume()
    {
        super.onResume();
        // Listens for both pending and active sync changes, so the panel follows a sync from its
        // request to its end.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                mSyncStatusObserver);
        // Refreshes the panel immediately, since a sync may have changed state while the fragment
        // was paused.
        updateVisualStatus();
        
        loadBranches();
    }

	@Override
    public void onPause()
    {
        super.onPause();
        // The handle is cleared so that a later pause does not try to remove the same listener
        // again.
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }
    }
	
	private void loadBranchesByQuery(String query) {
		((BranchListAdapter) recyclerView.getAdapter()).searchByQuery(query);
	}
	
	public void loadBranches() {
	    // Both the DAO and the view are needed, so whichever of bindDBService and onCreateView
	    // runs second completes the load.
	    if (branchDAO == null || recyclerView == null) {
            return;
        }

        // The location lookup is asynchronous. The success listener is tied to the activity, so it
        // is dropped when the activity stops.
        mFusedLocationClient.getLastLocation()
            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    ArrayList<Branch> groups = getBranchesForCountersRecoveryList(location);
                    // With no branches the adapter keeps its previous contents and only the empty
                    // layout is shown.
                    if (groups.size() > 0) {
                        ((BranchListAdapter) recyclerView.getAdapter()).setBranches(groups, location);
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                    emptyLayout.setVisibility(View.VISIBLE);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(LOG_TAG, "Error trying to get last GPS location");
                Toast.makeText(getActivity(), "No se pudo obtener la Localización del Dispositivo.", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	private ArrayList<Branch> getBranchesForCountersRecoveryList(Location location) {
	    ArrayList<Branch> branches = new ArrayList<Branch>();	    
		// Returns an empty list rather than null when the DAO or the view is missing, so callers
		// can read its size without a null check.
		if (branchDAO != null && recyclerView != null) {
			branches = branchDAO.findForCountersRecovery(location, maxDistance);
		}		
		return branches;		
	}

	public void dowloadBranchesForCountersRecoveryList() {

        mFusedLocationClient.getLastLocation()
        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                	
                	try {
                                    	
						// Converts maxDistance for the filter; for example, the default 2000 gives
						// 2.0f.
						float distance = maxDistance / 1000.0f;
						
                        // The task is saved before the sync is triggered, so it is already stored
                        // when the sync starts. Its JSON holds the location and distance filter
                        // built by APIContract.
                        SyncTask st = new SyncTask();
                        st.setType("CBR");
                        st.setJson(APIContract.BranchFilter.toJSONForCloseBranches(location, distance).toString());
                        st.setDate(new Date());
            				
                        syncTaskDAO.save(st); 
                                    		       			       		
                		// Only SYNC_REQUEST_OK, NO_ACCOUNT_ERROR and NETWORK_ERROR produce a
                		// message; any other result passes without one.
                		int result = SyncUtils.TriggerRefresh(getActivity());
                											
            			// 1: sync started, 2 and 3: sync could not be started
            			switch (result) {
    					case SyncUtils.SYNC_REQUEST_OK:
    						Toast.makeText(getActivity(),
    								"Se descargarán las Sucursales cercanas para Recupero de Contadores.",
    								Toast.LENGTH_SHORT).show();
    						Log.i(LOG_TAG, "Start Sync");
    						break;
    					case SyncUtils.NO_ACCOUNT_ERROR:				
    					case SyncUtils.NETWORK_ERROR:				
    						Toast.makeText(getActivity(),
    								"Ocurrió un error al intentar obtener las Sucursales cercanas.",
    								Toast.LENGTH_SHORT).show();
    						break;
    					}	               		                		                    		
                	} catch (Exception e) {
                		// A failure while building or saving the task, or while triggering the
                		// sync, shows the same download error and is logged with its exception.
                		Toast.makeText(getActivity(), "Ocurrió un error al intentar obtener las Sucursales cercanas.", Toast.LENGTH_SHORT).show();
						Log.e(LOG_TAG, "Download Close Branches for Counters Recovery Error.", e);
					}                         
                }
                else
                	Toast.makeText(getActivity(), "No se pudo obtener la Locacicación del Dispositivo.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(LOG_TAG, "Error trying to get last GPS location");
                Toast.makeText(getActivity(), "No se pudo obtener la Locacicación del Dispositivo.", Toast.LENGTH_SHORT).show();
            }
        });
	}
		
	private void updateVisualStatus() {
		// Only the first account of the app's type is checked; with no account the panel is left
		// as it is.
		Account[] availableAccounts = accountMgr.getAccountsByType("ar.com.mineren.account");
		
		Account account;
		if (availableAccounts.length > 0) {

			account = availableAccounts[0];
			
			boolean syncActive = ContentResolver.isSyncActive(
					account, "ar.com.mineren.mobile.data");
			boolean syncPending = ContentResolver.isSyncPending(
					account, "ar.com.mineren.mobile.data");
						
			// When no sync is active or pending, the panel is hidden and the list is reloaded so
			// that it reflects the data after the sync.
			if (!syncActive && !syncPending) {
				Log.d(LOG_TAG, "Sync finished!");
				loadingBranchesPanel.setVisibility(View.INVISIBLE);
				loadBranches();			
			} else if (syncActive || syncPending) {
				loadingBranchesPanel.setVisibility(View.VISIBLE);			
			}
		}
	}
}
