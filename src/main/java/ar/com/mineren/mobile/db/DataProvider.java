/*
 * Exposes the app's SQLite database to the rest of the app as an Android content provider. Callers
 * address data through content URIs under AUTHORITY. The nested URIs class maps each path pattern
 * to an integer code, and query, insert, update and delete each switch on that code to pick a
 * table or a hand-written SQL statement, throwing IllegalArgumentException for any code they do
 * not handle. Insert acts as an upsert keyed per table, and insert and update announce a change on
 * the request URI. The database handle comes from the DBHelper set in onCreate, which also
 * subscribes to account changes so that losing the last account of the app's type resets the
 * database.
 */
package ar.com.mineren.mobile.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.ArticleGenericTable;
import ar.com.mineren.mobile.db.tables.ArticleTable;
import ar.com.mineren.mobile.db.tables.AssetChangeRequestTable;
import ar.com.mineren.mobile.db.tables.AssetCounterTable;
import ar.com.mineren.mobile.db.tables.AssetTable;
import ar.com.mineren.mobile.db.tables.BranchTable;
import ar.com.mineren.mobile.db.tables.BrandTable;
import ar.com.mineren.mobile.db.tables.CityTable;
import ar.com.mineren.mobile.db.tables.ClientTable;
import ar.com.mineren.mobile.db.tables.ConnectionTypeTable;
import ar.com.mineren.mobile.db.tables.FailureCauseTable;
import ar.com.mineren.mobile.db.tables.OrderCostTable;
import ar.com.mineren.mobile.db.tables.OrderHistoryTable;
import ar.com.mineren.mobile.db.tables.OrderMediaTable;
import ar.com.mineren.mobile.db.tables.OrderMediaTempTable;
import ar.com.mineren.mobile.db.tables.OrderStatusTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.db.tables.RequestCauseTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.db.tables.SpareRequestTable;
import ar.com.mineren.mobile.db.tables.SupplyRequestTable;
import ar.com.mineren.mobile.db.tables.SyncDownloadTable;
import ar.com.mineren.mobile.db.tables.SyncTaskTable;
import ar.com.mineren.mobile.db.tables.SyncUploadTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataProvider extends ContentProvider implements OnAccountsUpdateListener
{

    /**
     * Host part of every URI built in this file; the entity URI classes and URIs.Matcher both
     * concatenate this constant, so a URI reaches these switches only when its authority equals
     * this exact string.
     */
    public static final String AUTHORITY = "ar.com.mineren.mobile.data";
    // Used for debugging and logging
    public static final String LOG_TAG = "DataProvider";

    // Database helper
    private DBHelper mOpenHelper;

	  @Override
	  public boolean onCreate() {
	     // The same helper type is fetched again by onAccountsUpdated when it needs to reset the
	     // database.
	     mOpenHelper = DBHelper.getInstance(getContext());

	     // A null handler delivers the callback on the main thread, and passing false means
	     // onAccountsUpdated is not run at registration time, only when the set of accounts later
	     // changes; starting with no accounts therefore does not by itself reset the database.
	     AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, false);

	     // Returning true tells the platform the provider is ready to take requests.
	     return true;
	  }

	  @Override
	  public String getType(Uri uri) {
	     // Every URI reports the same empty MIME type string; no per-table type is derived from
	     // the matched code.
	     return "";
	  }

	  // hosts all URI match codes and the matcher that resolves them
	  public static class URIs {
	    /**
	     * match() returns NO_MATCH for any URI that fits no registered pattern; none of the
	     * switches below list that value, so such a URI falls into their default branch and throws
	     * IllegalArgumentException.
	     */
	    public static final UriMatcher Matcher = new UriMatcher(UriMatcher.NO_MATCH);

	    // URI_XXX_CODE must be different for each uri
	    public static final int URI_SYNC_STATUS_CODE         = 1;
	    /**
	     * Registering a code does not make it usable everywhere: query, insert, update and delete
	     * each handle their own subset of these codes and throw for the others, so a new code must
	     * be added both here and to each switch that should accept it.
	     */
	    public static final int URI_ORDERS_CODE              = 11;
	    public static final int URI_ORDER_CODE               = 10;
	    public static final int URI_ORDER_HISTORIES_CODE     = 16;
	    public static final int URI_ORDER_HISTORIES_TO_SYNC_CODE  = 17;
	    public static final int URI_ORDER_HISTORIES_TO_DEL_CODE   = 18;
	    public static final int URI_ORDER_HISTORY_CODE       = 15;
	    /**
	     * Handled only by query, which reads the order id from the selection args instead of from
	     * the path.
	     */
	    public static final int URI_ORDER_HISTORY_LAST_STATUS =152;
	    /**
	     * The three order codes in the 100s are served only by query with custom SQL; insert,
	     * update and delete reject them.
	     */
	    public static final int URI_ORDERS_TO_SYNC_CODE			 = 101;
	    public static final int URI_ORDERS_TO_CHECK_ASSIGN_CODE  = 102;
	    public static final int URI_ORDERS_TO_GET_BRANCHS_ID			 = 103;
	    public static final int URI_ORDER_COST_CODE      = 70;
	    public static final int URI_ORDER_COSTS_CODE     = 71;
	    public static final int URI_ORDER_MEDIA_CODE 				= 250;
	    public static final int URI_ORDER_MEDIAS_CODE				= 251;
	    /**
	     * Answered only by query, which returns media rows that still have to be uploaded.
	     */
	    public static final int URI_ORDER_MEDIAS_TO_SYNC_CODE = 252;
	    public static final int URI_ORDER_MEDIAS_TO_DEL_CODE	= 253;
	    /**
	     * Temporary media codes are reachable from query (single row or rows of one temporary
	     * order) and, for the collection, from delete.
	     */
	    public static final int URI_ORDER_MEDIA_TEMP_CODE = 272;
	    public static final int URI_ORDER_MEDIAS_TEMP_CODE = 273;

	    public static final int URI_ASSET_CODE          		 = 20;
	    public static final int URI_ASSETS_CODE         		 = 21;

	    public static final int URI_ASSET_COUNTER_CODE  		= 120;
	    public static final int URI_ASSET_COUNTERS_CODE 		= 121;
	    /**
	     * Answered only by query, which needs the order id as the single bind argument.
	     */
	    public static final int URI_ASSET_COUNTERS_SYNC_CODE= 122;

	    public static final int URI_CLIENT_CODE         = 30;
	    public static final int URI_CLIENTS_CODE        = 31;

	    public static final int URI_BRANCH_CODE         = 40;
	    public static final int URI_BRANCHES_CODE       = 41;

	    public static final int URI_SECTOR_CODE         = 80;
	    public static final int URI_SECTORS_CODE        = 81;

	    public static final int URI_ARTICLE_CODE        = 50;
	    public static final int URI_ARTICLES_CODE       = 51;

	    public static final int URI_ARTICLE_GENERIC_CODE  = 240;
	    public static final int URI_ARTICLES_GENERIC_CODE = 241;

	    public static final int URI_ARTICLE_SPARES_CODE = 91;
	    public static final int URI_ARTICLE_SPARE_CODE  = 90;

	    public static final int URI_SPARE_REQUESTS_CODE = 111;
	    public static final int URI_SPARE_REQUEST_CODE  = 110;
	    public static final int URI_SPARE_REQUESTS_TO_SYNC_CODE  = 112;

	    public static final int URI_CITIES_CODE         = 61;
	    public static final int URI_CITY_CODE           = 60;

	    public static final int URI_SERVICE_COST_CODE   = 130;
	    public static final int URI_SERVICE_COSTS_CODE  = 131;

	    public static final int URI_ORDER_CAUSE_CODE    = 140;
	    public static final int URI_ORDER_CAUSES_CODE   = 141;

	    public static final int URI_ORDER_HISTORY_CAUSE_CODE    = 150;
	    public static final int URI_ORDER_HISTORY_CAUSES_CODE   = 151;

	    public static final int URI_ORDER_LOG_CODE      = 200;
	    public static final int URI_ORDER_LOGS_CODE     = 201;

	    public static final int URI_BRAND_CODE          = 160;
	    public static final int URI_BRANDS_CODE         = 161;

	    public static final int URI_ASSET_COUNTER_CLASS_CODE  = 170;
	    public static final int URI_ASSET_COUNTER_CLASSES_CODE= 171;

	    public static final int URI_ORDER_TYPE_CODE = 180;
      public static final int URI_ORDER_TYPES_CODE = 181;

      public static final int URI_SUPPLY_REQUEST_CODE = 190;
      public static final int URI_SUPPLY_REQUESTS_CODE = 191;
      public static final int URI_SUPPLY_REQUESTS_TO_SYNC_CODE = 192;

      /**
       * Has no table of its own: query answers it from order_history.
       */
      public static final int URI_LAST_INSTANCE_UPDATE_DATE = 210;

      public static final int URI_MESSAGE_CODE = 220;
      public static final int URI_MESSAGES_CODE = 221;

      public static final int URI_ASSET_CHANGE_REQUEST_CODE = 230;
      public static final int URI_ASSET_CHANGE_REQUESTS_CODE = 231;
      public static final int URI_ASSET_CHANGE_REQUESTS_TO_SYNC_CODE = 232;

      /**
       * The sync bookkeeping codes are spread across the switches: downloads are queried,
       * upserted, updated and deleted; uploads are queried, upserted and deleted; tasks are only
       * queried and deleted.
       */
      public static final int URI_SYNC_DOWNLOAD_CODE = 260;
      public static final int URI_SYNC_DOWNLOADS_CODE = 261;
      public static final int URI_SYNC_UPLOADS_CODE = 263;
      public static final int URI_SYNC_UPLOAD_ENTITY_CODE = 265;

      public static final int URI_ORDERS_TEMP_CODE = 271;
      public static final int URI_ORDER_TEMP_CODE = 270;

      public static final int URI_SYNC_UPLOAD_CODE = 262;
      public static final int URI_SYNC_TASK_CODE = 264;
      public static final int URI_SYNC_TASKS_CODE = 267;

	    static {
	      // The path carries the literal row id 1 instead of a '#' wildcard, so only that one
	      // sync_status row is addressable; query and update both read the 1 back with
	      // getLastPathSegment() and splice it into their SQL.
	      Matcher.addURI(AUTHORITY, "sync_status/1", URI_SYNC_STATUS_CODE);

	      Matcher.addURI(AUTHORITY, "orders", URI_ORDERS_CODE);
	      // '#' matches exactly one numeric segment: order/42 maps to URI_ORDER_CODE and query
	      // later reads 42 from the last path segment, while order/abc or order/42/1 match nothing
	      // and throw.
	      Matcher.addURI(AUTHORITY, "order/#", URI_ORDER_CODE);
	      Matcher.addURI(AUTHORITY, "order_histories", URI_ORDER_HISTORIES_CODE);
	      Matcher.addURI(AUTHORITY, "order_history/#", URI_ORDER_HISTORY_CODE);
	      Matcher.addURI(AUTHORITY, "order_histories_sync", URI_ORDER_HISTORIES_TO_SYNC_CODE);
	      Matcher.addURI(AUTHORITY, "order_histories_del", URI_ORDER_HISTORIES_TO_DEL_CODE);
	      Matcher.addURI(AUTHORITY, "order_history_last_status", URI_ORDER_HISTORY_LAST_STATUS);
	      Matcher.addURI(AUTHORITY, "orders_sync", URI_ORDERS_TO_SYNC_CODE);
	      Matcher.addURI(AUTHORITY, "orders_check_assign", URI_ORDERS_TO_CHECK_ASSIGN_CODE);
	      Matcher.addURI(AUTHORITY, "orders_branch_id", URI_ORDERS_TO_GET_BRANCHS_ID);
	      Matcher.addURI(AUTHORITY, "order_costs", URI_ORDER_COSTS_CODE);
	      Matcher.addURI(AUTHORITY, "order_cost/#", URI_ORDER_COST_CODE);
	      Matcher.addURI(AUTHORITY, "order_medias", URI_ORDER_MEDIAS_CODE);
	      Matcher.addURI(AUTHORITY, "order_media/#", URI_ORDER_MEDIA_CODE);
	      Matcher.addURI(AUTHORITY, "order_medias_sync", URI_ORDER_MEDIAS_TO_SYNC_CODE);
	      Matcher.addURI(AUTHORITY, "order_medias_del", URI_ORDER_MEDIAS_TO_DEL_CODE);

	      Matcher.addURI(AUTHORITY, "asset/#", URI_ASSET_CODE);
	      Matcher.addURI(AUTHORITY, "assets", URI_ASSETS_CODE);

	      Matcher.addURI(AUTHORITY, "asset_counter/#", URI_ASSET_COUNTER_CODE);
	      Matcher.addURI(AUTHORITY, "asset_counters", URI_ASSET_COUNTERS_CODE);
	      Matcher.addURI(AUTHORITY, "asset_counters_sync", URI_ASSET_COUNTERS_SYNC_CODE);

	      Matcher.addURI(AUTHORITY, "client/#", URI_CLIENT_CODE);
	      Matcher.addURI(AUTHORITY, "clients", URI_CLIENTS_CODE);

	      Matcher.addURI(AUTHORITY, "branch/#", URI_BRANCH_CODE);
	      Matcher.addURI(AUTHORITY, "branches", URI_BRANCHES_CODE);

	      Matcher.addURI(AUTHORITY, "sector/#", URI_SECTOR_CODE);
	      Matcher.addURI(AUTHORITY, "sectors", URI_SECTORS_CODE);

	      Matcher.addURI(AUTHORITY, "article/#", URI_ARTICLE_CODE);
	      Matcher.addURI(AUTHORITY, "articles", URI_ARTICLES_CODE);

	      Matcher.addURI(AUTHORITY, "article_spare/#", URI_ARTICLE_SPARE_CODE);
	      Matcher.addURI(AUTHORITY, "article_spares", URI_ARTICLE_SPARES_CODE);

	      Matcher.addURI(AUTHORITY, "spare_requests", URI_SPARE_REQUESTS_CODE);
	      // Two numeric segments are required here: spare_request/5/9 matches, spare_request/5
	      // does not.
	      Matcher.addURI(AUTHORITY, "spare_request/#/#", URI_SPARE_REQUEST_CODE);
        Matcher.addURI(AUTHORITY, "spare_requests_sync", URI_SPARE_REQUESTS_TO_SYNC_CODE);

	      Matcher.addURI(AUTHORITY, "city/#", URI_CITY_CODE);
	      Matcher.addURI(AUTHORITY, "cities", URI_CITIES_CODE);

	      Matcher.addURI(AUTHORITY, "article_generic/#", URI_ARTICLE_GENERIC_CODE);
	      Matcher.addURI(AUTHORITY, "articles_generic", URI_ARTICLES_GENERIC_CODE);

        Matcher.addURI(AUTHORITY, "service_cost/#", URI_SERVICE_COST_CODE);
        Matcher.addURI(AUTHORITY, "service_costs", URI_SERVICE_COSTS_CODE);

        Matcher.addURI(AUTHORITY, "order_cause/#", URI_ORDER_CAUSE_CODE);
        Matcher.addURI(AUTHORITY, "order_causes", URI_ORDER_CAUSES_CODE);

        Matcher.addURI(AUTHORITY, "order_history_cause/#", URI_ORDER_HISTORY_CAUSE_CODE);
        Matcher.addURI(AUTHORITY, "order_history_causes", URI_ORDER_HISTORY_CAUSES_CODE);

        Matcher.addURI(AUTHORITY, "order_log/#", URI_ORDER_LOG_CODE);
        Matcher.addURI(AUTHORITY, "order_logs", URI_ORDER_LOGS_CODE);

        Matcher.addURI(AUTHORITY, "brand/#", URI_BRAND_CODE);
        Matcher.addURI(AUTHORITY, "brands", URI_BRANDS_CODE);

        Matcher.addURI(AUTHORITY, "asset_counter_class/#", URI_ASSET_COUNTER_CLASS_CODE);
        Matcher.addURI(AUTHORITY, "asset_counter_classes", URI_ASSET_COUNTER_CLASSES_CODE);

        Matcher.addURI(AUTHORITY, "order_type/#", URI_ORDER_TYPE_CODE);
        Matcher.addURI(AUTHORITY, "order_types", URI_ORDER_TYPES_CODE);

        Matcher.addURI(AUTHORITY, "supply_request/#", URI_SUPPLY_REQUEST_CODE);
        Matcher.addURI(AUTHORITY, "supply_requests", URI_SUPPLY_REQUESTS_CODE);
        Matcher.addURI(AUTHORITY, "supply_requests_sync", URI_SUPPLY_REQUESTS_TO_SYNC_CODE);

        // The segment has no entity prefix because the answer comes from order_history, not from
        // work_order.
        Matcher.addURI(AUTHORITY, "last_update_date", URI_LAST_INSTANCE_UPDATE_DATE);

        Matcher.addURI(AUTHORITY, "message/#", URI_MESSAGE_CODE);
        Matcher.addURI(AUTHORITY, "messages", URI_MESSAGES_CODE);

        Matcher.addURI(AUTHORITY, "asset_change_request/#", URI_ASSET_CHANGE_REQUEST_CODE);
        Matcher.addURI(AUTHORITY, "asset_change_requests", URI_ASSET_CHANGE_REQUESTS_CODE);
        Matcher.addURI(AUTHORITY, "asset_change_requests_sync", URI_ASSET_CHANGE_REQUESTS_TO_SYNC_CODE);

        Matcher.addURI(AUTHORITY, "sync_download/#", URI_SYNC_DOWNLOAD_CODE);
        Matcher.addURI(AUTHORITY, "sync_downloads", URI_SYNC_DOWNLOADS_CODE);

        Matcher.addURI(AUTHORITY, "sync_upload/#", URI_SYNC_UPLOAD_CODE);
        Matcher.addURI(AUTHORITY, "sync_uploads", URI_SYNC_UPLOADS_CODE);

        Matcher.addURI(AUTHORITY, "sync_task/#", URI_SYNC_TASK_CODE);
        Matcher.addURI(AUTHORITY, "sync_tasks", URI_SYNC_TASKS_CODE);

        // No id segment: the entity name to filter on is passed to query in the selection args.
        Matcher.addURI(AUTHORITY, "sync_upload_entity", URI_SYNC_UPLOAD_ENTITY_CODE);

        // Temporary orders share the numbering pattern of the temp media codes; the collection
        // path is accepted only by delete, which targets work_order_temp.
        Matcher.addURI(AUTHORITY, "order_temp/#", URI_ORDER_TEMP_CODE);
        Matcher.addURI(AUTHORITY, "orders_temp", URI_ORDERS_TEMP_CODE);

        Matcher.addURI(AUTHORITY, "order_media_temp/#", URI_ORDER_MEDIA_TEMP_CODE);
        Matcher.addURI(AUTHORITY, "order_medias_temp", URI_ORDER_MEDIAS_TEMP_CODE);

	    }
	  }

	  // content URIs of each entity
	  public static class SyncStatus {
	    /**
	     * Points at the same fixed row 1 as the sync_status pattern registered above.
	     */
	    public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sync_status/1");
	  }

    /**
     * Each nested class groups the URIs that callers use for one entity; a URI only works with a
     * CRUD method whose switch handles the code its path matches in URIs.Matcher.
     */
    public static class Order {
      /**
       * Has no id segment; insert appends the new row id to it, giving order/<id>, which matches
       * the order/# pattern that query serves with the full order SELECT.
       */
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order");
      /**
       * Accepted by insert, update and delete; query has no case for the orders collection and
       * throws.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/orders");

      /**
       * Read-only: query returns orders that have order_history rows still to upload.
       */
      public static final Uri CONTENT_TO_SYNC_URI        = Uri.parse("content://" + AUTHORITY + "/orders_sync");
      /**
       * Read-only: query returns the ids of orders whose status_id is neither 500 nor 600.
       */
      public static final Uri CONTENT_TO_CHECKASSIGN_URI = Uri.parse("content://" + AUTHORITY + "/orders_check_assign");
      /**
       * Kept with the order URIs, but query answers it from order_history using the order id in
       * the selection args.
       */
      public static final Uri CONTENT_TO_GET_LAST_UPDATE_DATE = Uri.parse("content://" + AUTHORITY + "/last_update_date");
      /**
       * Read-only: query returns each distinct branch_id found in work_order.
       */
      public static final Uri CONTENT_TO_GET_BRANCHS_ID_URI = Uri.parse("content://" + AUTHORITY + "/orders_branch_id");
    }

    public static class Client {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/client/#");
      /**
       * Accepted by insert, which upserts on _id, and by delete; query and update throw for it.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/clients");
    }

    public static class Branch {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/branch/#");
      /**
       * Accepted by insert, update and delete; query has no branch case.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/branches");
    }

    public static class Sector {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sector/#");
      /**
       * Only insert handles the sectors collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/sectors");
    }

    public static class Article {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/article/#");
      /**
       * Accepted by insert and delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/articles");
    }

    public static class ArticleSpare {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/article_spare/#");
      /**
       * Accepted by insert, which matches existing rows on article_id plus article_generic_id, and
       * by delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/article_spares");
    }

    public static class SpareRequest {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/spare_request/#");
      /**
       * Accepted by insert, update and delete; reading pending rows goes through
       * CONTENT_TO_SYNC_URI instead.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/spare_requests");
      /**
       * Read-only: query returns every spare request still to upload, joined to its order and
       * generic article, with no bind arguments.
       */
      public static final Uri CONTENT_TO_SYNC_URI        = Uri.parse("content://" + AUTHORITY + "/spare_requests_sync");
    }

    public static class City {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/city/#");
      /**
       * Accepted by insert and delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/cities");
    }

    public static class ArticleGeneric {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/article_generic/#");
      /**
       * Only insert handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/articles_generic");
    }

    public static class Asset {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset/#");
      /**
       * Accepted by all four methods; for query it returns one asset joined to its article,
       * generic article and brand, with the asset id as the single bind argument.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/assets");
    }

    public static class AssetCounter {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_counter/#/#");
      /**
       * Accepted by insert, update and delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/asset_counters");
      /**
       * Read-only: query needs the order id as the single bind argument.
       */
      public static final Uri CONTENT_TO_SYNC_URI        = Uri.parse("content://" + AUTHORITY + "/asset_counters_sync");
    }

    public static class AssetCounterClass {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_counter_class/#");
      /**
       * Only insert handles this collection, matching rows on asset_id plus counter_class_id.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/asset_counter_classes");
    }

    public static class ServiceCost {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/service_cost/#");
      /**
       * Only insert handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/service_costs");
    }

    public static class OrderHistory {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_history/#");
      public static final Uri LAST_STATUS        = Uri.parse("content://" + AUTHORITY + "/order_history_last_status/#");
      /**
       * Accepted by insert, update and delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_histories");
      /**
       * Read-only: query returns the pending history rows of one order, so the order id must be
       * the single bind argument.
       */
      public static final Uri CONTENT_TO_SYNC_URI= Uri.parse("content://" + AUTHORITY + "/order_histories_sync");
      /**
       * Read-only despite the name: query lists history rows flagged deleted=1 so the caller can
       * act on them.
       */
      public static final Uri CONTENT_TO_DELETE_URI = Uri.parse("content://" + AUTHORITY + "/order_histories_del");
    }

    public static class OrderCost {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_cost/#");
      /**
       * Accepted by all four methods; query returns only the cost rows of one order that still
       * need uploading.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_costs");
    }

    public static class OrderMedia {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_media/#");
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_medias");
      /**
       * Read-only: query returns media never synced or uploaded again since the last sync.
       */
      public static final Uri CONTENT_TO_SYNC_URI= Uri.parse("content://" + AUTHORITY + "/order_medias_sync");
      public static final Uri CONTENT_TO_DELETE_URI = Uri.parse("content://" + AUTHORITY + "/order_medias_del");
    }

    public static class OrderMediaTemp {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_media_temp/#");
      /**
       * Query returns the temporary media of one temporary order given in the bind arguments;
       * delete removes from order_media_temp.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_medias_temp");
    }

    public static class OrderTemp {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_temp/#");
      /**
       * Only delete handles this collection, and it targets work_order_temp.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/orders_temp");
    }

    public static class OrderHistoryCause {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_history_cause/#");
      /**
       * Only insert handles this collection, matching rows on order, history and cause ids
       * together.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_history_causes");
    }

    public static class OrderCause {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_cause/#");
      /**
       * Only insert handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_causes");
    }

    public static class OrderLog {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_log/#");
      /**
       * Only insert handles this collection, matching on _id plus order_id.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_logs");
    }

    public static class Brand {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/brand/#");
      /**
       * Only insert handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/brands");
    }

    public static class SupplyRequest {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/supply_request/#/#");
      /**
       * Accepted by insert, update and delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/supply_requests");
      /**
       * Read-only: query needs a timestamp as its single bind argument, compared with each row's
       * last_update_date.
       */
      public static final Uri CONTENT_TO_SYNC_URI        = Uri.parse("content://" + AUTHORITY + "/supply_requests_sync");
    }

    public static class OrderType {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order_type/#");
      /**
       * Only insert handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/order_types");
    }

    public static class Message {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/message/#/#");
      /**
       * Only insert handles this collection; rows are matched on six content columns because no id
       * is used.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/messages");
    }

    public static class AssetChangeRequest {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_change_request/#/#");
      /**
       * Only delete handles this collection.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/asset_change_requests");
      /**
       * Read-only: query returns every asset change request with its sector, asset, client,
       * branch, article, generic article, brand, city and connection type, with no bind arguments.
       */
      public static final Uri CONTENT_TO_SYNC_URI= Uri.parse("content://" + AUTHORITY + "/asset_change_requests_sync");
    }

    public static class SyncDownload {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sync_download/#");
      /**
       * Accepted by all four methods; query lists every download oldest first.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/sync_downloads");
    }

    public static class SyncUpload {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sync_upload/#");
      /**
       * Accepted by query, insert and delete; update throws.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/sync_uploads");
      /**
       * Read-only: query returns the uploads of one entity name given as the single bind argument.
       */
      public static final Uri CONTENT_ENTITY_URI   = Uri.parse("content://" + AUTHORITY + "/sync_upload_entity");
    }

    public static class SyncTask {
      public static final Uri LOOKUP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sync_task/#");
      /**
       * Accepted by query, which lists tasks by date, and by delete.
       */
      public static final Uri CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/sync_tasks");
    }

	  /**
	   * Use this method to do actual database queries that return a
	   * {@link android.database.Cursor} with results.
	   */
	  @Override
	  public Cursor query(Uri uri, String[] projection, String selection,
	        String[] args, String sortorder)  {
	    // implement the query interface
	    Cursor cursor = null;
	    // Every case below runs raw SQL; projection, selection and sortorder are ignored by all of
	    // them, and args is handed to rawQuery as bind values, so its length must match the number
	    // of ? placeholders in the chosen statement.
	    SQLiteDatabase db = mOpenHelper.getDataBase();

	    // match the requested URI
	    switch (URIs.Matcher.match(uri)) {
	      // The row id is concatenated into the SQL rather than bound; the matcher only admits the
	      // literal path sync_status/1, so the value spliced in is 1.
	      case URIs.URI_SYNC_STATUS_CODE:
	        cursor = db.rawQuery("" +
	            "SELECT * FROM sync_status" +
	            " WHERE _ID = " + uri.getLastPathSegment(), null);
	        break;

      // An order is returned when at least one of its history rows was never synced (NULL or empty
      // last_sync_date) or was updated after its last sync; EXISTS plus DISTINCT yields each such
      // order once, however many pending histories it has.
      case URIs.URI_ORDERS_TO_SYNC_CODE:
        // Timestamps are compared as text, so last_update_date > last_sync_date orders correctly
        // only when both columns use the same zero-padded layout, such as the yyyy-MM-dd kk:mm:ss
        // string insert writes for orders.
        cursor = db.rawQuery("" +
            "SELECT DISTINCT " + new OrderTable().getSelectCols() +
            " FROM work_order " +
            " WHERE EXISTS " +
            "(" +
            "SELECT 1 FROM order_history " +
            " WHERE order_history.order_id = work_order._id" +
            " AND (" +
            "order_history.last_sync_date IS NULL " +
            "OR " +
            "order_history.last_sync_date = '' " +
            "OR " +
            "order_history.last_update_date > order_history.last_sync_date" +
            ") " +
            ")" +
            " ", null);
        break;

      // For order/42 the matcher yields this code and the statement ends with WHERE <order _id
      // column> = 42, the id taken from the last path segment and concatenated into the SQL.
      case URIs.URI_ORDER_CODE:
        OrderTable orderView = new OrderTable();
        // The base SELECT comes from OrderDAO, so its column list and joins must be changed there,
        // not here.
        cursor = db.rawQuery("" +
            new OrderDAO(db).getFullSelectSQL() +
            " WHERE " + orderView.full("_id") + " = " + uri.getLastPathSegment(), null);
        break;

      // Returns only ids, one per order whose status_id is neither of the two values bound below;
      // the values are bound as strings.
      case URIs.URI_ORDERS_TO_CHECK_ASSIGN_CODE:
        cursor = db.rawQuery("" +
            "SELECT DISTINCT " +
            "_id" +
            " FROM work_order " +
            " WHERE " +
            "status_id" +
            " NOT IN (?, ?) ", new String[]{String.valueOf(500), String.valueOf(600) });
            break;

      case URIs.URI_ORDERS_TO_GET_BRANCHS_ID:
        // Scans all of work_order with no filter and collapses repeats, so three orders on branch
        // 4 yield a single row 4.
        cursor = db.rawQuery("SELECT DISTINCT branch_id FROM work_order", null);
        break;

      // Needs the order id as args[0]; the order_history, order_status and failure_cause column
      // sets are concatenated into one row per pending history of that order.
      case URIs.URI_ORDER_HISTORIES_TO_SYNC_CODE:
    	  OrderHistoryTable orderHistoryViewAux = new OrderHistoryTable();
    	  OrderStatusTable orderStatusViewAux = new OrderStatusTable();
    	  FailureCauseTable failureCauseViewAux = new FailureCauseTable();
          // The INNER JOIN drops any history whose status_id has no order_status row, while the
          // LEFT JOIN keeps histories without a failure cause and leaves those columns null; rows
          // come out oldest date first.
          cursor = db.rawQuery("" +
              "SELECT " + orderHistoryViewAux.getSelectCols() + ", " +
          				  orderStatusViewAux.getSelectCols() + ", " +
          				  failureCauseViewAux.getSelectCols() +
              " FROM order_history" +
              " INNER JOIN order_status" +
              " ON " + orderStatusViewAux.full("_id") + "=" +
              orderHistoryViewAux.full("status_id") +
              " LEFT JOIN failure_cause" +
              " ON " + failureCauseViewAux.full("_id") + "=" +
              orderHistoryViewAux.full("failure_cause_id") +
              " WHERE (" +
              "order_history.last_sync_date IS NULL " +
              "OR " +
              "order_history.last_sync_date = '' " +
              "OR " +
              "order_history.last_update_date > order_history.last_sync_date" +
              ") " +
              " AND " +
              orderHistoryViewAux.fullC("order_id") + " = ? " +
              " ORDER BY " + orderHistoryViewAux.fullC("date") + " ASC",
              args);
              break;

      // Only order_id and _id are read, for every history flagged deleted=1 across all orders; the
      // highest _id comes first and date breaks ties.
      case URIs.URI_ORDER_HISTORIES_TO_DEL_CODE:
        OrderHistoryTable orderHistoryView = new OrderHistoryTable();
        cursor = db.rawQuery("" +
            "SELECT order_id, _id FROM order_history " +
            " WHERE deleted=1" +
            " ORDER BY " + orderHistoryView.full("_id") + " DESC, " + orderHistoryView.full("date") + " DESC", null);
        break;

      // The most recent history by date wins: for histories of order args[0] dated earlier and
      // later, only the later one's status_id is returned; no history gives an empty cursor.
      case URIs.URI_ORDER_HISTORY_LAST_STATUS:
    	  cursor = db.rawQuery("" +
    	  		"select status_id from order_history WHERE order_id =? ORDER BY date DESC LIMIT 1",
    	  		args);
    	  break;

      // A media row qualifies when it was never synced, or when upload_date is set and later than
      // last_sync_date; rows are grouped by order and, within one order, listed in capture order.
      case URIs.URI_ORDER_MEDIAS_TO_SYNC_CODE:
        OrderMediaTable orderMediaView = new OrderMediaTable();
        // The statement contains no ? placeholder.
        cursor = db.rawQuery("" +
            "SELECT " + orderMediaView.getSelectCols() +
            " FROM order_media" +
            " WHERE " + orderMediaView.fullC("last_sync_date") + " IS NULL " +
            " OR  (" +
                    orderMediaView.fullC("upload_date") + " > " + orderMediaView.fullC("last_sync_date") +
                    " AND " +  orderMediaView.fullC("upload_date") + " IS NOT NULL " +
                    ") ORDER BY " + orderMediaView.fullC("order_id") + " ASC, " +  orderMediaView.fullC("capture_date") + " ASC", args);
        break;

      // Fetches one asset by args[0]; LEFT JOINs keep the asset even without an article, leaving
      // article, generic article and brand columns null, and brand is reached through the article,
      // not the asset.
      case URIs.URI_ASSETS_CODE:
    	  AssetTable assetView = new AssetTable();
    	  ArticleTable articleView = new ArticleTable();
    	  ArticleGenericTable articleGenericView = new ArticleGenericTable();
    	  BrandTable brandView = new BrandTable();
		  cursor = db.rawQuery("" +
				  "select " + assetView.getSelectCols() + ", " +
				  articleView.getSelectCols()+ ", " +
				  articleGenericView.getSelectCols() + ", " +
				  brandView.getSelectCols() +
				  " from asset left join article ON " + assetView.full("article_id") + " = " + articleView.full("_id") +
				  " left join article_generic ON " + articleView.full("article_generic_id") + " = " + articleGenericView.full("_id") +
				  " left join brand ON " + articleView.full("brand_id") + " = " + brandView.full("_id") +
				  " WHERE " + assetView.full("_id") + " =?",
				  args);
            break;

      // Restricted to the order in args[0], then to counters never synced (NULL or empty
      // last_sync_date) or changed after their last sync.
      case URIs.URI_ASSET_COUNTERS_SYNC_CODE:
          AssetCounterTable assetCounterView = new AssetCounterTable();
          cursor = db.rawQuery("" +
              "SELECT " + assetCounterView.getSelectCols() +
              " FROM asset_counter" +
              " WHERE " + assetCounterView.fullC("order_id") + " = ? AND (" +
            		  assetCounterView.fullC("last_sync_date") + " IS NULL "+
			          " OR " +
			          assetCounterView.fullC("last_sync_date") + "  = '' " +
			          " OR " +
			          assetCounterView.fullC("last_update_date") + "  > " + assetCounterView.fullC("last_sync_date") + " ) ", args);
          break;

      // Covers spare requests of every order and passes no bind arguments; the update-newer test
      // also requires last_update_date to be non-null, and ordering by order_id keeps the rows of
      // one order next to each other.
      case URIs.URI_SPARE_REQUESTS_TO_SYNC_CODE:
        ArticleGenericTable articleGeneric1 = new ArticleGenericTable();
        SpareRequestTable spareRequest = new SpareRequestTable();
        OrderTable orderTable = new OrderTable();
        cursor = db.rawQuery("" +
            "SELECT DISTINCT " + spareRequest.getSelectCols() + ", " + articleGeneric1.getSelectCols() + ", " + orderTable.getSelectCols() +
            " FROM spare_request " +
            " LEFT JOIN work_order ON spare_request.order_id=work_order._id" +
            " LEFT JOIN article_generic ON spare_request.article_generic_id=article_generic._id" +
            " WHERE (" +
                "spare_request.last_sync_date IS NULL" +
                " OR " +
                "spare_request.last_sync_date = ''" +
                " OR (" +
                "spare_request.last_update_date IS NOT NULL"
                + " AND " +
                "spare_request.last_update_date > spare_request.last_sync_date" + ") " +
            ") " +
            " ORDER BY " + spareRequest.fullC("order_id"), null);
        break;

      // Same pending rule as the counters above, written as last_sync_date < last_update_date, and
      // limited to the order in args[0].
      case URIs.URI_ORDER_COSTS_CODE:
          OrderCostTable orderCost = new OrderCostTable();
          cursor = db.rawQuery("" +
              "SELECT " + orderCost.getSelectCols() +
              " FROM order_cost" +
              " WHERE " + orderCost.fullC("order_id") + " = ? AND (" +
            		  orderCost.fullC("last_sync_date") + " IS NULL "+
			          " OR " +
			          orderCost.fullC("last_sync_date") + " = '' " +
			          " OR " +
			          orderCost.fullC("last_sync_date") + " < " + orderCost.fullC("last_update_date") + " ) ",
              args);
          break;

      // The update test compares last_update_date with the bind value args[0], not with the row's
      // own last_sync_date, so the caller chooses the cut-off; rows never synced qualify whatever
      // that value is.
      case URIs.URI_SUPPLY_REQUESTS_TO_SYNC_CODE:
          SupplyRequestTable supplyRequestAux1 = new SupplyRequestTable();
          RequestCauseTable requestCause1 = new RequestCauseTable();
          ClientTable client1 = new ClientTable();
          BranchTable branch1 = new BranchTable();
          ArticleGenericTable articleGeneric2 = new ArticleGenericTable();
          cursor = db.rawQuery("" +
              "SELECT " + supplyRequestAux1.getSelectCols() + ", " + requestCause1.getSelectCols() + ", " + client1.getSelectCols() +
                    ", " + branch1.getSelectCols() + ", " + articleGeneric2.getSelectCols() +
              " FROM supply_request " +
              " LEFT JOIN request_cause ON supply_request.cause_id= request_cause._id" +
              " LEFT JOIN client  ON supply_request.client_id= client._id" +
              " LEFT JOIN branch  ON supply_request.branch_id= branch._id" +
              " LEFT JOIN article_generic  ON supply_request.article_generic_id= article_generic._id" +
              " WHERE (" +
                    supplyRequestAux1.fullC("last_sync_date") + " IS NULL "+
                    " OR " +
                    supplyRequestAux1.fullC("last_sync_date") + "  = '' " +
                    " OR " +
                    supplyRequestAux1.fullC("last_update_date") + "  > ? " +
                  ") "
              , args);
          break;

	  // Yields the newest last_update_date among the histories of order args[0], or an empty
	  // cursor when the order has none.
	  case URIs.URI_LAST_INSTANCE_UPDATE_DATE:
		  cursor = db.rawQuery(""
			  + "SELECT LAST_UPDATE_DATE"
			  + " FROM order_history"
			  + " WHERE ORDER_ID = ?"
			  + " ORDER BY LAST_UPDATE_DATE DESC"
			  + " LIMIT 1",
			  args);
		  break;

      // Ten helper tables supply the column lists; there is no WHERE clause, so every asset change
      // request is returned.
      case URIs.URI_ASSET_CHANGE_REQUESTS_TO_SYNC_CODE:
        AssetChangeRequestTable assetChangeRequestAux = new AssetChangeRequestTable();
        SectorTable assetChangeRequestSectorAux = new SectorTable();
        BranchTable assetChangeRequestBranchAux = new BranchTable();
        ClientTable assetChangeRequestClientAux = new ClientTable();
        AssetTable assetAux = new AssetTable();
        ArticleTable articleAux = new ArticleTable();
        ArticleGenericTable articleGenericAux = new ArticleGenericTable();
        BrandTable brandAux = new BrandTable();
        CityTable cityAux = new CityTable();
        ConnectionTypeTable connectionTypeAux = new ConnectionTypeTable();

        // Client, branch and connection type are reached through the asset rather than the
        // request, the city through that branch, and the sector through old_sector_id; each is a
        // LEFT JOIN, so a missing link leaves nulls instead of dropping the request.
        cursor = db.rawQuery( ""
            + "SELECT "
                + assetChangeRequestAux.getSelectCols() + ", " + assetChangeRequestSectorAux.getSelectCols() + ", "
                + assetChangeRequestClientAux.getSelectCols() + ", " + assetChangeRequestBranchAux.getSelectCols() + ", "
                + assetAux.getSelectCols() + ", " + articleAux.getSelectCols() + ", " + articleGenericAux.getSelectCols()
                + ", " + brandAux.getSelectCols() + ", " + cityAux.getSelectCols() + ", " + connectionTypeAux.getSelectCols()
            + " FROM asset_change_request"
                + " LEFT JOIN sector ON "
                    + assetChangeRequestAux.fullC("old_sector_id") + " = "
                    + assetChangeRequestSectorAux.fullC("_id")
                + " LEFT JOIN asset ON "
                    + assetChangeRequestAux.fullC("asset_id") + " = "
                    + assetAux.fullC("_id")
                + " LEFT JOIN client ON "
                    + assetAux.fullC("client_id") + " = "
                    + assetChangeRequestClientAux.fullC("_id")
                + " LEFT JOIN branch ON "
                    + assetAux.fullC("branch_id") + " = "
                    + assetChangeRequestBranchAux.fullC("_id")
                + " LEFT JOIN article ON "
                    + assetAux.fullC("article_id") + " = "
                    + articleAux.fullC("_id")
                + " LEFT JOIN article_generic ON "
                    + articleAux.fullC("article_generic_id") + " = "
                    + articleGenericAux.fullC("_id")
                + " LEFT JOIN brand ON "
                    + articleAux.fullC("brand_id") + " = "
                    + brandAux.fullC("_id")
                + " LEFT JOIN city ON "
                    + assetChangeRequestBranchAux.fullC("city_id") + " = "
                    + cityAux.fullC("_id")
                + " LEFT JOIN connection_type ON "
                    + assetAux.fullC("connection_type_id") + " = "
                    + connectionTypeAux.fullC("_id")
            , null);

        break;

      // Two bind values are required, args[0] the id and args[1] the type, the same pair insert
      // uses to find an existing download.
      case URIs.URI_SYNC_DOWNLOAD_CODE:
        SyncDownloadTable syncDownloadAux = new SyncDownloadTable();
        cursor = db.rawQuery("" +
            "SELECT " + syncDownloadAux.getSelectCols() +
            " FROM sync_download" +
            " WHERE " + syncDownloadAux.full("_id") + " = ?  AND " + syncDownloadAux.full("type") + " = ? ",
            args);
        break;

      // Lists every download with the oldest download_date first.
      case URIs.URI_SYNC_DOWNLOADS_CODE:
        cursor = db.rawQuery("" +
            "SELECT " + new SyncDownloadTable().getSelectCols() +
            " FROM sync_download" +
            " ORDER BY download_date ASC", null);
      break;

      // Looks up one upload by the id in args[0].
      case URIs.URI_SYNC_UPLOAD_CODE:
          SyncUploadTable syncUploadAux = new SyncUploadTable();
          cursor = db.rawQuery("" +
              "SELECT " + syncUploadAux.getSelectCols() +
              " FROM sync_upload" +
              " WHERE " + syncUploadAux.full("_id") + " = ? ",
              args);
          break;

      // Same ordering as the full upload list, limited to the entity named in args[0].
      case URIs.URI_SYNC_UPLOAD_ENTITY_CODE:
        SyncUploadTable syncUploadAuxEntity = new SyncUploadTable();
        cursor = db.rawQuery("" +
            "SELECT " + syncUploadAuxEntity.getSelectCols() +
            " FROM sync_upload" +
            " WHERE " + syncUploadAuxEntity.full("entity") + " = ? " +
            " ORDER BY date ASC, entity_id ASC, " +
            " CASE WHEN entity_id_2 IS NULL THEN 1 ELSE 0 END, entity_id_2",
            args);
        break;

      // Rows sort by date, then entity_id, then non-null entity_id_2 before null: for two rows
      // with equal date and entity_id 3, the one with entity_id_2 = 7 comes before the one with
      // NULL, which plain ascending order would put first.
      case URIs.URI_SYNC_UPLOADS_CODE:
        cursor = db.rawQuery("" +
            "SELECT " + new SyncUploadTable().getSelectCols() +
            " FROM sync_upload" +
            " ORDER BY date ASC, entity_id ASC, " +
            " CASE WHEN entity_id_2 IS NULL THEN 1 ELSE 0 END, entity_id_2", null);
      break;

      // Looks up one temporary media row by the _id in args[0].
      case URIs.URI_ORDER_MEDIA_TEMP_CODE:
          cursor = db.rawQuery("" +
              "SELECT " + new OrderMediaTempTable().getSelectCols() +
              " FROM order_media_temp" +
              " WHERE _id = ?" +
              " ORDER BY _id ASC",
              args);
          break;

      // Returns the temporary media of the temporary order whose id is args[0].
      case URIs.URI_ORDER_MEDIAS_TEMP_CODE:
          cursor = db.rawQuery("" +
              "SELECT " + new OrderMediaTempTable().getSelectCols() +
              " FROM order_media_temp" +
              " WHERE order_temp_id = ? ",
              args);
          break;

      // Looks up one task by the _id in args[0].
      case URIs.URI_SYNC_TASK_CODE:
          SyncTaskTable syncTaskAux = new SyncTaskTable();
          cursor = db.rawQuery("" +
              "SELECT " + syncTaskAux.getSelectCols() +
              " FROM sync_task" +
              " WHERE " + syncTaskAux.full("_id") + " = ? ",
              args);
          break;

      // Lists every sync task by ascending date.
      case URIs.URI_SYNC_TASKS_CODE:
        cursor = db.rawQuery("" +
            "SELECT " + new SyncTaskTable().getSelectCols() +
            " FROM sync_task" +
            " ORDER BY date ASC", null);
      break;

	    // Reached both by URIs matching no pattern and by registered codes this method does not
	    // serve, such as the orders or clients collections.
	    default:
	       throw new IllegalArgumentException("Unknown URI: " + uri);
	  }
	  // return the query cursor
	  return cursor;

	}

	  /**
	   * Use this method to insert a new record.
	   *
	   * When the insert hits a constraint conflict, the existing row is updated instead.
	   */
	  @Override
	  public Uri insert(Uri uri, ContentValues vals)  {
	    // Each case sets table, rowFilter, args and contentUri; rowFilter and args are used only
	    // if the plain insert fails with a constraint conflict.
	    String table;
	    String rowFilter;
	    String[] args;
	    Uri contentUri;
	    // Remains 0 when the conflict path runs, so the returned URI then ends in id 0 instead of
	    // the updated row's id.
	    long rowId = 0;

	    SQLiteDatabase db = mOpenHelper.getDataBase();

	    switch (URIs.Matcher.match(uri)) {

	          //Asset
	      case URIs.URI_ASSETS_CODE:
	        // Conflicts for assets are resolved by _id, so the incoming _id is expected in vals;
	        // the same pattern repeats for clients, branches, sectors, articles, cities and the
	        // other single-key tables.
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = Asset.LOOKUP_CONTENT_URI;
	        table = "asset";
	        break;

	      case URIs.URI_CLIENTS_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = Client.LOOKUP_CONTENT_URI;
	        table = "client";
	        break;

	      case URIs.URI_BRANCHES_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = Branch.LOOKUP_CONTENT_URI;
	        table = "branch";
	        break;

	      case URIs.URI_SECTORS_CODE:
	          rowFilter = "_id = ?";
	          args = new String[] {vals.getAsString("_id")};
	          contentUri = Sector.LOOKUP_CONTENT_URI;
	          table = "sector";
	          break;

	      case URIs.URI_ARTICLES_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = Article.LOOKUP_CONTENT_URI;
	        table = "article";
	        break;

	      case URIs.URI_ORDER_COSTS_CODE:
	        // Keyed by order_id alone, so the fallback update rewrites every order_cost row of
	        // that order with the incoming values.
	        rowFilter = "order_id = ?";
	        args = new String[] {vals.getAsString("order_id")};
	        contentUri = OrderCost.LOOKUP_CONTENT_URI;
	        table = "order_cost";
	        break;

	      case URIs.URI_ORDER_MEDIAS_CODE:
            // With an _id present the fallback matches on it; otherwise server_path identifies the
            // existing media row.
            if (vals.containsKey("_id")) {
                rowFilter = "_id = ?";
                args = new String[]{vals.getAsString("_id")};
            } else {
                rowFilter = "server_path = ?";
                args = new String[]{vals.getAsString("server_path")};
            }
	        contentUri = OrderMedia.LOOKUP_CONTENT_URI;
	        table = "order_media";
	        break;

	      case URIs.URI_ASSET_COUNTERS_CODE:
	        // The fallback only reaches a row whose asset, counter class, value and date all equal
	        // the incoming ones, so a re-sent identical reading is overwritten in place.
	        rowFilter = "asset_id = ? AND counter_class_id = ? AND value = ? AND date = ?";
	        args = new String[] {
	        		vals.getAsString("asset_id"),
	        		vals.getAsString("counter_class_id"),
	        		vals.getAsString("value"),
	        		vals.getAsString("date")
	        };
	        contentUri = AssetCounter.LOOKUP_CONTENT_URI;
	        table = "asset_counter";
	        break;

          case URIs.URI_SUPPLY_REQUESTS_CODE:
            rowFilter = "_id = ?";
            args = new String[] {vals.getAsString("_id")};
            contentUri = SupplyRequest.LOOKUP_CONTENT_URI;
            table = "supply_request";
            break;

          case URIs.URI_ARTICLE_SPARES_CODE:
	        // match on the foreign keys rather than the local primary key
	        rowFilter = "article_id = ? AND article_generic_id = ?";
	        args = new String[] {
	                             vals.getAsString("article_id"),
	                             vals.getAsString("article_generic_id")
	                            };
	        contentUri = ArticleSpare.LOOKUP_CONTENT_URI;
	        table = "article_spare";
	        break;

	      case URIs.URI_CITIES_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = City.LOOKUP_CONTENT_URI;
	        table = "city";
	        break;

	      case URIs.URI_ARTICLES_GENERIC_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};
	        contentUri = ArticleGeneric.LOOKUP_CONTENT_URI;
	        table = "article_generic";
	        break;

          case URIs.URI_ASSET_COUNTER_CLASSES_CODE:
            // Matched on the asset and counter class pair rather than on _id.
            rowFilter = "asset_id = ? AND counter_class_id = ?";
            args = new String[] {
                                 vals.getAsString("asset_id"),
                                 vals.getAsString("counter_class_id")
                                };
            contentUri = AssetCounterClass.LOOKUP_CONTENT_URI;
            table = "asset_counter_class";
            break;

          case URIs.URI_SPARE_REQUESTS_CODE:
            // match on the foreign keys rather than the local primary key
            rowFilter = "serial_number = ? AND order_id = ?";

            // Both values come from vals; if either key is missing the filter gets a null argument
            // for it.
            args = new String[] {
                                 vals.getAsString("serial_number"),
                                 vals.getAsString("order_id")
                                };

            contentUri = SpareRequest.LOOKUP_CONTENT_URI;
            table = "spare_request";
            break;

	      case URIs.URI_ORDERS_CODE:
	        rowFilter = "_id = ?";
	        args = new String[] {vals.getAsString("_id")};

	        // default the last update date to now
	        if (!vals.containsKey("last_update_date"))
                vals.put("last_update_date", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
	        contentUri = Order.LOOKUP_CONTENT_URI;
	        table = "work_order";

	        break;

	      case URIs.URI_ORDER_HISTORIES_CODE:
	        // A history row is identified by its own _id together with its order_id.
	        rowFilter = "_id = ? AND order_id = ?";
	        args = new String[] {vals.getAsString("_id"), vals.getAsString("order_id")};
	        contentUri = OrderHistory.LOOKUP_CONTENT_URI;
	        table = "order_history";

	        break;

	      case URIs.URI_SERVICE_COSTS_CODE:
	          rowFilter = "_id = ?";
              args = new String[] {
                      vals.getAsString("_id")};
	          contentUri = ServiceCost.LOOKUP_CONTENT_URI;
	          table = "service_cost";
	          break;
	      case URIs.URI_ORDER_CAUSES_CODE:
	          rowFilter = "_id = ?";
              args = new String[] {
                      vals.getAsString("_id")};
	          contentUri = OrderCause.LOOKUP_CONTENT_URI;
	          table = "order_cause";
	          break;

	      case URIs.URI_ORDER_LOGS_CODE:
	          rowFilter = "_id = ? AND order_id = ?";
              args = new String[] {
                      vals.getAsString("_id"), vals.getAsString("order_id")};
	          contentUri = OrderLog.LOOKUP_CONTENT_URI;
	          table = "order_log";
	          break;
	      case URIs.URI_ORDER_HISTORY_CAUSES_CODE:
	          // A history cause row has no single key; order, history and cause ids together
	          // identify it.
	          rowFilter = "order_id = ? AND order_history_id = ? AND order_cause_id = ?";
              args = new String[] {
                      vals.getAsString("order_id"),
                      vals.getAsString("order_history_id"),
                      vals.getAsString("order_cause_id")
              };
	          contentUri = OrderHistoryCause.LOOKUP_CONTENT_URI;
	          table = "order_history_cause";
	          break;

	      case URIs.URI_BRANDS_CODE:
	          rowFilter = "_id = ?";
              args = new String[] {
                      vals.getAsString("_id")};
	          contentUri = Brand.LOOKUP_CONTENT_URI;
	          table = "brand";
	          break;
	      case URIs.URI_ORDER_TYPES_CODE:
	          rowFilter = "_id = ?";
              args = new String[] {
                      vals.getAsString("_id")};
	          contentUri = OrderType.LOOKUP_CONTENT_URI;
	          table = "order_type";
              break;
            case URIs.URI_MESSAGES_CODE:
                // Messages have no id in this filter: the fallback update only touches a message
                // whose code, content, date, order, status and priority all match, which leaves
                // the row unchanged.
                rowFilter = "code = ? AND content = ? AND date = ? AND order_id = ? AND order_status_id = ? AND priority = ?";
                args = new String[] {
                        vals.getAsString("code"),
                        vals.getAsString("content"),
                        vals.getAsString("date"),
                        vals.getAsString("order_id"),
                        vals.getAsString("order_status_id"),
                        vals.getAsString("priority")};
                contentUri = Message.LOOKUP_CONTENT_URI;
                table = "message";
                break;
            case URIs.URI_SYNC_DOWNLOADS_CODE:
                // Same key pair that query uses for a single download, _id plus type.
                rowFilter = "_id = ? AND type = ?";
                args = new String[] {vals.getAsString("_id"), vals.getAsString("type")};
                contentUri = SyncDownload.LOOKUP_CONTENT_URI;
                table = "sync_download";
                break;
            case URIs.URI_SYNC_UPLOADS_CODE:
                rowFilter = "_id = ?";
                args = new String[] {vals.getAsString("_id")};
                contentUri = SyncUpload.LOOKUP_CONTENT_URI;
                table = "sync_upload";
                break;


	      // Any code not listed, including the sync and read-only codes, throws before the
	      // database is touched.
	      default:
	        throw new IllegalArgumentException("Unknown URI: " + uri);

	    }

	    // insertOrThrow is used so a conflict surfaces as SQLiteConstraintException and triggers
	    // the update below; other SQLite errors are not caught and propagate to the caller.
	    try {
        // Returns the rowid of the new row.
        rowId = db.insertOrThrow(table, null, vals);
      } catch (SQLiteConstraintException e) {
        // Updating
        db.update(table, vals, rowFilter, args);
        // no row id is returned when an existing row was updated
        rowId = 0;
      }

	    // Sent on the request URI after either path, with syncToNetwork false; observers
	    // registered on that collection URI are told to reload.
	    getContext().getContentResolver().notifyChange(uri, null, false);
	    // The matched entity's lookup URI with the rowid appended, or with 0 when the row was
	    // updated instead.
	    return ContentUris.withAppendedId(contentUri, rowId);
	  }


	  @Override
	  public int update(Uri uri, ContentValues vals, String sel, String[] selArgs) {

	    // Holds the number of rows changed, as returned by SQLiteDatabase.update.
	    SQLiteDatabase db = mOpenHelper.getDataBase();
	    int update;

	    switch (URIs.Matcher.match(uri)) {
	      // Ignores sel and selArgs: the row comes from the last path segment, which the matcher
	      // restricts to 1.
	      case URIs.URI_SYNC_STATUS_CODE:
	        update = db.update("sync_status", vals,
	            "_id=" + uri.getLastPathSegment(), null);
	        break;

	          // Order
	      case URIs.URI_ORDERS_CODE:
	        // The caller's selection and arguments go through unchanged; a null selection updates
	        // every row of work_order, and the same holds for each table below.
	        update = db.update("work_order", vals, sel, selArgs);
	        break;

	      case URIs.URI_ORDER_HISTORIES_CODE:
	        update = db.update("order_history", vals, sel, selArgs);
	        break;

	      case URIs.URI_ORDER_MEDIAS_CODE:
	        update = db.update("order_media", vals, sel, selArgs);
	        break;

	      case URIs.URI_ASSETS_CODE:
	        update = db.update("asset", vals, sel, selArgs);
	        break;

	      case URIs.URI_ASSET_COUNTERS_CODE:
	          update = db.update("asset_counter", vals, sel, selArgs);
	          break;

	      case URIs.URI_BRANCHES_CODE:
	        update = db.update("branch", vals, sel, selArgs);
	        break;

	      case URIs.URI_ORDER_COSTS_CODE:
	          update = db.update("order_cost", vals, sel, selArgs);
	        break;

      case URIs.URI_SPARE_REQUESTS_CODE:
          update = db.update("spare_request", vals, sel, selArgs);
          break;

      case URIs.URI_SUPPLY_REQUESTS_CODE:
          update = db.update("supply_request", vals, sel, selArgs);
          break;

	    case URIs.URI_SYNC_DOWNLOADS_CODE:
	        update = db.update("sync_download", vals, sel, selArgs);
	        break;

	      // Registered codes not listed here, such as clients, cities or sync uploads, also throw.
	      default:
	        throw new IllegalArgumentException("Unknown URI: " + uri);
	    }

	    // Sent even when zero rows matched.
	    getContext().getContentResolver().notifyChange(uri, null, false);

	    return update;
	  }

	  @Override
	  public int delete(Uri uri, String sel, String[] selArgs) {
	    int delCount;

	    SQLiteDatabase db = mOpenHelper.getDataBase();

	    // Each case passes the caller's selection through, so a null selection deletes every row
	    // in the chosen table.
	    switch (URIs.Matcher.match(uri)) {
	      case URIs.URI_ORDERS_CODE:
	        delCount =  db.delete("work_order", sel, selArgs);
	        break;

	      case URIs.URI_ORDER_HISTORIES_CODE:
	        delCount =  db.delete("order_history", sel, selArgs);
	        break;

	      case URIs.URI_CLIENTS_CODE:
	        delCount =  db.delete("client", sel, selArgs);
	        break;

	      case URIs.URI_BRANCHES_CODE:
	        delCount =  db.delete("branch", sel, selArgs);
	        break;

	      case URIs.URI_ARTICLES_CODE:
	        delCount =  db.delete("article", sel, selArgs);
	        break;

	      case URIs.URI_CITIES_CODE:
	        delCount =  db.delete("city", sel, selArgs);
	        break;

	      case URIs.URI_ORDER_COSTS_CODE:
	        delCount =  db.delete("order_cost", sel, selArgs);
	        break;

	      case URIs.URI_SUPPLY_REQUESTS_CODE:
	        delCount =  db.delete("supply_request", sel, selArgs);
	        break;

	      case URIs.URI_ARTICLE_SPARES_CODE:
	        delCount =  db.delete("article_spare", sel, selArgs);
	        break;

	      case URIs.URI_ORDER_MEDIAS_CODE:
	        delCount =  db.delete("order_media", sel, selArgs);
	        break;

	      case URIs.URI_ASSET_COUNTERS_CODE:
	          delCount =  db.delete("asset_counter", sel, selArgs);
	          break;

	      case URIs.URI_SPARE_REQUESTS_CODE:
	            delCount =  db.delete("spare_request", sel, selArgs);
	            break;

      case URIs.URI_ASSET_CHANGE_REQUESTS_CODE:
              delCount =  db.delete("asset_change_request", sel, selArgs);
              break;

      case URIs.URI_SYNC_UPLOADS_CODE:
            delCount =  db.delete("sync_upload", sel, selArgs);
            break;

      case URIs.URI_SYNC_TASKS_CODE:
          delCount =  db.delete("sync_task", sel, selArgs);
          break;

      case URIs.URI_ASSETS_CODE:
        delCount =  db.delete("asset", sel, selArgs);
        break;

      case URIs.URI_SYNC_DOWNLOADS_CODE:
        delCount =  db.delete("sync_download", sel, selArgs);
        break;

      case URIs.URI_ORDER_MEDIAS_TEMP_CODE:
            delCount =  db.delete("order_media_temp", sel, selArgs);
            break;
      case URIs.URI_ORDERS_TEMP_CODE:
          // The temporary orders collection maps to the work_order_temp table.
          delCount =  db.delete("work_order_temp", sel, selArgs);
          break;

	      // Single-row and read-only codes, such as order/#, also throw here.
	      default:
	        throw new IllegalArgumentException("Unknown URI: " + uri);
	    }

	    // The count of deleted rows; unlike insert and update, this method sends no change
	    // notification.
	    return delCount;
	  }

	    /**
	     * Run sql scripts in db to validate data integrity.
	     */
	    public List<IntegrityProblem> validateDatabaseIntegrity() {
	      // Delegates to the helper; the problems come back as a list instead of being thrown.
	      return mOpenHelper.validateDatabaseIntegrity();
	    }

        @Override
        public void onAccountsUpdated(Account[] accounts) {

            // Keep only the accounts of this app's account type
            List<Account> instances = new ArrayList<>();
            // The callback receives every account on the device, so those of other types are
            // filtered out first.
            for (Account account : accounts) {
                // Only accounts of this exact type count toward the reset decision.
                if ("ar.com.mineren.account".equals(account.type)) {
                    instances.add(account);
                }
            }

            // Log account count for current authenticator
            Log.d(LOG_TAG, String.format("Accounts updated (%s).", instances.size()));

            // No accounts left, reset DB to default version
            if (instances.size() == 0) {
                // Reached whenever the filtered list is empty, including when some other account
                // type changed and this app never had an account.
                Log.d(LOG_TAG, "All accounts deleted.");
                try {
                    // Fetches the helper through DBHelper.getInstance again rather than using
                    // mOpenHelper.
                    DBHelper.getInstance(getContext()).resetDataBase();
                    Log.d(LOG_TAG, "Database reset (cleared and back to default).");
                } catch (IOException e) {
                    // The IOException is only logged; the callback returns normally and nothing is
                    // retried.
                    Log.e(LOG_TAG, "Resetting database.", e);
                }
            }
        }

	}
