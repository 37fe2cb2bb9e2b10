/*
 * Supplies TableBase with the article_spare name and a two-column list that has no _ID.
 */
package ar.com.mineren.mobile.db.tables;

public class ArticleSpareTable extends TableBase implements ArticleSpareColumns {
    public static final String TABLE_NAME = "article_spare";
    public static final String[] COLS = new String[]{
            ARTICLE_ID,
            ARTICLE_GENERIC_ID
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
