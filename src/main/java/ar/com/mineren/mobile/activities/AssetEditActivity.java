/*
 * Lets the user change an asset's sector description and connection type, and stores the
 * difference as a change request queued for upload. onCreate binds the views, but data loads only
 * after the database service binds: loadSpinners runs first, then loadAsset, because loadAsset
 * selects from and edits the adapter and id list that loadSpinners builds. Saving compares the
 * inputs with the old values captured in loadAsset. If either differs, it saves or updates the
 * asset's single change request, replaces its pending upload records and returns the edited asset
 * and sector to the caller.
 */
package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.AssetChangeRequestDAO;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.ConnectionTypeDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.ConnectionType;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Activity that represents the UI that allows the user update an asset's information.
 * */
public class AssetEditActivity extends BaseInternalActivity {
	public static final String EXTRA_ASSET_KEY = "ASSET";
	public static final String EXTRA_SECTOR_KEY = "SECTOR";
	public static final String LOG_TAG = "AssetEditActivity";

	private Asset asset;
	private Sector sector;

	private TextView assetDetailsTextView;
	private EditText sectorEdit;
    private Spinner connectionTypeSpinner;
    private TextView countersTextView;

	private ArrayAdapter<String> connectionTypeAdapter;

	/**
	 * Parallel to the spinner entries: the id at index i belongs to the description at spinner
	 * position i.
	 */
	private ArrayList<Integer> connectionTypeIDs;

	/**
	 * Values captured in loadAsset; saveChangeRequest compares the inputs with them, and
	 * connection type 0 means none.
	 */
	private String sectorOldValue = "";
	private Integer connectionTypeOldValue = 0;

