/*
 * First wizard page: it lists the statuses an order may move to from its current status. Tapping
 * one records that status, and whether it leaves the asset operative, in the activity's order
 * history, then advances the wizard. loadStatuses is called from both onActivityCreated and
 * bindDBService but only acts once the DAOs are bound and the fragment is added, so whichever of
 * the two happens last performs the load. With no current status or no allowed targets, the user
 * sees a toast and the activity finishes.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.OrderStatusDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderStatus;

import java.util.ArrayList;

/**
 * Fragmento para seleccion del estado al que se
 * movera la orden.
 *
 */
public class StatusSelectFragment extends ListFragment implements IFragmentWithDB {
	
	protected DBAdapter dbAdapter;
	
	private Order order;
	
	private OrderStatusDAO orderStatusDAO = null;
	
	private OrderHistoryDAO orderHistoryDAO = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so onCreateOptionsMenu is invoked to hide the next action.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_status_change, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		order = ((StatusChangeActivity) getActivity()).getOrder();
		
		loadStatuses();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Moving forward happens by tapping a list item, so the menu's next action is hidden on
		// this page.
		if (menu != null){
			menu.findItem(R.id.menu_move_next).setVisible(false);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Items are OrderStatus objects because the adapter is built from the allowed-status list.
		OrderStatus status = (OrderStatus) getListAdapter().getItem(position);
		
		StatusChangeActivity activity = ((StatusChangeActivity) getActivity());
		
		/**
		 * Agregamos el estado seleccionado al historial 
		 */
		OrderHistory history = activity.getOrderHistory();	
		
		history.setStatus(status);
		/**
		 * Aprovechamos para determinar si el estado es operativo o no.
		 */
		history.setAssetOperative(status.getAssetOperational() == 1);
				
		// The history is updated before advancing so the next page reads the chosen status when it
		// becomes visible.
		activity.moveNextPage();
	}
	
	private void loadStatuses() {
		// Either caller may run before the other has finished its part; this guard makes the early
		// call a no-op.
		if(orderStatusDAO != null && orderHistoryDAO != null && this.isAdded()) {
			
			OrderStatus currentStatus = this.order.getStatus();
			
			ArrayList<OrderStatus> statuses = null;
			
			/**
			 * Obtenemos los estados permitidos y los mostramos
			 */
			if(currentStatus!=null)
				statuses = orderStatusDAO.findAllowedFrom(currentStatus);
			// statuses remains null when the order has no current status, which falls into the
			// same branch as an empty result.
			if(statuses != null && statuses.size() > 0){
				ArrayAdapter<OrderStatus> adapter = new ArrayAdapter<OrderStatus>(
						getActivity(), 
						R.layout.statuschange_list_item, 
						R.id.orderStatusNameText, 
						statuses);
				getListView().setEmptyView(getView().findViewById(android.R.id.empty));
				setListAdapter(adapter);
			} else {
				/**
				 * Si el estado actual no tiene asignado
				 * un elemento en la matriz de estados
				 * no se permite realizar el cambio.
				 */
				Toast.makeText(getActivity(),
						R.string.order_history_no_state_allowed,
						Toast.LENGTH_LONG).show();
				// Closing the activity ends the wizard, since no transition is allowed.
				getActivity().finish();
			}
		}
	}

	
	@Override
	public void bindDBService(DBAdapter service) {
		this.dbAdapter = service;
		orderStatusDAO = service.getOrderStatusDAO();
		orderHistoryDAO = service.getOrderHistoryDAO();
		// Covers the case where the DB binding arrives after onActivityCreated already ran with
		// null DAOs.
		loadStatuses();
	}
}
