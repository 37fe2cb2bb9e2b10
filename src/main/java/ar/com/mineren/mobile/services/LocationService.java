package ar.com.mineren.mobile.services;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;

import org.json.JSONObject;

/**
 * Sends the device's last known location to the back-end.
 */
public class LocationService extends APIServiceBase {

    private static final String LOG_TAG = "LocationService";

    /**
     * Singleton instance of the service
     */
    private static LocationService singletonInstance = null;

    private Context context;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @param context
     * @return
     */
    public static LocationService getInstance(AuthCredentials credentials, Context context) {

        if (singletonInstance == null) {
            singletonInstance = new LocationService();
        }

        singletonInstance.context = context;
        setCredentials(credentials);
        return singletonInstance;
    }

    /**
     * Posts the last known location. Blocks until the location is known, so it must not run on
     * the main thread. Nothing is sent when the device has no location yet.
     */
    public void registerUserLocation() throws Exception {
        Location location = Tasks.await(LocationServices.getFusedLocationProviderClient(context).getLastLocation());

        if (location == null) {
            Log.d(LOG_TAG, "No last known location to register.");
            return;
        }

        JSONObject json = new JSONObject();
        json.put(APIContract.UserLocation.ACCURACY, location.getAccuracy());
        json.put(APIContract.UserLocation.DATE, DataUtils.convertDateToJSONFormat(new Date(location.getTime())));
        json.put(APIContract.UserLocation.LATITUDE, location.getLatitude());
        json.put(APIContract.UserLocation.LONGITUDE, location.getLongitude());

        post(APIContract.UserLocation.URL, json.toString());
    }
}
