/*
 * Declares no columns itself; technician column names come only from ICompanyColumns.
 */
package ar.com.mineren.mobile.db.tables;

public interface TechnicianColumns extends ICompanyColumns {

}
