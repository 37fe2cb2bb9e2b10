/*
 * Second page of the status-change wizard: it collects notes, task text, whether the asset stayed
 * operative and a failure cause, and writes them into the order history held by the parent
 * activity. Views are looked up from the activity in onActivityCreated, and the failure cause DAO
 * arrives through bindDBService. Each time the page becomes visible, setUserVisibleHint shows the
 * operative switch only for status id 400 and the failure cause spinner only for id 500. saveData
 * later reads the same widgets under the same two ids. The loaded failure cause list is carried
 * across recreation in the saved state bundle.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.FailureCauseDAO;
import ar.com.mineren.mobile.model.FailureCause;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

import java.util.ArrayList;

/**
 * Carga de datos del estado.
 * Esta pagina comprende:
 * - Comentarios
 * - Estado operativo
 * - Accion correctiva
 * - Motivo de fallo
 *
 */
public class StatusDataFragment extends WizardPageFragment implements IFragmentWithDB {

	public static final String EXTRA_STATUS_KEY = "EXTRA_STATUS";

	private TextView statusNotesText;

	private TextView statusTaskText;

	private LinearLayout statusAssetOperativeLayout;

	private Switch statusAssetOperativeSwitch;

	private LinearLayout statusFailureCauseLayout;

	private Spinner statusFailureCauseSpinner;

	/**
	 * Failure causes shown in the spinner. They are fetched from the DAO once and then reused on
	 * every later visit to the page, or restored from the bundle after recreation.
	 */
	private ArrayList<FailureCause> failureCauses;
	/**
	 * Bundle key shared by onSaveInstanceState and onActivityCreated to carry the failure cause
	 * list.
	 */
	private static final String STATE_FAILURE_CAUSES = "FAILURE_CAUSES";

	/**
	 * Flag que indica si se configuraron los
	 * valores por defecto de los campos
	 */
	private boolean defaultsAlreadySet = false;

	protected DBAdapter dbAdapter;

	private FailureCauseDAO failureCauseDAO = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_status_change_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		statusNotesText = getActivity().findViewById(R.id.statusNotesText);
		statusTaskText = getActivity().findViewById(R.id.statusTaskText);
		statusAssetOperativeSwitch = getActivity().findViewById(R.id.statusAssetOperativeSwitch);
		statusAssetOperativeLayout = getActivity().findViewById(R.id.statusAssetOperativeLayout);
		statusFailureCauseSpinner  = getActivity().findViewById(R.id.statusFailureCauseSpinner);
		statusFailureCauseLayout  = getActivity().findViewById(R.id.statusFailureCauseLayout);
		// On first creation the bundle is null, so the list stays null until
		// loadFailureCauseSpinner queries the DAO.
		if(savedInstanceState!=null){
			this.failureCauses = savedInstanceState.getParcelableArrayList(STATE_FAILURE_CAUSES);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Nothing is refreshed when the page is hidden; the widgets are only adjusted when the
		// user arrives at the page.
		if (isVisibleToUser) {
			/**
			 * Llamada acceptable desde este metodo.
			 * La llamada a setUserVisibleHint tiene
			 * lugar en un punto intermedio mientras
			 * la actividad/fragmento son creados/e inflados,
			 * por lo tanto no es hasta que la actividad
			 * exista que podremos obtener referencias
			 * a sus datos
			 */
			setDefaultAssetOpSwitch();
			loadFailureCauseSpinner();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void saveData(IStatusChangeDataHolder dataHolder) {
		OrderHistory orderHistory = dataHolder.getOrderHistory();
		
		// Notes and task are copied for every status, unlike the two status-specific fields below.
		orderHistory.setNotes(statusNotesText.getText().toString());
		orderHistory.setTask(statusTaskText.getText().toString());
		// Estado 400: se registra si el equipo quedo operativo
		if (dataHolder.getOrderHistory().getStatus().getId() == 400) {
			orderHistory.setAssetOperative(statusAssetOperativeSwitch.isChecked());
		} 
		// Estado 500: se registra el motivo de fallo
		if (dataHolder.getOrderHistory().getStatus().getId() == 500) {
			// The cast holds because, for status 500, loadFailureCauseSpinner filled the spinner
			// from the FailureCause list.
			orderHistory.setFailureCause((FailureCause) statusFailureCauseSpinner.getSelectedItem());
		}
	}

	@Override
	public void bindDBService(DBAdapter service) {
		this.dbAdapter = service;
		// Kept for loadFailureCauseSpinner, which queries it when no list was restored.
		failureCauseDAO = service.getFailureCauseDAO();

    }

	/**
	 * Shows the operative switch only for status 400 and seeds it once from the history's
	 * assetOperative flag, which the status selection page set from the chosen status. For
	 * example, a status with assetOperational 1 makes the switch start checked. After that,
	 * defaultsAlreadySet keeps whatever the user toggled on later visits. INVISIBLE hides the row
	 * but keeps its space in the layout.
	 */
	private void setDefaultAssetOpSwitch(){
		IStatusChangeDataHolder dataHolder = (IStatusChangeDataHolder) getParentActivity();

		// Skips the work while the fragment is not attached or before a status has been chosen.
		if(this.isAdded()&&dataHolder.getOrderHistory().getStatus()!=null){
			if (dataHolder.getOrderHistory().getStatus().getId() == 400) {
				statusAssetOperativeLayout.setVisibility(View.VISIBLE);
				if(!defaultsAlreadySet){
					statusAssetOperativeSwitch.setChecked(dataHolder.getOrderHistory().isAssetOperative());
					defaultsAlreadySet = true;
				}
			} else {
				statusAssetOperativeLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadFailureCauseSpinner() {
        IStatusChangeDataHolder dataHolder = (IStatusChangeDataHolder) getParentActivity();
        // The DAO is queried only when nothing was restored or loaded earlier.
        if(this.failureCauses==null) {
            this.failureCauses = failureCauseDAO.findAll();
        }
        if(this.isAdded()&&dataHolder.getOrderHistory().getStatus()!=null){
            if(dataHolder.getOrderHistory().getStatus().getId() == 500){
                statusFailureCauseLayout.setVisibility(View.VISIBLE);
                // Labels come from each FailureCause's toString, as ArrayAdapter renders items
                // that way.
                ArrayAdapter<FailureCause> adapter = new ArrayAdapter<FailureCause>(getActivity(), android.R.layout.simple_spinner_dropdown_item, failureCauses);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                statusFailureCauseSpinner.setAdapter(adapter);
            } else {
                statusFailureCauseLayout.setVisibility(View.INVISIBLE);
            }
        }
	}
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved only once it has been loaded. Without the key, restore yields null and
        // the list is reloaded on the next visit.
        if(this.failureCauses!=null){
            outState.putParcelableArrayList(STATE_FAILURE_CAUSES,this.failureCauses);
        }
        super.onSaveInstanceState(outState);
    }
}
