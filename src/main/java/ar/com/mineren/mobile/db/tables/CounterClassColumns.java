/*
 * Counter class columns, with _ID declared here instead of inherited.
 */
package ar.com.mineren.mobile.db.tables;

public interface CounterClassColumns {
    String _ID = "_id";
    String NAME = "name";
}
