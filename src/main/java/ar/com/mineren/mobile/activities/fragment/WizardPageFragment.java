package ar.com.mineren.mobile.activities.fragment;

import androidx.fragment.app.Fragment;

import ar.com.mineren.mobile.activities.IWizardActivity;
import ar.com.mineren.mobile.view.IAssetCountersRecoveryDataHolder;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

/**
 * Representa una pagina de ontener datos.
 */
public abstract class WizardPageFragment extends Fragment {
	
	/**
	 * The host activity must implement IWizardActivity. While the fragment is detached,
	 * getActivity() is null.
	 */
	protected IWizardActivity getParentActivity() {
		return (IWizardActivity) getActivity();
	}
	
	protected void moveNextPage() {
		getParentActivity().moveNextPage();
	}
	
	protected void movePrevPage() {
		getParentActivity().movePreviousPage();
	}
	
	/**
	 * By default a page accepts any input; pages that check their fields override this.
	 */
	public Boolean validateInput() {
		return true;
	}
	
	/**
	 * Cada pagina del wizard de recovery es responsable
	 * de obtener y guardar sus datos cuando se empiezan
	 * a dejar.
	 */
	public void saveData(IAssetCountersRecoveryDataHolder dataHolder) { }
	
	/**
	 * Cada pagina del wizard de status es reponsable
	 * de obtener y guardar sus datos cuando se empiezan
	 * a dejar
	 * @param dataHolder
	 */
	public void saveData(IStatusChangeDataHolder dataHolder) { }
}
