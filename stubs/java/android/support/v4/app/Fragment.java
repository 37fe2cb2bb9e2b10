/*
 * Stand-in for the old Android support library's Fragment, which no registry here serves. Glide 3's
 * with(..) overloads name it; the app itself never uses it.
 */
package android.support.v4.app;

public class Fragment {
}
