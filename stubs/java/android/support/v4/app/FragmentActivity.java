/*
 * Stand-in for the old Android support library's FragmentActivity, which no registry here serves.
 * Glide 3's with(..) overloads name it; the app's activities are never one.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
