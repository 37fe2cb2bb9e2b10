/*
 * Gives TableBase the article_generic table name and its four columns through the two overrides;
 * callers can also read TABLE_NAME and COLS directly since both are public.
 */
package ar.com.mineren.mobile.db.tables;

public class ArticleGenericTable extends TableBase implements ArticleGenericColumns {
    public static final String TABLE_NAME = "article_generic";
    public static final String[] COLS = new String[]{
            _ID,
            CODE,
            DESCRIPTION,
            TECHNOLOGY_ID
    };

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getCols() {
        return COLS;
    }
}
