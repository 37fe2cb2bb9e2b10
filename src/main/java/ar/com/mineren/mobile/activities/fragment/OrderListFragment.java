/*
 * Lists work orders from the device database in a ListView through an OrderListAdapter. The orders
 * are chosen either by the status, type and sort values stored in shared preferences (the same
 * keys OrderFilterDialogFragment writes) or, when an asset id is in the arguments, by that asset.
 * Orders are reloaded when bindDBService supplies the DAOs, in onResume, in refreshData and when
 * updateVisualStatus sees that no sync is active or pending. loadOrders does nothing until
 * orderDAO is bound and the fragment is added. A sync status listener, registered in onResume and
 * removed in onPause, shows or hides the loading panel, and typing in the search view filters the
 * adapter.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.GlobalApplication;
import ar.com.mineren.mobile.activities.MainActivity;
import ar.com.mineren.mobile.activities.OrderActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.SyncStatusDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.OrderListAdapter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Esta clase es un fragmento auxiliar encargado de administrar la presentacion
 * de las Ordenes de Trabajo desde la base de datos del dispositivo. <br>
 * Hace uso de la clase {@link ar.com.mineren.mobile.db.OrderDAO}
 * para acceder a la informacion de las Ordenes de Trabajo.
 */
public class OrderListFragment extends BaseListFragment implements SearchView.OnQueryTextListener {
	
	/**
	 * Argument keys read in loadOrders; when an asset id is present, the list shows that asset's
	 * orders instead of the filtered list.
	 */
	public static final String EXTRA_ORDER_ID = "ORDER_ID";
	public static final String EXTRA_ASSET_ID = "ASSET_ID";
	
	private static final String LOG_TAG = "OrderListFragment";

	private OrderDAO orderDAO = null;
	private SyncStatusDAO syncStatusDAO = null;

	private RelativeLayout loadingOrdersPanel;
	/**
	 * Static, so it holds a view from the most recently created activity.
	 */
	public static TextView loadingOrdersText;

	/**
	 * First visible row saved in onPause and scrolled back to in onResume.
	 */
	private int index;

	public static final String ARG_USER_ID = "userId";
	private AccountManager accountMgr;


