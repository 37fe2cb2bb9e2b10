package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleTable;
import ar.com.mineren.mobile.db.tables.BrandTable;
import ar.com.mineren.mobile.model.Article;

import java.util.ArrayList;

/**
 * Captures the articles table and the related tables
 */
public class ArticleDAO extends DAOBase<ArticleTable> {

    /**
     * The DAO maps rows of the article table, whose columns are looked up by their qualified
     * names.
     */
    public ArticleDAO(final DBAdapter adapter) {
        super(adapter);
        mainTable = new ArticleTable();
    }

    /**
     * Finds all articles in the Database
     * @return ArrayList
     */
    public ArrayList<Article> findAll() {
        ArticleGenericTable genericTable = new ArticleGenericTable();
        BrandTable brandTable = new BrandTable();
        String query = "SELECT " + mainTable.getSelectCols() + ", " + genericTable.getSelectCols() + ", " + brandTable.getSelectCols()
            + " FROM article"
            + " LEFT JOIN article_generic ON " + genericTable.full("_id") + " = " + mainTable.full("article_generic_id")
            + " LEFT JOIN brand ON " + brandTable.full("_id") + " = " + mainTable.full("brand_id");
        Cursor cursor = getDB().rawQuery(query, null);
        ArrayList<Article> objectList = new ArrayList<>();
        // An empty result leaves moveToFirst false, so an empty list is returned, never null.
        if (cursor.moveToFirst()) {
            do {
                objectList.add(ArticleDAO.mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return objectList;
    }

    /**
     * Gets the article with the given id
     * @param id
     * @return Article
     */
    public Article getById(int id) {
        ArticleGenericTable genericTable = new ArticleGenericTable();
        BrandTable brandTable = new BrandTable();
        String query = "SELECT " + mainTable.getSelectCols() + ", " + genericTable.getSelectCols() + ", " + brandTable.getSelectCols()
            + " FROM article"
            + " LEFT JOIN article_generic ON " + genericTable.full("_id") + " = " + mainTable.full("article_generic_id")
            + " LEFT JOIN brand ON " + brandTable.full("_id") + " = " + mainTable.full("brand_id")
            + " WHERE " + mainTable.full("_id") + " = ?";
        Cursor cursor = getDB().rawQuery(query, new String[] { String.valueOf(id) });

        // With no matching row an empty Article is returned instead of null. If several rows
        // match, the last one read wins.
        Article article = new Article();
        if (cursor.moveToFirst()) {
            do {
                article = ArticleDAO.mapCursorToObject(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return article;
    }

    /**
     * Gets an Article object from the given cursor
     * Will set the related objects also
     * @param cursor
     * @return Article
     */
    protected static Article mapCursorToObject(Cursor cursor) {
        return ArticleDAO.mapCursorToObject(cursor, true);
    }

    /**
     * Gets an Article object from the given cursor
     * @param cursor
     * @param setRelated Whether the related objects should be set or not
     * @return Article
     */
    protected static Article mapCursorToObject(Cursor cursor, Boolean setRelated) {
        Article obj    = new Article();
        ArticleTable t = new ArticleTable();

        // Set fields
        obj.setId(cursor.getInt(cursor.getColumnIndex(t.fullC("_id"))));
        obj.setDescription(cursor.getString(cursor.getColumnIndex(t.fullC("description"))));

        // Set related objects
        if (setRelated) {
            // Generic and brand are read from the same cursor row, with no extra query, so the
            // query must also select their columns.
            obj.setGeneric(ArticleGenericDAO.mapCursorToObject(cursor));
            obj.setBrand(BrandDAO.mapCursorToObject(cursor));
        }

        return obj;
    }
}
