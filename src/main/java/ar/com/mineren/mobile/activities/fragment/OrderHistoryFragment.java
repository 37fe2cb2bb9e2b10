/*
 * Shows one order history entry, passed in as a parcelable argument by newInstance and read back
 * in onCreate. onCreateView binds the views, and onViewStateRestored fills them from the entry.
 * The parts that need the database (closure causes and order cost) come from loadCauses and
 * loadOrderCost, which run both after view restoration and again when bindDBService supplies the
 * DAOs, so a later call can fill in what an earlier one skipped. Each loader does nothing while
 * the fragment is not added or its DAO is still null.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderCostDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.model.OrderCause;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.util.List;

/**
 * Fragmento auxiliar que permite visualizar las entradas del historial de una orden de trabajo.
 * 
 */

public class OrderHistoryFragment extends Fragment implements IFragmentWithDB {

	public static final String LOG_TAG = "OrderHistoryFragment";
	/**
	 * Argument key for the entry; newInstance writes it and onCreate reads it back.
	 */
	public static final String EXTRA_ORDER_HISTORY_KEY = "ORDER_HISTORY";

	private TextView dateValueText;
	private TextView statusValueText;
	private TextView assetOperativeValueText;
	private TextView taskValueText;
	private TextView notesValueText;
	private TextView causesValueText;
	private ImageView isSynchronized;
	
	/**
	 * Set once in onCreate from the arguments; every display method reads from it.
	 */
	private OrderHistory orderHistory;
	private List<OrderCause> causes = null;
	
	/**
	 * Stays null until bindDBService runs; while it is null, loadCauses shows an empty causes
	 * text.
	 */
	private OrderHistoryDAO orderHistoryDAO = null;

	private TextView failureCauseText;
	
	private LinearLayout failureCauseLayout;
	private LinearLayout approvalLayout;
	private LinearLayout costLayout;

	private TextView approvalValueText;

	private TextView costValueText;

	/**
	 * Stays null until bindDBService runs; while it is null, loadOrderCost leaves the cost,
	 * approval and failure-cause layouts untouched.
	 */
	private OrderCostDAO orderCostDAO = null;
	
	public static OrderHistoryFragment newInstance(OrderHistory orderHistory) {
		OrderHistoryFragment f = new OrderHistoryFragment();

		// Suministramos el entrada como argumento
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ORDER_HISTORY_KEY, orderHistory);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relies on the fragment having been built through newInstance, since getArguments() is
		// otherwise null.
		this.orderHistory = getArguments().getParcelable(EXTRA_ORDER_HISTORY_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.setHasOptionsMenu(true);

		View result = inflater.inflate(R.layout.fragment_order_history, container, false);

		dateValueText = result.findViewById(R.id.dateValueText);
		statusValueText = result.findViewById(R.id.statusValueText);
		assetOperativeValueText = result.findViewById(R.id.assetOperativeValueText);
		taskValueText = result.findViewById(R.id.taskValueText);
		notesValueText = result.findViewById(R.id.commentsValueText);
		causesValueText = result.findViewById(R.id.causesValueText);
		isSynchronized = result.findViewById(R.id.issynchronized);
		
		costLayout = result.findViewById(R.id.costLayout);
		costValueText = result.findViewById(R.id.costValueText);
		
		failureCauseLayout = result.findViewById(R.id.failureCauseLayout);
		failureCauseText = result.findViewById(R.id.failureCauseValueText);
		
		approvalLayout = result.findViewById(R.id.approvalLayout);
		approvalValueText = result.findViewById(R.id.approvalValueText);
		
		return result;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);
		
		// Runs after onCreateView, so the view fields are already bound when they are filled here.
		dateValueText.setText(DataUtils.convertDateToSQLFormat(this.orderHistory.getDate()));
		statusValueText.setText(this.orderHistory.getStatus().getDescription());
		assetOperativeValueText.setText(getString(this.orderHistory.isAssetOperative() ? R.string.yes : R.string.no));
		taskValueText.setText(this.orderHistory.getTask());
		notesValueText.setText(this.orderHistory.getNotes());
		
		// The plain cloud icon means unsynced: an update date exists and there is either no sync
		// date or one older than the update. For example, updated at 10:00 and synced at 09:00
		// gives compareTo < 0, so the plain cloud is shown; with no update date at all, the
		// checked cloud is shown.
		if (this.orderHistory.getLastUpdateDate() != null && (this.orderHistory.getLastSyncDate() == null || this.orderHistory.getLastSyncDate().compareTo(this.orderHistory.getLastUpdateDate())<0)) {
			isSynchronized.setImageResource(R.drawable.cloud);
		} else {
			isSynchronized.setImageResource(R.drawable.cloud_checked);
		}
		
