/*
 * Runs as a locally bound Android service that owns access to the app's SQLite database and hands
 * out data-access objects. Clients bind, call getService on the returned binder, and then use
 * getDB, the transaction wrappers or one of the DAO getters. Each DAO getter builds a fresh DAO
 * that keeps a reference back to this adapter. The database handle comes from DBHelper.getInstance
 * on every request rather than being held only from startup.
 */
package ar.com.mineren.mobile.db;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

public class DBAdapter extends Service {

	/**
	 * Cached handle, set in onCreate and refreshed by each getDB call; other code in this class
	 * reaches it only through getDB.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

	/**
	 * One binder instance is returned to every bind request, and it only exposes this service
	 * object, so callers in the same process can use the service directly.
	 */
	private final IBinder mBinder = new DBLocalBinder();

	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	public void onCreate() {
		// Open Database
		this.dbHelper = DBHelper.getInstance(this);
		this.db = this.dbHelper.getDataBase();

	}

	public void onDestroy() {
		// do nothing
	}

	/**
	 * Local binder whose only job is to hand the bound client this service instance.
	 */
	public class DBLocalBinder extends Binder {
		public DBAdapter getService() {
			return DBAdapter.this;
		}
	}

	/**
	 * Transactions follow the SQLiteDatabase contract: call beginTransaction, then
	 * setTransactionSuccessful once the work succeeds, then endTransaction, ideally in a finally
	 * block; without the success call, endTransaction rolls the work back.
	 */
	public void beginTransaction(){
		getDB().beginTransaction();
	}

	public void endTransaction(){
		getDB().endTransaction();
	}

	public void setTransactionSuccessful(){
		getDB().setTransactionSuccessful();
	}

	/**
	 * Asks DBHelper for the database on every call instead of reusing the field set in onCreate,
	 * so callers get whatever handle DBHelper currently provides.
	 */
	public SQLiteDatabase getDB() {
		this.dbHelper = DBHelper.getInstance(this);
		this.db = this.dbHelper.getDataBase();
		return this.db;
	}

	/**
	 * Each getter below creates a new DAO on every call, passing this adapter so the DAO can reach
	 * the database through getDB.
	 */
	public AssetDAO getAssetDAO() {
		return new AssetDAO(this);
	}

    public AssetCounterDAO getAssetCounterDAO() {
        return new AssetCounterDAO(this);
    }

	public SpareDAO getSpareDAO(){
		return new SpareDAO(this);
	}

	public SpareRequestDAO getSpareRequestDAO(){ return new SpareRequestDAO(this); }

	public OrderDAO getOrderDAO() {
		return new OrderDAO(this);
	}

	public OrderStatusDAO getOrderStatusDAO() {
		return new OrderStatusDAO(this);
	}

	public OrderHistoryDAO getOrderHistoryDAO() {
		return new OrderHistoryDAO(this);
	}

	public OrderCostDAO getOrderCostDAO() {
		return new OrderCostDAO(this);
	}

	public RequestCauseDAO getRequestCauseDAO() { return new RequestCauseDAO(this); }

	public SupplyRequestDAO getSupplyRequestDAO() {
		return new SupplyRequestDAO(this);
	}

	public OrderMediaDAO getOrderMediaDAO() {
		return new OrderMediaDAO(this);
	}

	public ServiceCostDAO getServiceCostDAO() {return new ServiceCostDAO(this);};

    public OrderLogDAO getOrderLogDAO() {return new OrderLogDAO(this);};

    public SyncStatusDAO getSyncStatusDAO() {return new SyncStatusDAO(this);};

	public MessageDAO getMessageDAO() {return new MessageDAO(this);}

    public AssetChangeRequestDAO getSectorChangeRequestDAO() {return new AssetChangeRequestDAO(this);}

	public ConnectionTypeDAO getConnectionTypeDAO() {return new ConnectionTypeDAO(this);}

	public FailureCauseDAO getFailureCauseDAO() {return new FailureCauseDAO(this);}

    public SyncDownloadDAO getSyncDownloadDAO() {
        return new SyncDownloadDAO(this);
    }

    public SyncUploadDAO getSyncUploadDAO() {
        return new SyncUploadDAO(this);
    }

    public SyncTaskDAO getSyncTaskDAO() {return new SyncTaskDAO(this);}

    public OrderTempDAO getOrderTempDAO() {return new OrderTempDAO(this);}

    public OrderMediaTempDAO getOrderMediaTempDAO() {return new OrderMediaTempDAO(this);}

	public BranchDAO getBranchDAO(){ return new BranchDAO(this);}

}
