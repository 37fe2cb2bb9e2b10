package ar.com.mineren.mobile.activities.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.view.SortNoticeDialogListener;

/**
 * Implementa el dialogo de eleccion
 * de OrderBy
 *
 */
public class SortDialogFragment extends DialogFragment {
	
	/**
	 * Tipo de ordenamiento por numero de orden
	 */
	public static final int SORT_ORDER_ID = 0;
	
	/**
	 * Tipo de ordenamiento por estado
	 */
	public static final int SORT_STATUS = 1;
	
	/**
	 * Tipo de ordenamiento por tipo de orden
	 */
	public static final int SORT_TYPE = 2;
	
	/**
	 * Tipo de ordenamiento por cliente
	 */
	public static final int SORT_CLIENT = 3;
	
	/**
	 * Tipo de ordenamiento por sucursal
	 */
	public static final int SORT_BRANCH = 4;
	
	/**
	 * Tipo de ordenamiento por sector
	 */
	public static final int SORT_SECTOR= 5;
	
	/**
	 * Identificador de tipo de ordenamiento de ordenes
	 */
	public final static String TAG = "Sort";
	
	/**
	 * Referencia al listener que recibira las notificaciones
	 * de eleccion de ordenamiento
	 */
	private SortNoticeDialogListener noticeListener;
	
	public static final String LOG_TAG = "SortDialogFragment";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		
		builder.setTitle(R.string.select_sort)
			   .setItems(R.array.sort_options_array, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.environment_file_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					// The zero-based index of the tapped entry is stored as is under
					// last_order_sort, so the last chosen sort can be read back from the same
					// preferences file.
					editor.putInt(getString(R.string.last_order_sort), which);
					// commit() writes synchronously, so the new value is already stored when the
					// listener below is notified.
					editor.commit();
					// TAG tells the listener which dialog produced the choice; which is the same
					// index that was just stored.
					noticeListener.onSortingSelected(TAG, which);

				}
			});
		return builder.create();
	}
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		try {
			// The host activity is expected to implement SortNoticeDialogListener. If it does not,
			// only a warning is logged and noticeListener stays unassigned.
			noticeListener = (SortNoticeDialogListener) activity;
		} catch (ClassCastException e) {
			Log.w(LOG_TAG, "Parent Activity must implement SortNoticeDialogListener");
		}
	}
}
