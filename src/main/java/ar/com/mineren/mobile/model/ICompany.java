/*
 * Declares no methods, so it serves only as a type marker for implementing classes.
 */
package ar.com.mineren.mobile.model;

public interface ICompany {

}
