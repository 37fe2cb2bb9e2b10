/*
 * Writes error reports to the Android log at error level under one tag. The params map is appended
 * through its toString, and an exception adds its stack trace.
 */
package ar.com.mineren.mobile.services;

import android.util.Log;

import java.util.HashMap;

/**
 * Reports unexpected errors. The reports go to the log.
 */
public class BugReporter {

    private static final String LOG_TAG = "BugReporter";

    public static void sendReport(String message, HashMap<String, String> params) {
        // A null params map appends the text null.
        Log.e(LOG_TAG, message + " " + params);
    }

    public static void sendReport(Exception e, String message) {
        Log.e(LOG_TAG, message, e);
    }

    public static void sendReport(Exception e, String message, HashMap<String, String> params) {
        Log.e(LOG_TAG, message + " " + params, e);
    }
}
