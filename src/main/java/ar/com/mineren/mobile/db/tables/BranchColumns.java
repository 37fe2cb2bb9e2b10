/*
 * Column names for branch; _ID is declared here, not inherited.
 */
package ar.com.mineren.mobile.db.tables;

public interface BranchColumns {
    String _ID = "_id";
    String NAME = "name";
    String CLIENT_ID = "client_id";
    String ADDRESS = "address";
    String CITY_ID = "city_id";
    String PHONE_NUMBER = "phone_number";
    /**
     * Constants are GEO_ prefixed but the columns are plain latitude and longitude.
     */
    String GEO_LATITUDE = "latitude";
    String GEO_LONGITUDE = "longitude";
    String PROVIDER_ID = "provider_id";
    String COUNTERS_REC_QUANTITY = "counters_rec_quantity";
    String SERVICE_COST_ID = "service_cost_id";
}
