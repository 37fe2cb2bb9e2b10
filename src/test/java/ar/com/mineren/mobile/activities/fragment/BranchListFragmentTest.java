/*
 * Checks the counter-recovery branch list against a fixed GPS fix and a 5 km maximum distance. The
 * first sync for the external user leaves the list empty. The download menu item then shows a
 * toast and queues nearby branches, which a second sync brings in sorted by distance. The search
 * box narrows that list. branches() flattens each bound row into one string so whole lists can be
 * compared.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.accounts.Account;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BranchListFragmentTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestApp.bindServices();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void nearbyBranchesNeedingReadingsComeWithTheDownloadAndTheSearchNarrowsThem() throws Exception {
        // The device stands at Casa Central; the user keeps 5 km as the maximum distance.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        // The LocationManager shadow hands this fix back as the last known GPS location, so
        // distances are measured from Casa Central without a real provider.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The value is in metres, so 5000 is 5 km and the Palermo branch at 3.13 km falls within
        // it. commit() writes synchronously, so the value is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("max_distance_counters_rec", 5000).commit();
        Account account = TestApp.signIn("externo", "externo123");
        // Sign-in starts the next activity, and taking that intent from the shadow starts
        // MainActivity as the login flow would.
        MainActivity main = TestApp.start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
        TestApp.sync(account);

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        TestApp.waitFor(() -> true);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        RecyclerView list = screen.findViewById(R.id.branchesList);
        // externo's own orders are at La Plata, where no machine waits for a reading
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyBranches).getVisibility());

        shadowOf(main).clickMenuItem(R.id.branch_download);
        // The download request runs asynchronously. Waiting until any toast exists makes sure the
        // message was posted before its text is read.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Se descargarán las Sucursales cercanas para Recupero de Contadores.", ShadowToast.getTextOfLatestToast());
        // The second sync fetches the branches queued by the menu item, which fills the list used
        // below.
        TestApp.sync(account);

        // Casa Central comes first at 0.00 km because the device stands on its coordinates, and
        // Palermo follows at 3.13 km.
        assertEquals(Arrays.asList(
                "Banco Austral S.A. - Casa Central | Distancia: 0.00 Km | Cantidad de Máquinas: 2",
                "Banco Austral S.A. - Sucursal Palermo | Distancia: 3.13 Km | Cantidad de Máquinas: 1"), branches(list));
        ((SearchView) main.findViewById(R.id.search)).setQuery("palermo", false);
        assertEquals(Arrays.asList("Banco Austral S.A. - Sucursal Palermo | Distancia: 3.13 Km | Cantidad de Máquinas: 1"), branches(list));
    }

    /**
     * One string per row returned by TestApp.rows, in list order: the branch name, distance and
     * machine-count texts joined by " | ".
     */
    private static List<String> branches(RecyclerView list) {
        List<String> branches = new ArrayList<>();
        for (View row : TestApp.rows(list)) {
            branches.add(((TextView) row.findViewById(R.id.branchText)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.distanceText)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.assetForRecoveryText)).getText());
        }
        return branches;
    }
}
