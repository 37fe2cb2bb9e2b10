/*
 * Collects new counter readings for a single asset supplied by AssetCountersRecoveryActivity, one
 * numeric input per available counter class. The DAO binding and view creation can arrive in
 * either order, so prepareCounters and loadCounterClases are called from both onActivityCreated
 * and bindDBService and do nothing until their inputs exist. validateInput rejects empty or
 * non-numeric fields with a toast and asks for confirmation when a reading is below the stored
 * one. Confirming sets secondValidation and moves on. saveData then builds one AssetCounter per
 * input and hands the list to the activity.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.AssetCountersRecoveryActivity;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.AssetCounterClass;
import ar.com.mineren.mobile.view.IAssetCountersRecoveryDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AssetCountersRecoveryFragment extends WizardPageFragment implements IFragmentWithDB {

	private static final String LOG_TAG = "CountersRecFragment";
	private static final String STATE_AVAIL_CNTR_CLASSES = "AVAIL_CNTR_CLASSES";
	private static final String STATE_ACTIVE_ASSET_COUNTERS = "ACTIVE_ASSET_COUNTERS";

	public Boolean secondValidation = false;

	private AssetCounterDAO assetCounterDAO;
	/**
	 * null doubles as the "not loaded yet" marker checked by prepareCounters.
	 */
	private ArrayList<AssetCounterClass> availCntrClasses = null;
	private LinearLayout countersLinearLayout;
	/**
	 * Set only on a fresh start; after a restore it stays null and the classes come from the
	 * bundle instead.
	 */
	private Asset asset = null;
	private DatePicker counterDatePicker;
	private ArrayList<AssetCounter> assetCounters = new ArrayList<>();
	/**
	 * Maps counter class id to the last stored reading, or 0 when none is known.
	 */
	private SparseArray activeAssetCounters;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_asset_counters_recovery, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		countersLinearLayout = getActivity().findViewById(R.id.countersLayout);
		counterDatePicker = getActivity().findViewById(R.id.assetDatePicker);

		// The reading date is shown but cannot be edited; saveData reads it from the picker.
		counterDatePicker.setEnabled(false);

		activeAssetCounters = new SparseArray();

		if (savedInstanceState != null) {
			availCntrClasses = savedInstanceState.getParcelableArrayList(STATE_AVAIL_CNTR_CLASSES);
			// Restored maps come from onSaveInstanceState; since asset stays null, prepareCounters
			// will not query again.
			activeAssetCounters = savedInstanceState.getSparseParcelableArray(STATE_ACTIVE_ASSET_COUNTERS);
		}
		else {
			asset = ((AssetCountersRecoveryActivity) getParentActivity()).getAsset();
			prepareCounters();
		}

		loadCounterClases();
	}

	/**
	 * Loads classes and stored readings only when the asset and the DAO are both present and
	 * nothing is loaded yet. Whichever of onActivityCreated and bindDBService runs second does the
	 * query, and the null check stops a repeat.
	 */
	public void prepareCounters() {
		if (asset != null && assetCounterDAO != null && availCntrClasses == null) {
			availCntrClasses = assetCounterDAO.findAvailableClassesForAsset(asset);
			setActiveAssetCounters(asset);
		}
	}

	@Override
	public Boolean validateInput() {
		if (secondValidation) {
			secondValidation = false;
			return super.validateInput();
		}

		boolean showConfirmDialog = false;

		for (int i = 0; i < countersLinearLayout.getChildCount(); ++i) {

			View view = countersLinearLayout.getChildAt(i);

			if (view instanceof EditText && view.getTag() instanceof AssetCounterClass) {
				EditText et = (EditText) view;
				AssetCounterClass cntrCls = (AssetCounterClass) view.getTag();
				int newCounterValue = 0;

				try {
					// Unlike the order wizard, an empty field is rejected outright here, with no
					// dialog asking for a reason.
					if (et.getText().toString().equals("")) {
						Toast.makeText(getActivity(), R.string.please_add_valid_counter, Toast.LENGTH_SHORT).show();
						return false;
					}
					else {
						newCounterValue = Integer.parseInt(et.getText().toString());
					}
				}
				catch (NumberFormatException e) {
					Toast.makeText(getActivity(), R.string.please_add_valid_counter, Toast.LENGTH_SHORT).show();
					return false;
				}

				// A typed 80 against a stored 100 sets showConfirmDialog; equal or higher values
				// pass.
				int activeCounterValue = (int) activeAssetCounters.get(cntrCls.getCounterClass().getId());

				if (activeCounterValue > newCounterValue) {
					showConfirmDialog = true;
				}
			}
		}

		if (showConfirmDialog) {
			askForCounter(getActivity());
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Confirming accepts the lower readings and retries the page with secondValidation set; Cancel
	 * keeps the user on the page.
	 */
	private void askForCounter(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.advice);
		alertDialogBuilder.setMessage(R.string.ask_for_counter_message);
		alertDialogBuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						secondValidation = true;
						moveNextPage();

						dialog.dismiss();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialogBuilder.show();
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void saveData(IAssetCountersRecoveryDataHolder holder) {

		// Taken from the holder rather than the field, so saving also works after a restore, when
		// the field is null.
		Asset asset = holder.getAsset();

		int day = counterDatePicker.getDayOfMonth();
		int month = counterDatePicker.getMonth();
		int year = counterDatePicker.getYear();

		Calendar calendar = Calendar.getInstance();
		// DatePicker and Calendar both number months from zero, so the values pass through
		// unchanged.
		calendar.set(year, month, day);

		Date date = calendar.getTime();

		// Cleared so repeated saves do not duplicate readings.
		assetCounters.clear();

		for (int i = 0; i < countersLinearLayout.getChildCount(); ++i) {

			View view = countersLinearLayout.getChildAt(i);

			if (view instanceof EditText && view.getTag() instanceof AssetCounterClass) {
				AssetCounterClass cntrCls = (AssetCounterClass) view.getTag();
				EditText et = (EditText) view;

				AssetCounter cntr = new AssetCounter();

				cntr.setDate(date);
				cntr.setAssetId(asset.getId());
				cntr.setScaleId(cntrCls.getScaleId());
				cntr.setCounterClassId(cntrCls.getCounterClass().getId());
				cntr.setTakeTypeId(AssetCounter.TAKE_TYPE_TECHNICAL_SERVICE); // Toma a demanda

				int counterValue = 0;

				try {
					counterValue = Integer.parseInt(et.getText().toString());
				}
				catch (NumberFormatException e) {
					// A value that cannot be parsed is logged and saved as 0.
					Log.e(LOG_TAG, "Error parsing counter.", e);
				}

				cntr.setValue(counterValue);

				assetCounters.add(cntr);
			}
		}

		((AssetCountersRecoveryActivity) getParentActivity()).setAssetCounters(assetCounters);
	}

	/**
	 * May run before or after onActivityCreated, so it repeats the preparation and view building
	 * that the guards make idempotent.
	 */
	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		// Hookeo el DAO
		assetCounterDAO = dbAdapter.getAssetCounterDAO();
		prepareCounters();
		loadCounterClases();
	}

	/**
	 * Returns the same list instance that saveData refills.
	 */
	public ArrayList<AssetCounter> getAssetCounters() {
		return assetCounters;
	}

	private void loadCounterClases() {
		// The layout is null before onActivityCreated, and the child-count check stops a second
		// set of inputs when both callers reach this point with data.
		if (availCntrClasses != null && countersLinearLayout != null && countersLinearLayout.getChildCount() == 0) {
			for (AssetCounterClass ccls : availCntrClasses) {
				TextView labelText = new TextView(getActivity());
				labelText.setText(ccls.getCounterClass().getName());
				countersLinearLayout.addView(labelText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				EditText counterText = new EditText(getActivity());
				counterText.setInputType(InputType.TYPE_CLASS_NUMBER);
				counterText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				// The tag links each input to its counter class for validateInput and saveData.
				counterText.setTag(ccls);
				counterText.setSelectAllOnFocus(true);

				countersLinearLayout.addView(counterText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(STATE_AVAIL_CNTR_CLASSES, availCntrClasses);
		outState.putSparseParcelableArray(STATE_ACTIVE_ASSET_COUNTERS, activeAssetCounters);

		super.onSaveInstanceState(outState);
	}

	/**
	 * A new asset (id 0) skips the DAO, so every class gets 0. Otherwise, classes missing from the
	 * stored readings also get 0 from SparseIntArray.get.
	 */
	private void setActiveAssetCounters(Asset asset) {
		SparseIntArray activeCountersArray = new SparseIntArray();

		if (asset.getId() != 0) {
			activeCountersArray = assetCounterDAO.getAssetCounters(asset);
		}

		if (availCntrClasses != null) {
			for (int i = 0; i < availCntrClasses.size(); ++i) {
				int counterClassId = availCntrClasses.get(i).getCounterClass().getId();
				int counterValue = activeCountersArray.size() > 0 ? activeCountersArray.get(counterClassId) : 0;

				activeAssetCounters.put(counterClassId, counterValue);
			}
		}
	}

}
