/*
 * Base for the table descriptors: subclasses supply a name and a column list, and these helpers
 * build qualified references and prefixed aliases, so joined queries can read same-named columns
 * without clashes.
 */
package ar.com.mineren.mobile.db.tables;

public abstract class TableBase {
    protected abstract String getTableName();
    protected abstract String[] getCols();

    // Builds "table.col AS table_col, ..." for every column of the table
    public String getSelectCols() {
        String selectCols = "";

        for (String col : getCols()) {
            // The separator goes before every column but the first, and an empty column list
            // returns an empty string.
            if (!selectCols.equals("")) selectCols += ", ";
            selectCols += full(col) + " AS " + fullC(col);
        }

        return selectCols;
    }

    public String full(String col) {
        return getTableName() + "." + col;
    }

    /**
     * The alias for col, for example order_type__id for _id on order_type, matching the AS names
     * from getSelectCols.
     */
    public String fullC(String col) {
        return getTableName() + "_" + col;
    }
}
