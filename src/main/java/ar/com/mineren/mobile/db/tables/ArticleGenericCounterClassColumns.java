/*
 * Two column names for article_generic_counter_class, with no _ID.
 */
package ar.com.mineren.mobile.db.tables;

public interface ArticleGenericCounterClassColumns{
    String ARTICLE_GENERIC_ID = "article_generic_id";
    String COUNTER_CLASS_ID = "counter_class_id";
}
