/*
 * Reads order status transitions from the database that DBAdapter sets up, with no server or sync.
 * It checks which target statuses findAllowedFrom offers from several source statuses, and looks
 * up one status by id.
 */
package ar.com.mineren.mobile.db;

import ar.com.mineren.mobile.model.OrderStatus;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusDAOTest {

    /** The statuses the wizard offers after the given one, by id, with their names. */
    private TreeMap<Integer, String> allowedFrom(int statusId) {
        // The source status carries only its id.
        OrderStatus from = new OrderStatus();
        from.setId(statusId);
        // A TreeMap keeps ids sorted, so toString gives a fixed text such as {210=Aceptada, 300=En
        // curso}.
        TreeMap<Integer, String> allowed = new TreeMap<>();
        // Each call sets up its own DBAdapter service.
        for (OrderStatus to : Robolectric.setupService(DBAdapter.class).getOrderStatusDAO().findAllowedFrom(from)) {
            allowed.put(to.getId(), to.getDescription());
        }
        return allowed;
    }

    @Test
    public void onlyTheEnabledTransitionsOfTheBundledDatabaseAreOffered() {
        assertEquals("{210=Aceptada, 300=En curso}", allowedFrom(200).toString());
        assertEquals("{310=Diagnosticada, 400=Pendiente, 460=Equipo de reemplazo instalado, 500=Finalizada}",
                allowedFrom(300).toString());
        // Only the ids are compared here: 310 offers 400 and 500.
        assertEquals("310 to 450 is switched off", "[400, 500]", allowedFrom(310).keySet().toString());
        assertEquals("400 to 410 is switched off", "[300]", allowedFrom(400).keySet().toString());
        assertEquals("every change out of 460 is switched off", "[]", allowedFrom(460).keySet().toString());
        // Status 600 offers no transition.
        assertEquals("[]", allowedFrom(600).keySet().toString());
    }

    @Test
    public void statusIsFoundByItsId() {
        OrderStatus status = Robolectric.setupService(DBAdapter.class).getOrderStatusDAO().getById(460);
        // Status 460 has asset-operational value 1.
        assertEquals("Equipo de reemplazo instalado 1", status.getDescription() + " " + status.getAssetOperational());
    }
}
