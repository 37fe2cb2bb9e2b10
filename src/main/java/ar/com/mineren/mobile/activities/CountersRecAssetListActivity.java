/*
 * Lists the assets of one client branch that are due for counter recovery, read from a local DAO,
 * and filters them from the action-bar search box. A menu action records a download task for the
 * branch and triggers a sync. A sync status observer is registered in onResume and removed in
 * onPause. While a sync is active or pending it shows a loading panel, and when the sync ends it
 * reloads the list. loadAssets is called from onCreate, onResume and onDBServiceBounded, but it
 * does nothing until onDBServiceBounded has supplied the DAOs, so the order of these callbacks
 * does not matter.
 */
package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.SyncTaskDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Branch;
import ar.com.mineren.mobile.model.Client;
import ar.com.mineren.mobile.model.SyncTask;
import ar.com.mineren.mobile.sync.SyncUtils;
import ar.com.mineren.mobile.view.AssetListAdapter;

import java.util.ArrayList;
import java.util.Date;

public class CountersRecAssetListActivity extends BaseInternalActivity implements SearchView.OnQueryTextListener {

    public static final String EXTRA_CLIENT_KEY  = "CLIENT_KEY";
    public static final String EXTRA_BRANCH_KEY = "BRANCH_KEY";

    private static final String LOG_TAG = "CountersRecListActivity";

    private RecyclerView recyclerView = null;
    private TextView titleBranchView = null;
    private RelativeLayout emptyLayout = null;
    private RelativeLayout loadingAssetsPanel = null;
    private AssetDAO assetDAO = null;
    private SyncTaskDAO syncTaskDAO = null;

    private Client client = null;
    private Branch branch = null;
    private Activity activity = null;