		// Estado 500: cierre forzado
		if (this.orderHistory.getStatus().getId() == 500) {
			if (this.orderHistory.getFailureCause() != null){
			  failureCauseText.setText(this.orderHistory.getFailureCause().getDescription());
			}
			// Approver first and last name go on one line and the identifier on the next; the
			// layout holding this text is only made visible by loadOrderCost.
			approvalValueText.setText(orderHistory.getApprovalName() + " " + orderHistory.getApprovalLastName() + "\n" + orderHistory.getApprovalIdent());
		}

		// Load Order Cost and Causes
		this.loadOrderCost();
		// Cost is loaded before causes, the same order bindDBService uses; both calls are repeated
		// there once the DAOs exist.
		this.loadCauses();
	}

	private void loadCauses() {
		if (this.isAdded()) {
			if (orderHistoryDAO != null) {
				this.causes = this.orderHistoryDAO.findCausesByOrderHistory(this.orderHistory);
		
				StringBuilder causeStr = new StringBuilder();
				// Joins descriptions with a newline only between entries, so there is no trailing
				// newline and an empty list gives an empty text.
				for (OrderCause cause : this.causes) {
					if (causeStr.length()!=0)
						causeStr.append("\n");
					
					causeStr.append(cause.getDescription());
				}
				
				this.causesValueText.setText(causeStr.toString());
			} else {
				this.causesValueText.setText("");
			}
		}
	}
	
	private void loadOrderCost() {
		
		// The approval and failure-cause layouts are only shown from here, which needs the cost
		// DAO, an attached fragment and status 500.
		if (this.isAdded() && orderCostDAO != null && this.orderHistory.getStatus().getId() == 500) {
			approvalLayout.setVisibility(View.VISIBLE);
			failureCauseLayout.setVisibility(View.VISIBLE);
			
			if (isUserLender()) {

				// Stays empty if the cost lookup fails, so the finally block then clears the cost
				// text.
				String strCost = "";
				
				try {
					OrderCost orderCost = orderCostDAO.findByOrderId(this.orderHistory.getOrderId());
					
					// Total is distance times unit cost plus extra and service cost; for example
					// 10 km × 2.5 + 5 + 100 gives 130.0.
					double totalCost = orderCost.getDistanceAmount()*orderCost.getDistanceUnitCost() + orderCost.getExtraCost() + orderCost.getServiceCost();
					
					strCost = "Costo del Servicio: " +Double.toString(orderCost.getServiceCost()) +"\n"+
							   "Costo del Km: " +Double.toString(orderCost.getDistanceUnitCost()) +"\n"+
							   "Cantidad de Km: " +Double.toString(orderCost.getDistanceAmount()) +"\n"+
							   "Total: " +Double.toString(totalCost);
							   
					costLayout.setVisibility(View.VISIBLE);
					
				}catch(NullPointerException e) {
					// A NullPointerException while reading the cost is only logged, and costLayout
					// is then not made visible here.
					Log.d(LOG_TAG,"The order cost could not be loaded");
				} finally {
				
					// Runs on both success and failure, writing either the formatted lines or an
					// empty string.
					costValueText.setText(strCost);
				
				}
			}
		}
		
	}

	private Boolean isUserLender() {
		
		AccountManager am = AccountManager.get(this.getActivity());
		
		// Uses the first account of the app's account type.
		Account loggedInAccount = am.getAccountsByType("ar.com.mineren.account")[0];
	
		String isExternalStr = am.getUserData(loggedInAccount, "IS_EXTERNAL");
		
		// Only external users count; a missing flag parses as false, and for external users the
		// stored type id must equal AuthCredentials.LENDER.
		if (Boolean.parseBoolean(isExternalStr)) {
		
			String userTypeStr = am.getUserData(loggedInAccount, "USER_TYPE_ID");
		
			return Integer.parseInt(userTypeStr) == AuthCredentials.LENDER;
			
		} else
			return false;
	}

	@Override
	public void bindDBService(DBAdapter adapter) {
		// Supplies both DAOs and then repeats the two loaders, which were skipped earlier while
		// the DAOs were null.
		this.orderHistoryDAO = adapter.getOrderHistoryDAO();
		this.orderCostDAO = adapter.getOrderCostDAO();
		
		this.loadOrderCost();
		this.loadCauses();
	}

}
