/*
 * Shared name of the deleted column, for any interface or class that implements it.
 */
package ar.com.mineren.mobile.db.tables;

public interface SoftDeleteColumns {
    String DELETED = "deleted";
}
