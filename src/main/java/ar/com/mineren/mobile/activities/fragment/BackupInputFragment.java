/*
 * Wizard page that asks for a serial number and accepts it only if it has at least six characters.
 * On save it copies the serial into the activity's order and into the holder's order history. No
 * database access is needed.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

public class BackupInputFragment extends WizardPageFragment implements IFragmentWithDB {

	private TextView backupSerialNumberText;

	public BackupInputFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_backup_input, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up through the activity's view hierarchy once the activity exists.
		backupSerialNumberText = getActivity().findViewById(R.id.backupSerialText);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public Boolean validateInput() {
		// Only the length is checked: "AB1234" passes and "12345" fails, with no check on which
		// characters are used.
		if (backupSerialNumberText.getText().length() < 6) {
			Toast.makeText(getActivity(), R.string.must_enter_valid_serial, Toast.LENGTH_LONG).show();

			return false;
		}

		return true;
	}


	@Override
	public void saveData(IStatusChangeDataHolder holder) {

		// The order is taken from the activity; the new history, which is saved and uploaded,
		// gets the serial too.
		Order order = ((StatusChangeActivity) getActivity()).getOrder();

		order.setBackupSerialNumber(backupSerialNumberText.getText().toString());
		holder.getOrderHistory().setBackupSerialNumber(order.getBackupSerialNumber());
	}

	/**
	 * Empty because this page reads and writes nothing in the database.
	 */
	@Override
	public void bindDBService(DBAdapter dbService) {

	}

}
