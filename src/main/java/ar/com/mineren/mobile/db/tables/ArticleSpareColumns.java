/*
 * Column names for article_spare, pairing an article_id with an article_generic_id.
 */
package ar.com.mineren.mobile.db.tables;

public interface ArticleSpareColumns {

    String ARTICLE_ID = "article_id";
    String ARTICLE_GENERIC_ID = "article_generic_id";
}
