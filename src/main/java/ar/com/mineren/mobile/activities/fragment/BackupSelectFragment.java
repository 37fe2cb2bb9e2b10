/*
 * Shows the backup assets a user can pick for the order held by StatusChangeActivity, and hands
 * the chosen one back to that activity. The list is filled by loadBackup, which runs from both
 * bindDBService and onResume. It does nothing until the DAO is bound and the fragment is attached,
 * so whichever of the two calls comes last fills the list. Picking an item copies the order's
 * branch and client onto the asset, records it on the order and its history, and moves the
 * activity to its next page. An empty result closes the activity instead.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.BackupListAdapter;

import java.util.ArrayList;

public class BackupSelectFragment extends ListFragment implements IFragmentWithDB {

	protected DBAdapter dbAdapter;
	private AssetDAO assetDAO;
	
	private Order order;
	
	public BackupSelectFragment() {
		// Stays null until bindDBService supplies it; loadBackup checks it to tell whether the
		// database is ready yet.
		assetDAO = null;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    return inflater.inflate(
	    		R.layout.fragment_backup_select, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached for loadBackup, which filters backups by the technology of the order's asset.
		order = ((StatusChangeActivity) getActivity()).getOrder();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Hides the activity's move-next action on this page, because moving forward happens by
		// picking a list item.
		if (menu != null)
			menu.findItem(R.id.menu_move_next).setVisible(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadBackup();
	}
	
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

		Asset backup = (Asset) getListAdapter().getItem(position);
		
		StatusChangeActivity statusChange = (StatusChangeActivity) getActivity();
		backup.setBranch(statusChange.getOrder().getBranch());
		backup.setClient(statusChange.getOrder().getClient());
		statusChange.getOrder().setBackupAsset(backup);
		statusChange.getOrderHistory().setBackupId(backup.getId());
		statusChange.moveNextPage();
    }
	
	private void loadBackup() {
		
		if (assetDAO != null && isAdded()) {
			
			AccountManager am = AccountManager.get(getActivity());
			// The first account of the app's account type supplies the COMPANY_ID user data that
			// scopes the backup search.
			Account account = am.getAccountsByType("ar.com.mineren.account")[0];
			String currentCompany = am.getUserData(account, "COMPANY_ID");
			
			// Backups are filtered by company and by the technology id of the generic article of
			// the order's asset.
			ArrayList<Asset> backups = assetDAO.findAvailableBackups(currentCompany, order.getAsset().getArticle().getGeneric().getTechnologyId());
			
			if (backups != null && backups.size() > 0) {
				
				BackupListAdapter backupListAdapter = new BackupListAdapter(getActivity(), backups);
				
				getListView().setEmptyView(getView().findViewById(android.R.id.empty));
				setListAdapter(backupListAdapter);
			
			} else {
				
				Toast.makeText(getActivity(), R.string.no_backup_available, Toast.LENGTH_LONG).show();
				// With no backup to choose, the status change cannot go on, so the user is told
				// and the whole activity is closed.
				getActivity().finish();				
			}
		}
	}

	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
		assetDAO = dbAdapter.getAssetDAO();		

		loadBackup();
	}
}