	/**
	 * Passed to findByCriteria; Bundle.getInt returns 0 if the argument is absent.
	 */
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.userId = getArguments().getInt(ARG_USER_ID);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_order_list, container, false);
	}

	// Se ejecuta despues de que la view fue creada
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up in the activity's view hierarchy, not in the fragment's inflated layout.
		loadingOrdersPanel = getActivity().findViewById(R.id.loadingOrdersPanel);
		loadingOrdersText = getActivity().findViewById(R.id.loadingOrdersText);
		
		this.accountMgr = AccountManager.get(getActivity());
		
		// Enables the long-press menu used for marking orders read or unread.
		registerForContextMenu(getListView());
		clearNotifications(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registro el SyncStatusObserver para escuchar cambios en la bandera del estado
		syncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);
		
		// The listener only fires on changes, so the current sync state is applied once here.
		updateVisualStatus();
		// Volvemos a cargar las Ordenes de trabajo cada vez que se ejecuta onResume
		loadOrders();
		
		// Seteamos la posicion guardada previamente
		if (index != 0) {
			// Adds 5 to a non-zero saved position: a saved 20 scrolls to 25, while 0 stays at the
			// top.
			index = index + 5;
		}
		getListView().smoothScrollToPosition(index);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dejo de escuchar los cambios en la bandera de estado
		if (syncObserverHandle != null) {
			// Cleared after removal so a later pause does not remove the same listener again.
			ContentResolver.removeStatusChangeListener(syncObserverHandle);
			syncObserverHandle = null;
		}
		
		index = getListView().getFirstVisiblePosition();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Order order = (Order) getListAdapter().getItem(position);

		Intent intent = new Intent(getActivity(), OrderActivity.class);
		intent.putExtra("ORDER", order);
		// Closed orders open read-only; the flags start OrderActivity in a fresh task, clearing
		// the existing one.
		intent.putExtra("READ_ONLY", order.getStatus().isClosedStatus());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
	}

	/*
	 * ###################### PARA EL MANEJO DEL CONTEXTMENU
	 * ################################################
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_order, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is the row that was long-pressed, which maps to the same index in the
		// adapter.
		Order order = (Order) getListAdapter().getItem(info.position);

		switch (item.getItemId()) {
		case R.id.menu_mark_read:
			if (!order.isRead()) {
				order.setRead(true);
				// Persisted first, then the adapter is told to redraw; nothing is written when the
				// flag already has the requested value.
				this.orderDAO.setRead(order);
				((OrderListAdapter)getListAdapter()).notifyDataSetChanged();
			}
			
			return true;
		case R.id.menu_mark_unread:
			if (order.isRead()) {
				order.setRead(false);
				this.orderDAO.setRead(order);	
				((OrderListAdapter)getListAdapter()).notifyDataSetChanged();
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		
		// The menu and search view are only set up when the host is MainActivity.
		if (getActivity() instanceof MainActivity)
		{
			inflater.inflate(R.menu.order_list, menu);
	
			final MenuItem searchItem = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

			searchView.setOnQueryTextListener(this);
			searchView.setOnSearchClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// While search is expanded, every item except the search item is hidden;
					// onClose restores them.
					setMenuItemsVisibility(menu, searchItem, false);
				}
			});
			
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
	
				@Override
				public boolean onClose() {
					setMenuItemsVisibility(menu, searchItem, true);
					// Returning false lets the SearchView carry out its default close behavior.
					return false;
				}
			});
		}
	}
	
	private void setMenuItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
		
	    for (int i = 0; i < menu.size(); i++) {
	        MenuItem item = menu.getItem(i);
	        if (item != exception) item.setVisible(visible);
	    } 
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_status_filter:
			// The dialog sends its choice to the host activity through FilterNoticeDialogListener
			// rather than back to this fragment.
			new OrderFilterDialogFragment().show(getParentFragmentManager(), "status_filter");
			return true;
		case R.id.menu_sort:
			// Unlike the filter case, this breaks out of the switch and falls through to the
			// superclass result.
			new SortDialogFragment().show(getParentFragmentManager(), "status_sort");
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onQueryTextChange(String newQuery) {
		// Each change of the search text is passed straight to the adapter, without a database
		// query.
		this.loadOrdersByQuery(newQuery);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		this.loadOrdersByQuery(query);
		return true;
	}

	
	/*
	 * ############ FIN PARA EL MANEJO DEL CONTEXTMENU
	 * ############################################
	 */
	
	
	public void clearNotifications(Context context ) {
		 NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification of the app, called once when the activity is created.
		notificationManager.cancelAll();
	}

	
	private void updateVisualStatus() {
		
		Account[] loggedInAccounts = this.accountMgr.getAccountsByType("ar.com.mineren.account");
		
		if(loggedInAccounts.length > 0) {
			Account account = loggedInAccounts[0];
			
			// Neither active nor pending means the sync has ended: hide the panel, refresh the
			// subtitle and reload orders.
			if (!(ContentResolver.isSyncActive(account, "ar.com.mineren.mobile.data") || ContentResolver.isSyncPending(account, "ar.com.mineren.mobile.data"))) {
				Log.d(LOG_TAG,"Sync finished!");
				
				// Oculto el panel
				loadingOrdersPanel.setVisibility(View.INVISIBLE);
			
				
				if (getActivity() instanceof MainActivity) {
					((MainActivity)getActivity()).setSubtitle();
				}
				
				loadOrders();
			} else if (ContentResolver.isSyncActive(account, "ar.com.mineren.mobile.data") || ContentResolver.isSyncPending(account, "ar.com.mineren.mobile.data")) {
		
				loadingOrdersPanel.setVisibility(View.VISIBLE);
				
			}
		}
	}
	
	private void loadOrdersByQuery(String query) {
		((OrderListAdapter) getListAdapter()).searchByQuery(query);
	}
	
	private void loadOrders() {
		// Guards getString and the preferences access, which need the fragment to be attached.
		if (isAdded()) {
			SharedPreferences mainPreferences = GlobalApplication.getAppContext()
					.getSharedPreferences(getString(R.string.environment_file_key), Context.MODE_PRIVATE);

			// Defaults match those of OrderFilterDialogFragment, so a first run shows assigned
			// orders of every type except preventive; sort defaults to 0.
			int statusFilterSelected = mainPreferences.getInt(getString(R.string.last_order_filter_status), OrderFilterDialogFragment.FILTER_STATUS_ASSIGNED);
			int typeFilterSelected = mainPreferences.getInt(getString(R.string.last_order_filter_type), OrderFilterDialogFragment.FILTER_TYPE_ALL_BUT_PREVENTIVE);
			int sortFilterSelected = mainPreferences.getInt(getString(R.string.last_order_sort), 0);

			loadOrders(statusFilterSelected, typeFilterSelected, sortFilterSelected);
		}
	}

	/**
	 * Cargar las Ordenes de Trabajo de la base de datos del dispositivo. Usa
	 * {@link ar.com.mineren.mobile.db.OrderDAO} para el acceso a la base
	 * de datos. Se crea un objeto
	 * {@link ar.com.mineren.mobile.view.OrderListAdapter} para
	 * el manejo y visualizacion de las ordenes de trabajo.
	 * 
	 */
	public void loadOrders(int statusFilterSelected, int typeFilterSelected, int sortFilterSelected) {

		if (this.orderDAO != null && isAdded()) {
			ArrayList<Order> orders = null;
			
			// -1 marks that no asset id was passed.
			int assetId = getArguments().getInt(EXTRA_ASSET_ID, -1);
			
			if (assetId == -1) {

				// Por defecto no aplico ningún estado particular.
				int[] statusIds = new int[0];
				int[] typeIds = new int[0];

				 // Maps the saved status choice to id arrays; FILTER_STATUS_ALL (3) or any unknown
				 // value leaves both arrays empty.
				 switch (statusFilterSelected) {
		    		case OrderFilterDialogFragment.FILTER_STATUS_ASSIGNED:
		    			statusIds = new int[] { 500, 600, 900, 410 };
		    			break;
		    		case OrderFilterDialogFragment.FILTER_STATUS_IN_PROCESS:
		    			statusIds = new int[] { 600, 900, 410 };
		    			break;
		    		case OrderFilterDialogFragment.FILTER_STATUS_DELAYED:
		    			typeIds = new int[] { 410 };
		    			break;
		    		default: break;
				 }

				// FILTER_TYPE_ALL and any unknown value keep FilterByType.All.
				OrderDAO.FilterByType type = OrderDAO.FilterByType.All;

				switch (typeFilterSelected) {
		        case OrderFilterDialogFragment.FILTER_TYPE_PREVENTIVE:
		                type = OrderDAO.FilterByType.OnlyPreventive;
		                break;
		        case OrderFilterDialogFragment.FILTER_TYPE_ALL_BUT_PREVENTIVE:
		                type = OrderDAO.FilterByType.AllButPreventive;
		                break;
		        default: break;
		        }

				orders = this.orderDAO.findByCriteria(statusIds, typeIds, type, sortFilterSelected, this.userId);
			} else {
				// Cuando sé que viene un assetId, filtro por el asset, y paso también el order
				int orderId = getArguments().getInt(EXTRA_ORDER_ID, -1);
				// The asset path ignores the saved filters and sort; orderId is -1 when absent.
				orders = this.orderDAO.findByAsset(assetId, orderId);
			}

			OrderListAdapter adapter = (OrderListAdapter) getListAdapter();
			// Relies on syncStatusDAO, which bindDBService sets together with orderDAO.
			Date ordersLastSyncDate = this.syncStatusDAO.getSyncStatus().getOrdersLastSync();
			
			// The first load creates the adapter and sets the empty view; later loads reuse the
			// same adapter and replace its data.
			if (adapter == null) {
				adapter = new OrderListAdapter(getActivity(), orders, ordersLastSyncDate);

				getListView().setEmptyView(getView().findViewById(android.R.id.empty));

				setListAdapter(adapter);

			} else {
				adapter.setOrdersLastSyncDate(ordersLastSyncDate);
				adapter.setOrders(orders);
			}

		}
	}
	
	//------ para la sincronizacion --------
	
	private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
		
		@Override
		public void onStatusChanged(int which) {
			
			// The status callback may arrive off the main thread, and updateVisualStatus touches
			// views, so it is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Actualizo el estado de la sincronización
					updateVisualStatus();	
				}
				
			});
		}
	};


	/**
	 * Non-null only between onResume and onPause.
	 */
	private Object syncObserverHandle = null;


	//---------------------------------------
	
	@Override
	public void bindDBService(DBAdapter dbAdapter) {
	
		// dbAdapter is a field inherited from BaseListFragment.
		this.dbAdapter = dbAdapter;
		this.orderDAO = dbAdapter.getOrderDAO();
		this.syncStatusDAO = dbAdapter.getSyncStatusDAO();

		this.loadOrders();
	}

	@Override
	public void refreshData() {
		// Shows the loading panel; only updateVisualStatus hides it again, when it sees that no
		// sync is active or pending.
		loadingOrdersPanel.setVisibility(View.VISIBLE);
		this.loadOrders();
		
	}

	public class DataObserver extends ContentObserver {

		public DataObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			// Calls the two-argument overload, which is empty, and then reloads the list.
			onChange(selfChange, null);
			
			// Actualizo la lista de las órdenes
			loadOrders();
		}

		public void onChange(boolean selfChange, Uri uri) {
		}
	}

}
