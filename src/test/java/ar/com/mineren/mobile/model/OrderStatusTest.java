/*
 * Pins down the four OrderStatus rules for status ids 200, 500 and 600 by printing them as one
 * string and comparing it with the expected value.
 */
package ar.com.mineren.mobile.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    /** The four rules for one status id: closed, finished or closed, finished, assigned. */
    private static String rules(int statusId) {
        OrderStatus status = new OrderStatus();
        status.setId(statusId);
        // Two of the rules are read from an OrderStatus instance with its id set, and the other
        // two come from static methods that take the id directly, so both kinds are covered.
        return status.isClosedStatus() + " " + status.isFinishedOrClosedStatus() + " "
                + OrderStatus.isFinishedStatus(statusId) + " " + OrderStatus.isAssigned(statusId);
    }

    @Test
    public void finishedAndClosedOrdersAreNoLongerAssigned() {
        // Status 200 passes only the assigned rule, 500 counts as finished, and 600 counts as
        // closed; both 500 and 600 satisfy finished-or-closed and stop being assigned.
        assertEquals("false false false true", rules(200));
        assertEquals("finished", "false true true false", rules(500));
        assertEquals("closed", "true true false false", rules(600));
    }
}