    private AccountManager accountMgr;
    /**
     * Sync status callbacks may arrive off the UI thread, so the observer posts the panel update
     * through the stored activity reference instead of touching views directly.
     */
    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        public void onStatusChanged(int which) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    updateVisualStatus();
                }
            });
        }
    };
    private int index;
    /**
     * Holds the listener registration only between onResume and onPause; null means no listener is
     * registered.
     */
    private Object syncObserverHandle = null;

    @Override
    protected void onDBServiceBounded() {
        // The DAOs exist only from this point on, and earlier loadAssets calls return without
        // effect, so this call performs the first real load.
        this.assetDAO = this.dbAdapter.getAssetDAO();
        this.syncTaskDAO = this.dbAdapter.getSyncTaskDAO();
        loadAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counters_rec_asset_list);

        this.accountMgr = AccountManager.get(this);
        this.activity = this;

        // Both extras must be present, because the title line dereferences client and branch
        // without checks.
        this.client = getIntent().getParcelableExtra(EXTRA_CLIENT_KEY);
        this.branch = getIntent().getParcelableExtra(EXTRA_BRANCH_KEY);

        this.titleBranchView = findViewById(R.id.titleBranchView);
        this.titleBranchView.setText(this.client.getName() + " - " + this.branch.getName() + ":");
        this.emptyLayout = findViewById(R.id.emptyCountersRecovery);
        this.loadingAssetsPanel = findViewById(R.id.loadingAssetsPanelPanel);
        this.recyclerView = findViewById(R.id.assetList);

        LinearLayoutManager layoutManager  = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list. loadAssets replaces that list later, and search
        // filtering is handled inside the adapter.
        AssetListAdapter assetListAdapter = new AssetListAdapter(new ArrayList<Asset>());
        this.recyclerView.setAdapter(assetListAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.recyclerView.getContext(), layoutManager.getOrientation());
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        loadAssets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_counters_rec_asset_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Both typing and submitting go to loadAssetsByQuery, so the list is filtered as the user
        // types.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        loadAssetsByQuery(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        loadAssetsByQuery(query);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.counters_recovery_download:
                getCountersRecoveryList();
                return true;

            case android.R.id.home:
                // The up arrow behaves exactly like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for changes to both pending and active syncs. The immediate updateVisualStatus
        // and loadAssets calls cover any change that happened while the activity was paused.
        this.syncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);
        updateVisualStatus();
        loadAssets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This removal pairs with the registration in onResume, so no status callback reaches a
        // paused activity.
        if (this.syncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(this.syncObserverHandle);
            this.syncObserverHandle = null;
        }
    }

    private void loadAssetsByQuery(String query) {
        AssetListAdapter adapter = (AssetListAdapter)this.recyclerView.getAdapter();
        adapter.searchByQuery(query);
    }

    private void loadAssets() {
            // Does nothing until the DAO is bound and the list view exists. A non-empty result
            // replaces the adapter's list and hides the empty layout. An empty result only shows
            // the empty layout and leaves the adapter's current list in place.
            if (this.assetDAO != null && this.recyclerView != null) {
                ArrayList<Asset> assets = getAssetsForCountersRecovery();
                if(assets.size() > 0 ) {
                    AssetListAdapter adapter = (AssetListAdapter)this.recyclerView.getAdapter();
                    adapter.setAssets(assets);
                    this.emptyLayout.setVisibility(View.GONE);
                } else {
                    this.emptyLayout.setVisibility(View.VISIBLE);
                }
            }
    }

    private ArrayList<Asset> getAssetsForCountersRecovery() {
        ArrayList<Asset> assets = new ArrayList<>();
        if(this.assetDAO != null && this.recyclerView != null) {
            // A missing client or branch is queried as id 0.
            int clientId = this.client != null ? this.client.getId(): 0;
            int branchId = this.branch != null ? this.branch.getId(): 0;
            assets = assetDAO.findForCountersRecovery(clientId, branchId);
        }
        return assets;
    }

    private void getCountersRecoveryList() {

        try {

            // Saves a task of type "ACR" for this branch, stamped with the current time, before
            // the sync is triggered. A failure in either step lands in the catch and shows the
            // same error toast.
            SyncTask downloadAssets = new SyncTask();
            downloadAssets.setType("ACR");
            downloadAssets.setEntityId(this.branch.getId());
            downloadAssets.setDate(new Date());
            this.syncTaskDAO.save(downloadAssets);

            // A started sync and the two error results show a toast; any other result shows nothing.
            switch (SyncUtils.TriggerRefresh(this)) {
                case SyncUtils.SYNC_REQUEST_OK:
                    Toast.makeText(this, "Se descargarán las Máquinas para Recupero de Contadores.", Toast.LENGTH_SHORT).show();
                    Log.i(LOG_TAG, "Start Sync");
                    break;
                case SyncUtils.NO_ACCOUNT_ERROR:
                case SyncUtils.NETWORK_ERROR:
                    Toast.makeText(this, "Ocurrió un error al intentar obtener las Máquinas.", Toast.LENGTH_SHORT).show();
                    break;
            }

        } catch (Exception e) {
            Toast.makeText(this, "Ocurrió un error al intentar obtener las Máquinas.", Toast.LENGTH_SHORT).show();
            Log.e(LOG_TAG,"Download Asset Counters Recovery Error.", e);
        }

    }

    private void updateVisualStatus() {

        // Only the first account of this type is checked; if there is none, the panel and the list
        // stay as they are.
        Account[] accounts = accountMgr.getAccountsByType("ar.com.mineren.account");

        if(accounts.length > 0) {

            Account account = accounts[0];

            if (ContentResolver.isSyncActive(account, "ar.com.mineren.mobile.data") || ContentResolver.isSyncPending(account, "ar.com.mineren.mobile.data")) {
                this.loadingAssetsPanel.setVisibility(View.VISIBLE);
            } else if (!ContentResolver.isSyncActive(account, "ar.com.mineren.mobile.data") && !ContentResolver.isSyncPending(account, "ar.com.mineren.mobile.data")) {
                Log.d(LOG_TAG, "Sync finished!");
                this.loadingAssetsPanel.setVisibility(View.INVISIBLE);
                loadAssets();
            }
        }

    }
}
