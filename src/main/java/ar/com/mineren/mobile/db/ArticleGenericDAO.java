package ar.com.mineren.mobile.db;

import android.database.Cursor;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.model.ArticleGeneric;

import java.util.ArrayList;

/**
 * Captures the article_generic table
 */
public class ArticleGenericDAO extends DAOBase<ArticleGenericTable> {

    /**
     * The DAO maps rows of article_generic, which has no related objects.
     */
    public ArticleGenericDAO(final DBAdapter adapter) {
        super(adapter);
        mainTable = new ArticleGenericTable();
    }

    /**
     * Finds all generic articles in the Database
     * @return ArrayList
     */
    public ArrayList<ArticleGeneric> findAll() {
        String query = "SELECT " + mainTable.getSelectCols() + " FROM article_generic";

        Cursor cursor = getDB().rawQuery(query, null);
        ArrayList<ArticleGeneric> objectList = new ArrayList<>();
        // An empty table gives an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                objectList.add(ArticleGenericDAO.mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return objectList;
    }

    /**
     * Get the article_generic with given id
     * @param id
     * @return ArticleGeneric
     */
    public ArticleGeneric getById(int id) {
        String query = "SELECT " + mainTable.getSelectCols() + " FROM article_generic WHERE _id = ?";
        Cursor cursor    = getDB().rawQuery(query, new String[] { String.valueOf(id) });
        // With no matching row an empty ArticleGeneric is returned instead of null. If several
        // rows match, the last one read wins.
        ArticleGeneric g = new ArticleGeneric();

        if (cursor.moveToFirst()) {
            do {
                g = ArticleGenericDAO.mapCursorToObject(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return g;
    }


    /**
     * Gets an ArticleGeneric object from the given cursor
     * @param cursor
     * @return ArticleGeneric
     */
    protected static ArticleGeneric mapCursorToObject(Cursor cursor) {
        // Passing true has no effect, since this mapper never reads related objects.
        return ArticleGenericDAO.mapCursorToObject(cursor, true);
    }

    /**
     * Gets an ArticleGeneric object from the given cursor
     * @param cursor
     * @param setRelated Not used, there are no related objects to set
     * @return ArticleGeneric
     */
    protected static ArticleGeneric mapCursorToObject(Cursor cursor, Boolean setRelated) {
        // Every column is looked up by its fullC name, so the cursor must expose the columns under
        // those names.
        ArticleGeneric obj    = new ArticleGeneric();
        ArticleGenericTable t = new ArticleGenericTable();

        // Set fields
        obj.setId(cursor.getInt(cursor.getColumnIndex(t.fullC("_id"))));
        obj.setCode(cursor.getString(cursor.getColumnIndex(t.fullC("code"))));
        obj.setDescription(cursor.getString(cursor.getColumnIndex(t.fullC("description"))));
        // A null technology_id reads as 0 through Cursor.getInt.
        obj.setTechnologyId(cursor.getInt(cursor.getColumnIndex(t.fullC("technology_id"))));

        return obj;
    }
}
