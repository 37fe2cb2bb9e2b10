/*
 * Column names for the article table; _ID is declared here, not inherited.
 */
package ar.com.mineren.mobile.db.tables;

public interface ArticleColumns {
    String _ID = "_id";
    String BRAND_ID = "brand_id";
    String DESCRIPTION = "description";
    String ARTICLE_GENERIC_ID = "article_generic_id";
}
