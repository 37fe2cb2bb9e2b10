/*
 * Three column names for asset_counter_class, with no _ID.
 */
package ar.com.mineren.mobile.db.tables;

public interface AssetCounterClassColumns{
    String ASSET_ID = "asset_id";
    String COUNTER_CLASS_ID  =  "counter_class_id";
    String SCALE_ID = "scale_id";
}
