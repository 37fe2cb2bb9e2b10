/*
 * Lists the generic articles allowed as spares for an asset's article. findAllowedForAsset joins
 * the article_spare link table to article_generic and keeps the rows for the asset's article id.
 * mapCursorToObject then reads only the article_generic id, code and description.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleSpareTable;
import ar.com.mineren.mobile.model.ArticleGeneric;
import ar.com.mineren.mobile.model.Asset;

import java.util.ArrayList;

public class SpareDAO extends DAOBase<ArticleGenericTable> {

	/**
	 * Supplies the link table's column names for the join and the WHERE clause; mainTable is the
	 * article_generic side.
	 */
	private ArticleSpareTable articleSpareTable;

	public SpareDAO(DBAdapter dbAdapter) {
		super(dbAdapter);
		mainTable = new ArticleGenericTable(); // repuestos permitidos (article_generic)
		articleSpareTable = new ArticleSpareTable(); // repuestos por articulo (article_spare)
	}

	/**
	 * Both asset and its article must be non-null. Results are sorted by description in ascending
	 * order, and the list is empty when the article has no allowed spares.
	 */
	public ArrayList<ArticleGeneric> findAllowedForAsset(Asset asset) {
		ArrayList<ArticleGeneric> items = new ArrayList<ArticleGeneric>();
		
		ArticleGenericTable at = new ArticleGenericTable();

		String sqlQuery = "SELECT "
				+ articleSpareTable.getSelectCols() + ", "
				+ mainTable.getSelectCols()
				+ " FROM article_spare INNER JOIN article_generic ON "
				+ articleSpareTable.fullC("article_generic_id") + "=" + mainTable.fullC(BaseColumns._ID)
				+ " WHERE " + articleSpareTable.fullC("article_id") + "=?"
				+ " ORDER BY " + at.fullC("description") + " ASC";	
		Cursor c = getDB().rawQuery(sqlQuery, new String[]{String.valueOf(asset.getArticle().getId())});
		if (c.moveToFirst()) {
			do {
				items.add(mapCursorToObject(c));
			} while (c.moveToNext());
		}
		c.close();
		return items;
	}

	public static ArticleGeneric mapCursorToObject(Cursor c) {
		ArticleGeneric item = new ArticleGeneric();
		ArticleGenericTable t = new ArticleGenericTable();
		item.setId(c.getInt(c.getColumnIndex(t.fullC(BaseColumns._ID))));
		item.setCode(c.getString(c.getColumnIndex(t.fullC("code"))));
		item.setDescription(c.getString(c.getColumnIndex(t.fullC("description"))));
		return item;
	}



}
