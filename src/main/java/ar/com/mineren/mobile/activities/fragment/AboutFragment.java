/*
 * Shows the about screen. Once the host activity exists, it finds four text views in the
 * activity's layout and makes the links in the two policy texts clickable. It then fills in the
 * installed package's version name and a fixed build date formatted by DataUtils.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DataUtils;

import java.util.Date;

public class AboutFragment extends Fragment{

	private static final String LOG_TAG = "AboutFragment";
	
	private TextView termsServiceText;
	private TextView appVersionText;
	private TextView appBuildDateText;
	private TextView privacyPolicyText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up through the activity rather than the fragment's root view, so these
		// ids must be unique across the activity's whole layout. onActivityCreated runs after
		// onCreateView, so the inflated layout can already be found.
		appVersionText = getActivity().findViewById(R.id.appVersionText);
		appBuildDateText = getActivity().findViewById(R.id.appBuildDateText);
		privacyPolicyText = getActivity().findViewById(R.id.privacyPolicyText);
		termsServiceText = getActivity().findViewById(R.id.termsServiceText);
		
		// LinkMovementMethod makes taps on link spans in these texts open their targets; without
		// it the links render but do not respond.
		privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
		termsServiceText.setMovementMethod(LinkMovementMethod.getInstance());


        PackageInfo packageInfo;
		// Version and build date share one try block, so a NameNotFoundException from the package
		// lookup leaves both texts unset and is only logged.
		try {
			packageInfo = getActivity().getPackageManager()
			    .getPackageInfo(getActivity().getPackageName(), 0);
			appVersionText.setText(packageInfo.versionName);
			
			// Build time of this release, in epoch milliseconds
			Date buildDate = new Date(1732109165363L);
			// The build date is a literal in the source, not read from the package, so it changes
			// only when that value is edited.
			appBuildDateText.setText(DataUtils.convertDateToSQLFormat(buildDate));
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Error trying to find Package info", e);
		}
	}
}
