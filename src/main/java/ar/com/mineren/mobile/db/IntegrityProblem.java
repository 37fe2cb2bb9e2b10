package ar.com.mineren.mobile.db;

/**
 * One order that refers to a missing client, branch, asset or status, as found by
 * DBHelper.validateDatabaseIntegrity.
 */
public class IntegrityProblem {

    private String message;
    private int orderId;

    public IntegrityProblem(String message, int orderId) {
        this.message = message;
        this.orderId = orderId;
    }

    public String getMessage() {
        return message;
    }

    public int getOrderId() {
        return orderId;
    }
}
