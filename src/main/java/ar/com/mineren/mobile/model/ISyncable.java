/*
 * Contract for models that record their last synchronization date; AssetCounter implements it.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

public interface ISyncable {

	Date getLastSyncDate();

	void setLastSyncDate(Date lastSyncDate);

}
