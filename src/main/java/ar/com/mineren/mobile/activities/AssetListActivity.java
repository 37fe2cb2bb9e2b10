/*
 * Lists every stored asset, one row each with its brand name and serial number. The database
 * service is bound in onStart and unbound in onStop. The connection callback fetches the asset DAO
 * and builds the list, so the rows are rebuilt on each new connection.
 */
package ar.com.mineren.mobile.activities;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.Asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetListActivity extends ListActivity {

	private DBAdapter dbAdapter;
	/**
	 * Records whether a binding is live, so onStop unbinds only when there is one.
	 */
	private Boolean mBound = false;
	
	private AssetDAO assetDAO;
	
	/**
	 * Paired by index with from: the "equipo" value goes to clientText and "tag" goes to
	 * assetText.
	 */
	final int[] to = new int[]{R.id.clientText, R.id.assetText };
	final String[] from = new String[]{ "equipo", "tag" };
	/**
	 * Maps each row position to that asset's serial number; rebuilt by every loadAssets call.
	 */
	SparseArray<String> tagEquipo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asset_list);		
	}
	
	private void loadAssets(){
		List<Asset> assetList = assetDAO.findAll();
		
		tagEquipo = new SparseArray<String>();
		List<Map<String, String>> prepAssetList = new ArrayList<Map<String, String>>();
		int i =0;
		for(Asset asset : assetList){
			Map<String, String> item = new HashMap<String, String>();
			tagEquipo.put(i,  asset.getSerialNumber());
			// The brand name goes under the "equipo" key and so appears in clientText.
			item.put( from[0], asset.getArticle().getBrand().getName());
			item.put( from[1], asset.getSerialNumber());
			prepAssetList.add( item );
			i++;
		}
		
	    SimpleAdapter assetAdapter = new SimpleAdapter(this, prepAssetList, R.layout.row_equipos, from, to);
	    assetAdapter.notifyDataSetChanged();
	    setListAdapter(assetAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
				
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bind to DBAdapter
        Intent intent = new Intent(this, DBAdapter.class);
        // Binding is asynchronous; the list fills only when onServiceConnected runs.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return true;
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to DBAdapter, cast the IBinder and get the DBAdapter instance
            DBAdapter.DBLocalBinder binder = (DBAdapter.DBLocalBinder) service;
            // The DAO and the list can be used only from this point, after the binder returns the
            // service.
            dbAdapter = binder.getService();
            mBound = true;
            assetDAO = dbAdapter.getAssetDAO();
            loadAssets();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag means onStop will not try to unbind a connection that was lost.
            mBound = false;
        }
    };

	
}
