/*
 * Collects who approves the closing of an order, as one page of the status-change wizard.
 * onCreateView binds three text fields. validateInput rejects blank entries with a toast, and
 * saveData writes the trimmed texts into the holder's OrderHistory. Both methods read the views
 * bound in onCreateView, so they only work after the view has been created.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

import java.util.Date;

/**
 * Pagina del wizard de cambio de estado con la conformidad del cierre (estado 500):
 * nombre, apellido y legajo de quien aprueba.
 */
public class OrderApprovalFragment extends WizardPageFragment {

	/**
	 * Set in onCreateView and null before it, like the two fields below.
	 */
	private TextView approvalNameText;
	private TextView approvalLastNameText;
	private TextView approvalIdentText;

	public OrderApprovalFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_approval, container, false);

		approvalNameText = view.findViewById(R.id.approvalNameText);
		approvalLastNameText = view.findViewById(R.id.approvalLastNameText);
		approvalIdentText = view.findViewById(R.id.approvalIdentText);

		return view;
	}

	@Override
	public Boolean validateInput() {
		// Trimming first means input made only of spaces counts as empty; the name has its own
		// message, shown before the other fields are checked.
		if (approvalNameText.getText().toString().trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.approval_name_required, Toast.LENGTH_LONG).show();
			return false;
		}

		// Last name and ident share one message, so a blank in either one fails with the same
		// toast.
		if (approvalLastNameText.getText().toString().trim().isEmpty()
				|| approvalIdentText.getText().toString().trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.must_complete_approval, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	@Override
	public void saveData(IStatusChangeDataHolder dataHolder) {
		OrderHistory orderHistory = dataHolder.getOrderHistory();

		// Values are stored trimmed, matching what validateInput checked, so "  Ana " is saved as
		// "Ana".
		orderHistory.setApprovalName(approvalNameText.getText().toString().trim());
		orderHistory.setApprovalLastName(approvalLastNameText.getText().toString().trim());
		orderHistory.setApprovalIdent(approvalIdentText.getText().toString().trim());
		// The approval date is the moment saveData runs, not when the fields were typed.
		orderHistory.setApprovalDate(new Date());
	}
}
