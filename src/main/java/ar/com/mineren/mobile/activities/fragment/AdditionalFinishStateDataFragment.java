/*
 * Wizard page that collects extra data when an order reaches its finish state: a sector, an
 * optional pre-corrective motive and whether to change the spare counter. onActivityCreated binds
 * the views and prefills the sector from the parent StatusChangeActivity's order. validateInput
 * guards the fields. saveData writes into the IStatusChangeDataHolder and creates a sector change
 * request only when the text differs from the order's original sector.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

public class AdditionalFinishStateDataFragment extends WizardPageFragment{
	
	public static final String LOG_TAG = "AdditionalDataFragment";
	
	private EditText sectorEdit;
	private EditText preCorrectiveEdit;
	/**
	 * Sector of the order as loaded, or null when the order has none; it drives both the prefill
	 * and the change check in saveData.
	 */
	private Sector sector = null;

	private CheckBox changeSpareCounterCheckBox;
	private CheckBox preCorrectiveCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_additional_finish_state_data, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		sectorEdit = getActivity().findViewById(R.id.sectorEdit);
		preCorrectiveCheckBox = getActivity().findViewById(R.id.preCorrectiveCheckBox);
		preCorrectiveEdit = getActivity().findViewById(R.id.preCorrectiveEdit);
		// The motive field's visibility follows the checkbox on each click; until the first click
		// its visibility is whatever the layout sets.
		preCorrectiveCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AdditionalFinishStateDataFragment.this.onCheckBoxClicked(v);
			}
		});
		
		changeSpareCounterCheckBox = getActivity().findViewById(R.id.changeSpareCounterCheckBox);
		
		StatusChangeActivity parentActivity = (StatusChangeActivity)getParentActivity();
		sector = parentActivity.getOrder().getSector();
		//Prepopulate form
		sectorEdit.setText(sector!=null ? this.sector.getDescription() : "");
		
	}

	@Override
	public Boolean validateInput() {
		
		String sectorString = sectorEdit.getText().toString();
		String preCorrectiveString = preCorrectiveEdit.getText().toString();
		
		//If user left text field empty
		if(validateEmptyString(sectorString)){
			Toast.makeText(getActivity(), R.string.enter_valid_sector_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The motive is required only while the box is checked; an unchecked box passes whatever
		// the field holds.
		if ((preCorrectiveCheckBox.isChecked()) && (validateEmptyString(preCorrectiveString))){
			Toast.makeText(getActivity(), R.string.enter_valid_pre_corrective_motive, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void saveData(IStatusChangeDataHolder dataHolder) {
		
		String sectorString = sectorEdit.getText().toString();
		//Validate if user changed something
		if ((sector!=null) && (sectorString.equals((sector.getDescription())))){
			Log.d(LOG_TAG,"Sector asset  has no changes.");
		}else{
			Asset asset = dataHolder.getOrder().getAsset();
			AssetChangeRequest acr = new AssetChangeRequest();
			acr.setAssetId(asset.getId());
			acr.setAsset(asset);
			acr.setOldSector(this.sector);
			acr.setNewSectorDescription(sectorString);
			dataHolder.setSectorChangeRequest(acr);
			Log.i(LOG_TAG,"Sector asset has changed.");
			
		}
		
		// When unchecked, no motive is written at all, so the holder keeps whatever value it
		// already had.
		if (preCorrectiveCheckBox.isChecked()){
			dataHolder.setPreCorrectiveMotive(preCorrectiveEdit.getText().toString());
		}
	
		// The spare counter flag is written on every save, checked or not.
		dataHolder.setChangeSpareCounter(changeSpareCounterCheckBox.isChecked());
		
	}
	
	public void onCheckBoxClicked(View v) {
		if (preCorrectiveCheckBox.isChecked()){
			preCorrectiveEdit.setVisibility(View.VISIBLE);
		} else{
			preCorrectiveEdit.setVisibility(View.GONE);
		}
    }
	
	private Boolean validateEmptyString(String stringToValidate){
		// Whitespace-only input counts as empty: "  " has length 2 but trims to length 0.
		return TextUtils.isEmpty(stringToValidate) || (stringToValidate.trim().length() == 0);
	}

}
