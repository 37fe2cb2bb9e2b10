package ar.com.mineren.mobile.activities.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.view.FilterNoticeDialogListener;

/*
 *
 * Clase auxiliar que crea un dialog para la seleccion de filtros sobre las ordenes de trabajo.
 * 
 */

public class OrderFilterDialogFragment extends DialogFragment {
	
	/**
	 * This tag is used for log output only, and its text differs from the class name.
	 */
	public static final String LOG_TAG = "StatusFilterDialogFragment";
	
	public static final String TAG = "Filter";
	
	
	/**
	 * Type filter values are positions in types_filter_options_array. loadLists uses the position
	 * as the RadioButton id and confirmFilters stores that id, so reordering the array changes
	 * what a stored value means.
	 */
	public static final int FILTER_TYPE_PREVENTIVE = 0;
	public static final int FILTER_TYPE_ALL_BUT_PREVENTIVE = 1;
	public static final int FILTER_TYPE_ALL = 2;
	
	/**
	 * Status filter values are positions in status_filter_options_array, by the same rule as the
	 * type values.
	 */
	public static final int FILTER_STATUS_ASSIGNED = 0;
	public static final int FILTER_STATUS_IN_PROCESS = 1;
	public static final int FILTER_STATUS_DELAYED = 2;
	public static final int FILTER_STATUS_ALL = 3;
	
	// Este es el Listener que va a actualizar al Activity encargado de crear este Dialog.
	private FilterNoticeDialogListener noticeListener;

	
	private RadioGroup typeFilterRadioGroup;
	private RadioGroup statusFilterRadioGroup;
	
	/**
	 * Creamos objeto Dialog para la seleccion de filtros.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Construir el objeto Dialog utilizando el Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater(); 
		
		View createdView = inflater.inflate(R.layout.fragment_order_filter,null);

		// Especificamos el layout a ser usado por el dialog
		builder.setTitle(R.string.select_filters)
				.setView(createdView)
               .setPositiveButton(R.string.filter, new DialogInterface.OnClickListener() {
                   // Filters are stored and sent only on the positive button. Cancel leaves the
                   // previous selection in the preferences.
                   public void onClick(DialogInterface dialog, int id) {
            		   confirmFilters();
        			}})
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }});
		
		// Both groups must be found before loadLists runs, because it adds the buttons to them.
		statusFilterRadioGroup = createdView.findViewById(R.id.order_status_filter_group);
		typeFilterRadioGroup = createdView.findViewById(R.id.order_type_filter_group);
		
		loadLists(getActivity());
		
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	@Override
	public void onAttach(Context activity ) {
		super.onAttach(activity);
		
		// Verificar que la actividad que crea el dialog implementa la interfaz
		// FilterNoticeDialogListener
		
		try {
			// Instanciar la interfaz FilterNoticeDialogListener para que se pueda mandar
			// los eventos la actividad host
			
			noticeListener = (FilterNoticeDialogListener) activity;
		} catch(ClassCastException e) {
			// La actividad no implementa la interfaz, por lo tanto registramos una advertencia
			Log.w(LOG_TAG, "Parent Activity must implement FilterNoticeDialogListener");
		}
	}	
	
	/**
	 * Builds one RadioButton per array entry and checks the one whose position equals the stored
	 * value. The defaults match the ones OrderListFragment.loadOrders uses when nothing is stored.
	 */
	private void loadLists(Context context) {
		SharedPreferences mainPreferences = getActivity().getSharedPreferences(getString(R.string.environment_file_key),Context.MODE_PRIVATE);
		
		int statusFilterSelected = mainPreferences.getInt(getString(R.string.last_order_filter_status), FILTER_STATUS_ASSIGNED);
		int typeFilterSelected = mainPreferences.getInt(getString(R.string.last_order_filter_type), FILTER_TYPE_ALL_BUT_PREVENTIVE);
		
		String[] statusOptionsArray = getResources().getStringArray(R.array.status_filter_options_array);
		
		int position = 0;
		for (String filterOption: statusOptionsArray) {
			RadioButton rb = new RadioButton(context);
	        rb.setText(filterOption);
	        // The id is the option's position. For example, the third status option gets id 2,
	        // which is FILTER_STATUS_DELAYED.
	        rb.setId(position);
	        rb.setChecked(statusFilterSelected == position);
	        statusFilterRadioGroup.addView(rb);
	        
	        position++;
		}
	
		String[] typeOptionsArray = getResources().getStringArray(R.array.types_filter_options_array);
		
		position = 0;
		for (String filterOption: typeOptionsArray) {
			RadioButton rb = new RadioButton(context);
	        rb.setText(filterOption);
	        rb.setId(position);
	        rb.setChecked(typeFilterSelected == position);
	        typeFilterRadioGroup.addView(rb);
	        
	        position++;
		}
	}
	
	/**
	 * getCheckedRadioButtonId returns -1 when no button is checked, and that -1 is stored and sent
	 * as is.
	 */
	private void confirmFilters() {
		// Guardamos los filtros seleccionados
		int statusFilterSelected = statusFilterRadioGroup.getCheckedRadioButtonId();
		int typeFilterSelected = typeFilterRadioGroup.getCheckedRadioButtonId();
		
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.environment_file_key), Context.MODE_PRIVATE).edit();
		editor.putInt(getString(R.string.last_order_filter_status), statusFilterSelected);
		editor.putInt(getString(R.string.last_order_filter_type), typeFilterSelected);
		// commit() writes synchronously, so the values are already saved when the listener is
		// notified and any reload reads the new selection.
		editor.commit();
		
		// Enviamos los Filtros a la Actividad que creo el Dialog
		noticeListener.onFilterSelected(TAG, statusFilterSelected, typeFilterSelected);
	}
}
