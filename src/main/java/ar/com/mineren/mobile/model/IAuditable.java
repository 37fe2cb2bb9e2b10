/*
 * Contract for models that record which user last changed them and when; AssetCounter implements
 * it.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

public interface IAuditable {

	int getLastUpdateUserId();

	void setLastUpdateUserId(int lastUpdateUserId);

	Date getLastUpdateDate();

	void setLastUpdateDate(Date lastUpdateDate);

}
