/*
 * Supplies TableBase with the article table name and columns; COLS puts ARTICLE_GENERIC_ID before
 * BRAND_ID, the reverse of the interface's order.
 */
package ar.com.mineren.mobile.db.tables;

public class ArticleTable extends TableBase implements ArticleColumns {
    public static final String TABLE_NAME = "article";
    public static final String[] COLS = new String[]{
            _ID,
            DESCRIPTION,
            ARTICLE_GENERIC_ID,
            BRAND_ID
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
