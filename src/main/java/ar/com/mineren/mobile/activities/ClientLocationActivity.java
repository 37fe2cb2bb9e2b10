/*
 * Shows the branch name, address and phone number of an order passed in the launching intent, and
 * hands them to other apps. Tapping the address opens a geo: URI in a map viewer, and tapping the
 * phone number opens the dialer. The activity passes its intent extras unchanged as the arguments
 * of one fragment. That fragment unpacks the order under EXTRA_ORDER_KEY and, once its activity
 * exists, fills both views and sets their click handlers.
 */
package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Branch;
import ar.com.mineren.mobile.model.Order;

import java.util.Locale;

public class ClientLocationActivity extends BaseInternalActivity {

    public static final String EXTRA_ORDER_KEY = "EXTRA_ORDER";
    public static final String LOG_TAG = "ClientLocationActivity";

    @Override
    protected void onDBServiceBounded() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_location);
        // On a restored instance the fragment manager has already re-added the fragment, so adding
        // it only on a fresh start avoids a second copy in the container.
        if (savedInstanceState == null) {

            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle extras = getIntent().getExtras();
            fragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu even though nothing is inflated into it here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private Order order = null;
        private TextView locationAddressText;
        private TextView phoneNumberText;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_client_location, container, false);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);


            Bundle argsBundle = getArguments();

            // The arguments must hold an order that has a branch, because both are dereferenced
            // below without checks.
            this.order = argsBundle.getParcelable(ClientLocationActivity.EXTRA_ORDER_KEY);

            Branch branch = this.order.getBranch();

            // These lookups go through the activity rather than the fragment's root view, and they
            // resolve because by this callback the fragment's layout is part of the activity's
            // view hierarchy.
            this.locationAddressText = getActivity().findViewById(R.id.locationAddressText);
            this.phoneNumberText = getActivity().findViewById(R.id.phoneNumberText);

            String format = "%s\nDomicilio: %s\n%s";
            // A missing city becomes an empty last line: name "N", address "A" and no city give
            // "N\nDomicilio: A\n".
            String cityName = branch.getCity() == null ? "" : branch.getCity().getName();
            String address = String.format(format, branch.getName(), branch.getAddress(), cityName);
            this.locationAddressText.setText(address);
            this.locationAddressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String markerLabel = order.getBranch().getName();
                    String latitude = order.getBranch().getLatitude();
                    // Null or empty coordinates are turned into "0" so that the check below can
                    // treat them as absent.
                    latitude = latitude!= null && !latitude.isEmpty() ? latitude : "0";
                    String longitude = order.getBranch().getLongitude();
                    longitude = longitude != null && !longitude.isEmpty() ? longitude : "0";

                    String format = "geo:%s,%s?z=%d&q=%s(%s)";
                    String query = "";

                    // Only when both coordinates are "0" does the map search by address text, as
                    // in geo:0,0?z=16&q=<full address>(<name>). Otherwise the coordinates form the
                    // query: "-34.6" and "-58.4" give geo:-34.6,-58.4?z=16&q=-34.6,-58.4(<name>).
                    // A single "0" still takes the coordinate form.
                    if ("0".equals(longitude) && "0".equals(latitude)) {
                        // Locale.ENGLISH keeps the zoom digits ASCII whatever the device locale
                        // is.
                        query = String.format(Locale.ENGLISH, format, latitude, longitude, 16, order.getBranch().getFullAddress(), markerLabel);
                    } else {
                        format = "geo:%s,%s?z=%d&q=%s,%s(%s)";
                        query = String.format(Locale.ENGLISH, format, latitude, longitude, 16, latitude, longitude, markerLabel);
                    }

                    Uri gmmIntentUri = Uri.parse(query);
                    Log.d(ClientLocationActivity.LOG_TAG, "Geo URI: " + gmmIntentUri.toString());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
            });

            this.phoneNumberText.setText(this.order.getBranch().getPhoneNumber());
            this.phoneNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is trimmed before the tel: URI is built, and ACTION_DIAL only
                    // opens the dialer with the number filled in, without placing the call.
                    String phoneNumber =  order.getBranch().getPhoneNumber().trim();
                    String uriStr = "tel:" + phoneNumber;
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse(uriStr));
                    startActivity(phoneIntent);
                }
            });

        }
    }
}