	private AssetCounterDAO assetCounterDAO;
	private AssetChangeRequestDAO assetChangeRequestDAO;
	private ConnectionTypeDAO connectionTypeDAO;
	private SyncUploadDAO syncUploadDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_asset_edit);

		assetDetailsTextView = findViewById(R.id.assetFullDetailsTextView);
		sectorEdit = findViewById(R.id.sectorEdit);
        connectionTypeSpinner = findViewById(R.id.connectionTypeSpinner);
        countersTextView = findViewById(R.id.countersTextView);

		asset = getIntent().getParcelableExtra(EXTRA_ASSET_KEY);
		sector = getIntent().getParcelableExtra(EXTRA_SECTOR_KEY);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.asset_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// If the input is invalid, a toast appears and control falls through to the checks below,
		// so the screen stays open.
		if (id == R.id.menu_save && validateInput()) {
			saveChangeRequest();
            Intent resultIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putParcelable(AssetEditActivity.EXTRA_ASSET_KEY, this.asset);
            extras.putParcelable(AssetEditActivity.EXTRA_SECTOR_KEY, this.sector);
            resultIntent.putExtras(extras);
            setResult(RESULT_OK, resultIntent);
            finish();
		}
		
		if(id == android.R.id.home){
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void loadAsset() {
		asset = getIntent().getParcelableExtra(EXTRA_ASSET_KEY);
        Sector sector = getIntent().getParcelableExtra(EXTRA_SECTOR_KEY);
		this.sector = sector;
		// With no sector the old value is "", so any non-blank entry counts as a change.
		sectorOldValue = sector != null ? sector.getDescription() : "";
		connectionTypeOldValue = asset.getConnectionType() != null ? asset.getConnectionType().getId() : 0;

        ArrayList<AssetCounter> assetCounters = assetCounterDAO.getAssetCountersWithClass(asset);
        // Builds one line per counter, so a counter whose class is named A with value 1200 adds
        // "A: 1200" and a newline.
        String counters = new String();
        for (AssetCounter counter : assetCounters) {
            counters += counter.getCounterClass().getName() + ": " + counter.getValue() + "\n";
        }

		assetDetailsTextView.setText("ID: " + asset.getId() +
										"\nSerial: " + asset.getSerialNumber() +
										"\nMarca: " + asset.getArticle().getBrand().getName());
		if(sector != null ){
			sectorEdit.setText(sector.getDescription());
		}

		if(asset.getConnectionType()!=null){
			// The selection is made by description text, and the matching spinner position is also
			// the index into connectionTypeIDs.
			int spinnerPosition = connectionTypeAdapter.getPosition(asset.getConnectionType().getDescripcion());
			connectionTypeSpinner.setSelection(spinnerPosition);
		} else {
			// An empty first entry stands for no connection type, so the first real one is not
			// taken as chosen.
			connectionTypeAdapter.insert("", 0);
			// Keeps the id list aligned with the new first entry: position 0 maps to id 0, which
			// equals connectionTypeOldValue, so leaving it untouched reports no change.
			connectionTypeIDs.add(0, 0);
		}

        countersTextView.setText(counters);
	}

	/**
	 * Fills the spinner and connectionTypeIDs together from findAll, in the same order, so
	 * positions and ids stay paired.
	 */
	public void loadSpinners(){

        List<ConnectionType> connectionTypeList = connectionTypeDAO.findAll();

        List<String> connectionTypeNamesString = new ArrayList<String>();
		connectionTypeIDs = new ArrayList<Integer>();
		for (ConnectionType connectionType : connectionTypeList){
            connectionTypeNamesString.add(connectionType.getDescripcion());
			connectionTypeIDs.add(connectionType.getId());
		}

		connectionTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, connectionTypeNamesString);
		connectionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		connectionTypeSpinner.setAdapter(connectionTypeAdapter);

	}
	
	@Override
	protected void onDBServiceBounded() {
		assetCounterDAO = dbAdapter.getAssetCounterDAO();
		assetChangeRequestDAO = dbAdapter.getSectorChangeRequestDAO();
        connectionTypeDAO = dbAdapter.getConnectionTypeDAO();
		syncUploadDAO = dbAdapter.getSyncUploadDAO();

		// The order matters, because loadAsset reads connectionTypeAdapter and connectionTypeIDs,
		// which are created here.
		loadSpinners();
		loadAsset();
	}
	
	/**
	 * Text made only of whitespace is rejected like empty text.
	 */
	private Boolean validateInput(){
		// Sector
		if (sectorEdit.getText().toString().trim().equals("")) {
			Toast.makeText(this, R.string.enter_valid_sector_name, Toast.LENGTH_SHORT).show();
			return false;
		}	
		
		return true;
	}

	private void saveChangeRequest(){
		Integer selectedConnectionTypeId = connectionTypeIDs.get(connectionTypeSpinner.getSelectedItemPosition());
		// The sector text is compared untrimmed, while the stored description below is trimmed.
		if (sectorOldValue.equals(sectorEdit.getText().toString()) && connectionTypeOldValue.equals(selectedConnectionTypeId)) {
			Log.d(LOG_TAG, "No changes");
		}else{
			// An existing request for this asset is reused, so each asset keeps one pending
			// request that gathers all of its changes.
			AssetChangeRequest assetChangeRequest = assetChangeRequestDAO.findByAsset(asset);
			if(assetChangeRequest==null){
				assetChangeRequest = new AssetChangeRequest();
				assetChangeRequest.setAssetId(asset.getId());
			}
			assetChangeRequest.setAsset(asset);

			if (!sectorOldValue.equals(sectorEdit.getText().toString())) {
				// The local sector is updated as well, so the result intent carries the new
				// description back to the caller.
				assetChangeRequest.setOldSector(sector);
				assetChangeRequest.setNewSectorDescription(sectorEdit.getText().toString().trim());
				if (sector != null) {
					sector.setDescription(sectorEdit.getText().toString().trim());
				}
			}

			if (!connectionTypeOldValue.equals(selectedConnectionTypeId)){
				assetChangeRequest.setConnectionTypeId(selectedConnectionTypeId);
				// The asset itself gets the new type, and it is returned to the caller in the
				// result.
				asset.setConnectionType(connectionTypeDAO.getById(selectedConnectionTypeId));
			}

			assetChangeRequestDAO.saveOrUpdate(assetChangeRequest);

			// Create SyncUpload
			try {
				// Delete old change request records
				syncUploadDAO.deleteEntityRecords("ACR", asset.getId());

				// Create SyncUpload
				SyncUpload syncUpload = new SyncUpload();
				// The asset's earlier "ACR" records are deleted just above, so only this latest
				// request is queued. Its JSON includes the current account's credentials.
				syncUpload.setActionType("PA");
				syncUpload.setJson(APIContract.AssetChangeRequest.toJSON(assetChangeRequest, getAuthCredentials(getCurrentAccount())).toString());
				syncUpload.setEntity("ACR");
				syncUpload.setEntityId(asset.getId());
				syncUploadDAO.save(syncUpload);
			} catch (JSONException e) {
				// The change request is already saved at this point; only the upload record is
				// skipped.
				Log.e(LOG_TAG, "Error to Parce JSON");
			}
		}
	}

}
