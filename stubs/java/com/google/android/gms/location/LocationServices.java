/*
 * Stand-in for play-services-location's LocationServices (com.google.android.gms.location), whose
 * client needs Google Play services on the device: it hands out the FusedLocationProviderClient
 * stand-in beside it. Only the member the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
