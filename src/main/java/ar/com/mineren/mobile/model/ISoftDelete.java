/*
 * Contract for models that carry a Boolean deleted flag, read by isDeleted and set by setDeleted.
 */
package ar.com.mineren.mobile.model;

public interface ISoftDelete {

	Boolean isDeleted();

	void setDeleted(Boolean deleted);

}
