/*
 * Failure cause columns; _ID is declared here, not inherited.
 */
package ar.com.mineren.mobile.db.tables;

public interface FailureCauseColumns {
    String _ID = "_id";
    String DESCRIPTION = "description";
    String SHORT_DESCRIPTION = "short_description";

}
