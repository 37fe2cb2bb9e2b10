/*
 * Builds one numeric field per counter class that is available for the order's active asset. It
 * checks the typed readings against the asset's last stored readings and turns them into
 * AssetCounter records for the status-change activity. onActivityCreated fills availCntrClasses
 * and activeAssetCounters from the saved-state bundle or from the DAO, and loadCounterClases then
 * adds a label and an EditText for each class. validateInput and saveData both walk the layout's
 * children and read only the EditTexts tagged with their AssetCounterClass. A lower reading or an
 * empty field opens a dialog, and confirming it lets the next validateInput call go straight to
 * the superclass check.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.AssetCounterClass;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AssetCounterFragment extends WizardPageFragment implements IFragmentWithDB {

	/**
	 * Set by bindDBService and used only on a fresh start in onActivityCreated, so binding must
	 * happen before that callback.
	 */
	private AssetCounterDAO assetCounterDAO;

	/**
	 * Set to true by a dialog confirmation; the next validateInput consumes it, resets it and
	 * skips the counter checks that one time.
	 */
	public Boolean secondValidation = false;

	/**
	 * Holds alternating TextView label and EditText input pairs, one pair per available counter
	 * class.
	 */
	private LinearLayout assetCountersLinearLayout;

	/**
	 * Rebuilt by each saveData and passed to the parent activity; getAssetCounters returns this
	 * same list instance.
	 */
	private ArrayList<AssetCounter> assetCounters = new ArrayList<>();
	private ArrayList<AssetCounterClass> availCntrClasses;
	/**
	 * Maps counter class id to the asset's last stored reading, or 0 when none is known; values
	 * are boxed and read back with an (int) cast.
	 */
	private SparseArray activeAssetCounters;

	private DatePicker counterDatePicker;
	private static final String STATE_AVAIL_CNTR_CLASSES = "AVAIL_CNTR_CLASSES";
	private static final String STATE_ACTIVE_ASSET_COUNTERS = "ACTIVE_ASSET_COUNTERS";
	/**
	 * Reason typed in the empty-counter dialog; saveData appends it to the history notes once for
	 * every empty field.
	 */
	private String missingCounterMotive;

	public AssetCounterFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_asset_counter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		assetCountersLinearLayout = getActivity().findViewById(R.id.assetCountersLinearLayout);
		counterDatePicker = getActivity().findViewById(R.id.counterDatePicker);

		// The date cannot be changed by the user, but saveData still reads its current value as
		// the reading date.
		counterDatePicker.setEnabled(false);

		// Created before the branch so that setActiveAssetCounters has a map to fill; on restore
		// the bundled map replaces it.
		activeAssetCounters = new SparseArray();

		if (savedInstanceState != null) {
			// On recreation both collections come back from onSaveInstanceState, so the DAO is not
			// queried again.
			availCntrClasses = savedInstanceState.getParcelableArrayList(STATE_AVAIL_CNTR_CLASSES);
			activeAssetCounters = savedInstanceState.getSparseParcelableArray(STATE_ACTIVE_ASSET_COUNTERS);
		}
		else {
			Order order = ((StatusChangeActivity) getParentActivity()).getOrder();
			availCntrClasses = assetCounterDAO.findAvailableClassesForAsset(order.getActiveAsset());
			// Must run after availCntrClasses is set, because it iterates that list.
			setActiveAssetCounters(order);
		}

		loadCounterClases();
	}

	@Override
	public Boolean validateInput() {
		if (secondValidation) {
			secondValidation = false;
			return super.validateInput();
		}

		Order order = ((StatusChangeActivity) getActivity()).getOrder();
		boolean showConfirmDialog = false;

		// Children alternate label and input, so the instanceof and tag check selects only the
		// counter inputs.
		for (int i = 0; i < assetCountersLinearLayout.getChildCount(); ++i) {

			View view = assetCountersLinearLayout.getChildAt(i);

			if (view instanceof EditText && view.getTag() instanceof AssetCounterClass) {
				EditText et = (EditText) view;
				AssetCounterClass cntrCls = (AssetCounterClass) view.getTag();
				int newCounterValue = 0;

				try {
					// An empty field is not rejected outright. The dialog asks for a reason, and
					// its OK stores it in missingCounterMotive and retries the page.
					if (et.getText().toString().equals("")) {
						counterEmpty(getActivity());
						// Returns at the first empty field, so later fields are not checked until
						// the dialog retries the page.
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

				// Si estamos agregando un activo nuevo entonces podemos mandar en 0 incluso los contadores
				// que son mayores a 0 puesto que aun no estamos cargando el contador
				if (order.getActiveAsset().getId() == 0) {
					continue;
				}

				// Compares the typed value with the stored one; with a stored 1500 and a typed
				// 1200, 1500 > 1200 and the confirmation is needed.
				int activeCounterValue = (int) activeAssetCounters.get(cntrCls.getCounterClass().getId());

				// Only a decrease needs confirmation, and equal readings pass; the loop finishes
				// first so that one dialog covers every lowered field.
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
	 * Asks for a reason when a counter field is empty. A blank or whitespace-only reason only
	 * shows a toast and leaves secondValidation unset, so the page does not advance.
	 */
	private void counterEmpty(Context context) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.no_counter_prompt, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);

		alertDialogBuilder.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String inputText = userInput.getText().toString();
								// isEmpty catches "" and the trim catches input made only of
								// spaces, such as "   ".
								if (TextUtils.isEmpty(inputText) || inputText.trim().length() == 0) {
									Toast.makeText(getActivity(), R.string.please_add_motive, Toast.LENGTH_SHORT).show();
								}
								else {
									missingCounterMotive = inputText;
									// Set before moveNextPage, so the next validateInput call
									// returns the superclass result instead of reopening a dialog.
									secondValidation = true;
									moveNextPage();

									dialog.dismiss();
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		alertDialogBuilder.create().show();
	}


	/**
	 * Confirming here accepts readings lower than the stored ones and retries the page with
	 * secondValidation set; Cancel leaves the user on the page.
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
	public void saveData(IStatusChangeDataHolder holder) {

		Order order = holder.getOrder();

		// DatePicker months are zero-based like Calendar's, so the values pass straight into
		// calendar.set without adjustment.
		int day = counterDatePicker.getDayOfMonth();
		int month = counterDatePicker.getMonth();
		int year = counterDatePicker.getYear();

		// getInstance starts at the current time, and set changes only the date fields, so the
		// current time of day is kept.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);

		Date date = calendar.getTime();

		// Cleared first so that repeated saves replace the readings instead of adding duplicates.
		assetCounters.clear();

		for (int i = 0; i < assetCountersLinearLayout.getChildCount(); ++i) {

			View view = assetCountersLinearLayout.getChildAt(i);

			if (view instanceof EditText && view.getTag() instanceof AssetCounterClass) {
				AssetCounterClass cntrCls = (AssetCounterClass) view.getTag();
				EditText et = (EditText) view;

				// An empty field gets no counter; its reason goes to the notes and the other
				// fields are still saved.
				if (et.getText().toString().equals("")) {
					holder.getOrderHistory().setNotes(holder.getOrderHistory().getNotes() + " Motivo faltante de contador: " + missingCounterMotive.toString());
					continue;
				}

				AssetCounter cntr = new AssetCounter();

				cntr.setDate(date);
				cntr.setAssetId(order.getActiveAsset().getId());

				// En caso de que sea un activo nuevo, se le pega el backupSerialNumber
				if (order.getActiveAsset().getId() == 0) {
					cntr.setSerialNumber(order.getBackupSerialNumber());
				}

				cntr.setOrderId(order.getId());
				cntr.setScaleId(cntrCls.getScaleId());
				cntr.setCounterClassId(cntrCls.getCounterClass().getId());
				cntr.setTakeTypeId(AssetCounter.TAKE_TYPE_TECHNICAL_SERVICE); // Toma a demanda
				int counterValue = 0;

				// validateInput has already rejected non-numeric text; if parsing fails anyway,
				// the value stays 0.
				try {
					counterValue = Integer.parseInt(et.getText().toString());
				}
				catch (NumberFormatException e) {}

				cntr.setValue(counterValue);

				assetCounters.add(cntr);
			}
		}

		((StatusChangeActivity) getParentActivity()).setAssetCounters(assetCounters);
	}

	/**
	 * The DAO is stored here and is needed by onActivityCreated on a fresh start.
	 */
	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		// Hookeo el DAO
		assetCounterDAO = dbAdapter.getAssetCounterDAO();

	}

	/**
	 * Returns the live list that saveData refills, not a copy.
	 */
	public ArrayList<AssetCounter> getAssetCounters() {
		return assetCounters;
	}

	/**
	 * With no available classes, no inputs are added and validation and saving have nothing to
	 * process.
	 */
	private void loadCounterClases() {
		if (availCntrClasses != null) {
			for (AssetCounterClass ccls : availCntrClasses) {
				TextView labelText = new TextView(getActivity());
				labelText.setText(ccls.getCounterClass().getName());
				assetCountersLinearLayout.addView(labelText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				EditText counterText = new EditText(getActivity());
				// A plain number input type without the signed flag keeps the keyboard to unsigned
				// digits.
				counterText.setInputType(InputType.TYPE_CLASS_NUMBER);
				counterText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				// The tag carries the counter class, which validateInput and saveData read back to
				// match each input to its class.
				counterText.setTag(ccls);
				// Selecting all on focus lets a new value replace the old text in one step.
				counterText.setSelectAllOnFocus(true);
				assetCountersLinearLayout.addView(counterText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
	 * Fills activeAssetCounters with the last stored reading per available class; a new asset (id
	 * 0) skips the DAO and every class gets 0. With stored {5: 1200} and classes 5 and 7, the
	 * result is 5→1200 and 7→0.
	 */
	private void setActiveAssetCounters(Order order) {
		SparseIntArray activeCountersArray = new SparseIntArray();

		if (order.getActiveAsset().getId() != 0) {
			activeCountersArray = assetCounterDAO.getAssetCounters(order.getActiveAsset());
		}

		if (availCntrClasses != null) {
			for (int i = 0; i < availCntrClasses.size(); ++i) {
				int counterClassId = availCntrClasses.get(i).getCounterClass().getId();
				// An empty lookup gives 0, and SparseIntArray.get also returns 0 for a missing
				// key.
				int counterValue = activeCountersArray.size() > 0 ? activeCountersArray.get(counterClassId) : 0;

				activeAssetCounters.put(counterClassId, counterValue);
			}
		}
	}

}
