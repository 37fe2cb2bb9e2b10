/*
 * Column names for article_generic; _ID comes from Android's BaseColumns.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface ArticleGenericColumns extends BaseColumns {
    String CODE = "code";
    String DESCRIPTION = "description";
    String TECHNOLOGY_ID = "technology_id";
}
