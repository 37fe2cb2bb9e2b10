/*
 * Describes the article_generic_counter_class table to TableBase through the two overrides, which
 * return the static name and the two-column list without any _ID.
 */
package ar.com.mineren.mobile.db.tables;

public class ArticleGenericCounterClassTable extends TableBase implements ArticleGenericCounterClassColumns {
    public static final String TABLE_NAME = "article_generic_counter_class";
    public static final String[] COLS = new String[]{
            ARTICLE_GENERIC_ID,
            COUNTER_CLASS_ID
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
