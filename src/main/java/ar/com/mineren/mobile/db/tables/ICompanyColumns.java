/*
 * Adds a name column to the audit columns; ClientColumns extends it without additions.
 */
package ar.com.mineren.mobile.db.tables;

public interface ICompanyColumns extends AuditBaseColumns {
    String NAME = "name";
}
