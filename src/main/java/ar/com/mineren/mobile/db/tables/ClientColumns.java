/*
 * Declares nothing; client columns come from ICompanyColumns and, through it, AuditBaseColumns.
 */
package ar.com.mineren.mobile.db.tables;

public interface ClientColumns extends ICompanyColumns{
}
