/*
 * Keeps one shared helper for the app's SQLite database and puts a prebuilt database file shipped
 * in the app assets in place of a newly created, empty file. The constructor opens the database
 * once. SQLiteOpenHelper then runs onCreate, which only sets a flag, or onUpgrade, which applies a
 * fall-through chain of schema steps, and the constructor copies the asset file over the new file
 * when the flag is set. The static DATABASE_FILE set in the constructor is read by the copy,
 * existence-check and export methods, so they all depend on construction having reached that
 * point. Callers get the connection from getDataBase, and close only closes it once the count kept
 * by onOpen drops to zero. The helper can also write an AES-encrypted zip of the file to the
 * public Downloads folder, and list work orders that point at client, branch, asset or status rows
 * that do not exist.
 */
package ar.com.mineren.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class DBHelper extends SQLiteOpenHelper {

    private final static String LOG_TAG = "DBHelper";
    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * helper and the same open count.
     */
    private static DBHelper mInstance = null;
    private final Context context;
    /**
     * Set by onCreate while the constructor makes its first open, read right after that open, and
     * cleared by copyDataBase once the asset copy has been written.
     */
    private boolean invalidDatabaseFile = false;
    /**
     * Passed to SQLiteOpenHelper and also written into the file header by setDatabaseVersion. When
     * a stored file has a lower value, the next open calls onUpgrade with the stored value as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 46;
    /**
     * Used both as the database name and as the asset file name. getTempDatabaseFilePath splits it
     * at its last dot, so it must contain one.
     */
    private static String DB_NAME = "ordermgmt.sqlite";
    private static final String ORDER_DB_DIR = "ordermgmt";
    /**
     * Password that zip4j uses to encrypt the entry in the export archive.
     */
    private static final String ZIP_PASS = "ZIP_PASSWORD_PLACEHOLDER";
    /**
     * Static and assigned by every constructor run. copyDataBase, checkDataBase and the export
     * methods all read it.
     */
    private static File DATABASE_FILE;

    public static DBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            // Only the application context is kept, so the shared helper never holds on to the
            // Activity or Service that first asked for it.
            mInstance = new DBHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;

        SQLiteDatabase db = null;
        try {
            // The first open makes SQLiteOpenHelper call onCreate for a missing file or onUpgrade
            // for an older one before it returns, so invalidDatabaseFile is already set by the
            // next lines.
            db = this.getReadableDatabase();
            Log.d(LOG_TAG, "Readable db: " + db.getPath());
            // Turns the path reported by the open connection into the File that later copies,
            // exports and existence checks use.
            DATABASE_FILE = context.getDatabasePath(db.getPath());
            if (db != null) {
                // The connection is closed before copyDataBase writes over the same file.
                db.close();
            }

            // onCreate marca el archivo como inválido: se copia la base de los assets
            if(invalidDatabaseFile) {
                copyDataBase();
            }
        }catch (SQLiteException ex) {
            Log.e(LOG_TAG, "Error initiation DBHelper. DB creation.", ex);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Se ocupa de crear la base de datos
     * */
    private void createDataBase() throws IOException {
        // When the file exists it is simply opened. Otherwise a readable open creates it, the
        // asset copy replaces it, and the version is stamped on the writable connection.
        boolean vExist = checkDataBase();

        if(vExist) {
            // Si la base de datos existe se creara la referencia a
            // la misma. En caso contrario primero se debe copia el archivo
            // en el directorio /data/data/nombre_paquete/databases/
            this.getWritableDatabase();
        } else {
            this.getReadableDatabase();
            this.copyDataBase();
            this.getWritableDatabase().setVersion(DATABASE_VERSION);
        }
    }

    /**
     * Replaces the current database with the asset copy and discards all local data. super.close
     * is called directly, not the overridden close, so the connection closes whatever the open
     * count is.
     */
    public void resetDataBase() throws IOException {
        boolean vExist = checkDataBase();

        if(vExist) {
            this.getWritableDatabase();
        } else {
            this.getReadableDatabase();
        }
        // As in the constructor, the connection is closed before the copy, so the file is not
        // overwritten while it is still open. The next getDataBase opens the copied file.
        super.close();
        this.copyDataBase();
    }

    /***
     * Verifica si ya existe la base de datos.
     * */
    private boolean checkDataBase() {
        // Reads the static DATABASE_FILE, so it only gives a meaningful answer after the
        // constructor has assigned it.
        return DATABASE_FILE.exists();
    }

    /***
     * Procede a copiar la base de datos
     * */
    private void copyDataBase() {
        // Overwrites the database file with the asset copy. An IOException is logged and not
        // rethrown, and the version stamp and the flag reset below still run after a failed copy.
        InputStream dbIs = null;
        OutputStream dbOs = null;

        try {
            dbIs = context.getAssets().open(DB_NAME);
            dbOs = new FileOutputStream(DATABASE_FILE.getPath());

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the asset, which stops the loop. Each pass writes only
            // the length bytes actually read, at most 1024.
            while ( (length = dbIs.read(buffer)) > 0 ) {
                dbOs.write(buffer, 0, length);
            }

            dbOs.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error copying the database", e);
        } finally {
            if (dbIs != null) {
                try { dbIs.close(); } catch (IOException e) { }
            }
            if (dbOs != null) {
                try { dbOs.close(); } catch (IOException e) { }
            }
        }

        // Stamps the new file with DATABASE_VERSION, so the next open treats it as current and
        // does not run onUpgrade on the copied schema.
        setDatabaseVersion();

        // Clearing the flag keeps a later constructor run from copying the asset again unless
        // onCreate sets the flag once more.
        invalidDatabaseFile = false;
    }

    /**
     * Writes the version twice, first through the helper's own writable connection and then
     * through a second connection opened directly on the file path. Only the second connection is
     * closed here, in the finally block. The helper's connection stays open.
     */
    private void setDatabaseVersion() {
        SQLiteDatabase db = null;

        try {
            // Assign database version
            this.getWritableDatabase().setVersion(DATABASE_VERSION);
            // Assign user version to database file
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
        } catch(SQLiteException ex) {
            Log.e(LOG_TAG, "Error assigning 'user_version' to database", ex);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * SQLiteOpenHelper caches its open connection, so repeated calls return the same object, and
     * onOpen runs only when a new connection is actually opened.
     */
    public SQLiteDatabase getDataBase() {
        return this.getWritableDatabase();
    }

	/**
	 * Creates no tables. It only marks the file so that the constructor replaces it with the
	 * prebuilt asset database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        invalidDatabaseFile = true;
	}

    /**
     * Ejecuta un SQL en el update de la base de datos
     */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        switch (oldVersion) {
            case 1: //onUpgradeTo2
                db.execSQL("UPDATE order_status_cycle SET enabled = 0 WHERE status_to_id = 460");
            case 2: //onUpgradeTo3
                db.execSQL("CREATE TABLE order_type (_id INTEGER PRIMARY KEY  NOT NULL , description TEXT)");
            case 3: //onUpgradeTo4
                db.execSQL("ALTER TABLE work_order ADD COLUMN check_number NUMERIC");
            case 4: //onUpgradeTo5
                db.execSQL("ALTER TABLE sync_status ADD COLUMN counters_last_sync TEXT");
            case 5: //onUpgradeTo6
                db.execSQL("UPDATE order_status_cycle SET enabled = 0 where status_from_id = 400 and status_to_id = 410");//se desactiva flujo de controlado
            case 6: //onUpgradeTo7
                // Dropping and recreating the table discards every existing order_cost row.
                db.execSQL("DROP TABLE order_cost");
                db.execSQL("CREATE TABLE order_cost ( order_id INTEGER PRIMARY KEY, service_cost REAL, distance_unit_cost REAL, distance_amount REAL, " +
                        "extra_cost REAL, extra_detail TEXT, last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT)");
            case 7: //onUpgradeTo8
                // The main. prefix names the primary database, so these statements reach the same
                // tables as the unqualified ones elsewhere.
                db.execSQL("ALTER TABLE main.sync_status ADD COLUMN supply_requests_last_sync TEXT");
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN last_update_date TEXT");
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN last_update_user_id INTEGER");
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN last_sync_date TEXT");
            case 8: //onUpgradeTo9
                db.execSQL("ALTER TABLE supply_request ADD COLUMN quantity NUMERIC");
            case 9: //onUpgradeTo10
                db.execSQL("ALTER TABLE supply_request ADD COLUMN decoded_number TEXT");
            case 10: //onUpgradeTo11
                // The key is the pair (_id, order_id), so the same _id may repeat across different
                // orders.
                db.execSQL("CREATE TABLE main.order_log (_id INTEGER DEFAULT 0, order_id INTEGER NOT NULL , date TEXT, username TEXT, details TEXT, last_sync_date TEXT, PRIMARY KEY (_id, order_id))");
            case 11: //onUpgradeTo12
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN client_id INTEGER");
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN branch_id INTEGER");
                db.execSQL("ALTER TABLE main.supply_request ADD COLUMN article_generic_id INTEGER");
                db.execSQL("ALTER TABLE main.work_order ADD COLUMN technician_id INTEGER");
            case 12: //onUpgradeTo13
                db.execSQL("CREATE TABLE main.message (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , order_id INTEGER, order_status_id INTEGER, code INTEGER, content TEXT, date TEXT, priority INTEGER)");
            case 13: //onUpgradeTo14
                db.execSQL("CREATE TABLE main.sector_change_request (asset_id INTEGER PRIMARY KEY  NOT NULL , old_sector_id INTEGER, description TEXT)");
            case 14: //onUpgradeTo15
                db.execSQL("ALTER TABLE main.asset ADD COLUMN external_id INTEGER");
                db.execSQL("ALTER TABLE main.asset_counter ADD COLUMN serial_number VARCHAR");
            case 15:
                // Enables 300→460 first and then disables every transition out of 460, leaving 460
                // reachable but final among these rows.
                db.execSQL("UPDATE order_status_cycle set enabled = 1 where status_from_id = 300 and status_to_id = 460");
                db.execSQL("UPDATE order_status_cycle set enabled = 0 where status_from_id = 460");
                db.execSQL("UPDATE order_status_cycle set enabled = 0 where status_from_id = 310 and status_to_id = 450");

                db.execSQL("ALTER TABLE main.article_generic ADD COLUMN technology_id INTEGER");
            case 16:
                db.execSQL("ALTER TABLE work_order ADD COLUMN due_date TEXT");
            case 17:
                db.execSQL("CREATE TABLE connection_type (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, description TEXT NULL)");
                // On the newly created table, AUTOINCREMENT hands out ids in insertion order:
                // Indeterminado 1, Red 2, USB 3, Paralelo 4, Otra 5.
                db.execSQL("INSERT INTO connection_type (description) VALUES ('Indeterminado')");
                db.execSQL("INSERT INTO connection_type (description) VALUES ('Red')");
                db.execSQL("INSERT INTO connection_type (description) VALUES ('USB')");
                db.execSQL("INSERT INTO connection_type (description) VALUES ('Paralelo')");
                db.execSQL("INSERT INTO connection_type (description) VALUES ('Otra')");
                db.execSQL("ALTER TABLE asset ADD COLUMN connection_type_id INTEGER");
            case 18:
                // Renaming keeps the existing rows, and the next line adds a column to the renamed
                // table.
                db.execSQL("ALTER TABLE sector_change_request RENAME TO asset_change_request");
                db.execSQL("ALTER TABLE asset_change_request ADD COLUMN connection_type_id INTEGER");
            case 19:
                db.execSQL("UPDATE order_status_cycle SET enabled = 0 WHERE status_to_id = 460");
            case 20:
                db.execSQL("ALTER TABLE sync_status ADD COLUMN auth_errors INTEGER DEFAULT 0");
            case 21:
                db.execSQL("ALTER TABLE message ADD COLUMN read INTEGER NOT NULL DEFAULT 0");
            case 22:
                db.execSQL("ALTER TABLE work_order ADD COLUMN email TEXT");
            case 23:
                db.execSQL("ALTER TABLE branch ADD COLUMN provider_id INTEGER");
            case 24:
                db.execSQL("ALTER TABLE order_media ADD COLUMN upload_date TEXT");
            case 25:
                db.execSQL("ALTER TABLE order_history ADD COLUMN appr_ident TEXT");
                db.execSQL("ALTER TABLE spare_request ADD COLUMN serial_number TEXT");
            case 26:
                // Rebuilds the table by renaming, creating, copying and dropping. The old
                // upload_date values move into last_sync_date, and the upload_date column
                // disappears until case 27 adds it back empty.
                db.execSQL("ALTER TABLE order_media RENAME TO order_media_orig;");
                db.execSQL("CREATE TABLE order_media ( _id INTEGER PRIMARY KEY NOT NULL, file_path TEXT, capture_date TEXT, type TEXT, order_id INTEGER, last_sync_date TEXT );");
                db.execSQL("INSERT INTO order_media (_id, file_path, capture_date, type, order_id, last_sync_date) SELECT _id, file_path, capture_date, type, order_id, upload_date FROM order_media_orig;");
                db.execSQL("DROP TABLE order_media_orig;");
            case 27:
                db.execSQL("ALTER TABLE order_media ADD COLUMN upload_date TEXT");
                db.execSQL("ALTER TABLE order_media ADD COLUMN server_path TEXT");
            case 28:
                db.execSQL("ALTER TABLE order_media RENAME TO order_media_orig;");
                // A UNIQUE constraint cannot be added with ALTER TABLE, so the table is rebuilt.
                // The copy fails, and the whole upgrade rolls back, if two rows share a non-null
                // server_path. Rows with a NULL server_path do not conflict with each other.
                db.execSQL("CREATE TABLE order_media ( _id INTEGER PRIMARY KEY NOT NULL, file_path TEXT, capture_date TEXT, type TEXT, order_id INTEGER, last_sync_date TEXT, upload_date TEXT, server_path TEXT, "
                        + "CONSTRAINT UK_order_media_server_path UNIQUE (server_path) );");
                db.execSQL("INSERT INTO order_media (_id, file_path, capture_date, type, order_id, last_sync_date, upload_date, server_path) SELECT _id, file_path, capture_date, type, order_id, last_sync_date, upload_date, server_path FROM order_media_orig;");
                db.execSQL("DROP TABLE order_media_orig;");
            case 29:
                db.execSQL("ALTER TABLE order_history ADD COLUMN appr_lastname TEXT");
            case 30:
                db.execSQL("CREATE TABLE failure_cause ( _id INTEGER NOT NULL PRIMARY KEY, " +
                        "description TEXT NOT NULL, short_description TEXT NOT NULL)");
                // Ids are fixed in steps of 100 instead of generated, so failure_cause_id values
                // in order_history can refer to them.
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (100, 'Equipo','EQ')");
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (200, 'Negligencia/Accidente','NE')");
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (300, 'Toner','TN')");
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (400, 'Mal Uso','MU')");
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (500, 'Configuracion/Instalacion','CN')");
                db.execSQL("INSERT INTO failure_cause(_id, description, short_description) VALUES (600, 'Otros','XX')");

                db.execSQL("ALTER TABLE order_history ADD COLUMN failure_cause_id INTEGER");
            case 31:
                db.execSQL("ALTER TABLE order_media ADD COLUMN normalized_name TEXT");
            case 32:
                db.execSQL("ALTER TABLE sector ADD COLUMN branch_id INTEGER");

                // tabla que guarda las fechas de la última descarga por tipo
                db.execSQL("CREATE TABLE sync_download ( _id INTEGER NOT NULL, " +
                        "type TEXT NOT NULL, download_date TEXT, PRIMARY KEY(_id, type))");
                // de a una porque el 'onUpgrade' no permite meter mas de un statement a la vez
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(101, 'Correctivo')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(102, 'Preventivo')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(103, 'Instalación')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(104, 'Inclusion a Contrato')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(106, 'Presupuesto')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(107, 'Pre-Correctivo')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(108, 'Guardia')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(150, 'Taller')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(201, 'Sistemas')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(203, 'Toma de Contador')");
                db.execSQL("INSERT INTO order_type(_id, description) VALUES(204, 'Entrega de Insumo')");

                // Only _id is the key, so the same entity_id and action_type may appear in several
                // queued rows.
                db.execSQL("CREATE TABLE sync_upload ( _id INTEGER NOT NULL, entity TEXT NOT NULL, " +
                        "action_type TEXT NOT NULL, entity_id INTEGER NOT NULL, entity_id_2 INTEGER NULL, " +
                        "json TEXT NULL, date TEXT, PRIMARY KEY(_id))");
            case 33:
                db.execSQL("ALTER TABLE work_order ADD COLUMN last_sync_date TEXT");
                // Correlated subquery: each order gets a non-null last_sync_date from its own
                // history rows. If several distinct values exist, SQLite uses the first row
                // returned. If none exist, the column stays NULL.
                db.execSQL("UPDATE work_order SET last_sync_date = (SELECT DISTINCT last_sync_date " +
                        "from order_history where order_history.order_id = work_order._id and order_history.last_sync_date is not null)");
            case 34:
                db.execSQL("CREATE TABLE sync_task ( _id INTEGER NOT NULL, type TEXT NOT NULL, " +
                        "entity_id INTEGER NOT NULL, entity_id_2 INTEGER NULL, date TEXT, " +
                        "PRIMARY KEY(_id))");
            case 35:
                db.execSQL("ALTER TABLE asset_counter ADD COLUMN take_type_id INTEGER");
                db.execSQL("ALTER TABLE asset_counter ADD COLUMN order_temp_id INTEGER");
                // This integer column only lives until case 36, where the asset rebuild turns it
                // into a text flag.
                db.execSQL("ALTER TABLE asset ADD COLUMN require_counter INTEGER NOT NULL DEFAULT 0");
                db.execSQL("CREATE TABLE work_order_temp (_id INTEGER PRIMARY KEY NOT NULL, asset_id NUMERIC, type_id NUMERIC"
                        + ", client_id NUMERIC, branch_id NUMERIC, sector_id NUMERIC, status_id NUMERIC, requester TEXT, visit_to TEXT"
                        + ", backup_asset_id INTEGER, backup_serial_number TEXT, check_number NUMERIC, due_date TEXT, email TEXT"
                        + ", last_update_date TEXT, date_entry TEXT)");
                db.execSQL("ALTER TABLE branch ADD COLUMN counters_rec_quantity NUMERIC NOT NULL DEFAULT 0");
            case 36:
                db.execSQL("ALTER TABLE sync_status ADD COLUMN counters_rec_last_sync TEXT");
                // Rebuilds asset to swap the integer require_counter for the text column
                // require_counters_status. Every other column is copied unchanged.
                db.execSQL("ALTER TABLE asset RENAME TO asset_orig");
                db.execSQL("CREATE TABLE asset (brand_id NUMERIC, branch_id NUMERIC, client_id NUMERIC, " +
                        "_id INTEGER PRIMARY KEY, sector_id NUMERIC, brand_descripcion TEXT," +
                        "serial_number TEXT, article_id INTEGER, external_id INTEGER, " +
                        "connection_type_id INTEGER, require_counters_status TEXT NOT NULL DEFAULT 'N')");
                // The CASE maps 0 to 'N' and any other value to 'Y', so 0 becomes 'N' while 1 or 2
                // become 'Y'.
                db.execSQL("INSERT INTO asset (brand_id, branch_id, client_id, _id, sector_id, " +
                        "brand_descripcion,serial_number, article_id, external_id, connection_type_id, require_counters_status) " +
                        "SELECT brand_id, branch_id, client_id, _id, sector_id, brand_descripcion, " +
                        "serial_number, article_id, external_id, connection_type_id, " +
                        "(CASE require_counter WHEN 0 THEN 'N' ELSE 'Y' END) " +
                        "FROM asset_orig");
                db.execSQL("DROP TABLE asset_orig");
            case 37:
                db.execSQL("CREATE TABLE order_media_temp (_id INTEGER PRIMARY KEY NOT NULL, file_path TEXT" +
                        ", capture_date TEXT, type TEXT, order_temp_id  INTEGER, normalized_name TEXT)");
            case 38:
                // Dropping sync_task discards queued tasks. The new table lets entity_id be NULL
                // and adds a json column.
                db.execSQL("DROP TABLE sync_task");
                db.execSQL("CREATE TABLE sync_task ( _id INTEGER NOT NULL, type TEXT NOT NULL, " +
                        "entity_id INTEGER NULL, entity_id_2 INTEGER NULL, " +
                        "json TEXT NULL, date TEXT, " +
                        "PRIMARY KEY(_id))");
            case 39:
                db.execSQL("ALTER TABLE work_order_temp ADD COLUMN notes TEXT");
                db.execSQL("ALTER TABLE order_history ADD COLUMN change_spare_counter INTEGER DEFAULT '0'");

            case 40:
                db.execSQL("ALTER TABLE branch ADD COLUMN service_cost_id INTEGER");
                db.execSQL("ALTER TABLE service_cost ADD COLUMN service_cost_id INTEGER");
                // Ends the chain. Case 40 is the last step that any starting version falls through
                // to.
                break;
            default:
                break;
        }

        // Called once after the schema steps on every upgrade, whatever the starting version. It
        // is not reached if a statement above throws.
        MainActivity.generateTokenFCM();
	}

    /**
     * close() will only close the db connection only when there are no other db connections.
     * */
    private int openConnections = 0;
    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // super.onOpen runs first, and then the open is counted.
        openConnections++;
    }
    @Override
    public synchronized void close() {
        openConnections--;
        // With <= 0 instead of == 0, extra close calls that push the count below zero still close
        // the connection. For example, after two opens the first close leaves 1 and keeps the
        // connection, and the second leaves 0 and closes it.
        if(openConnections <= 0) {
            super.close();
        }
    }

    /**
     * Copies the database to a temporary file, adds that file to a password-protected AES zip at a
     * fixed path under Downloads, deletes the temporary file and returns the zip. Returns null if
     * zip4j reports an error. The copy step logs its own IOExceptions and still returns a path.
     */
    public File exportDatabase()
    {
        String tmpFilepath = getTempDatabaseFilePath();
        // Every export writes to this same zip path, so only the latest export stays in the
        // folder.
        String zippedFilepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + ORDER_DB_DIR + "/ordermgmt_dbtemp.zip";

        try {
            // The zip of an earlier export is replaced, so the new zip holds only this copy.
            new File(zippedFilepath).delete();
            // zip4j uses the password from this constructor for the entries added below.
            ZipFile zf = new ZipFile(zippedFilepath, ZIP_PASS.toCharArray());
            ZipParameters zp = new ZipParameters();
            zp.setCompressionMethod(CompressionMethod.DEFLATE);
            zp.setCompressionLevel(CompressionLevel.NORMAL);
            // Both settings are needed: encryption has to be switched on and the method set to
            // AES, or the entry is not encrypted with AES.
            zp.setEncryptFiles(true);
            zp.setEncryptionMethod(EncryptionMethod.AES);

            File f = new File(tmpFilepath);
            // The entry is stored under the temporary file's own name, random part included.
            zf.addFile(f, zp);
            // The temporary copy is deleted only after addFile has returned. If addFile throws,
            // the copy stays in the Downloads subfolder.
            f.delete(); //borro el archivo temporal
            return zf.getFile();
        } catch (ZipException zipExc) {
            Log.e(LOG_TAG, "Error creating ZIP with the database", zipExc);
            return null;
        }
    }

    /**
     * Copies the database file byte for byte into a uniquely named file in Downloads/ordermgmt and
     * returns that file's path. On an IOException the error is logged and a path is still
     * returned, and that file may be missing or incomplete.
     */
    private String getTempDatabaseFilePath() {
        InputStream dbIs = null;
        OutputStream dbOs = null;

        String exportedFileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        exportedFileLocation = exportedFileLocation + "/" + ORDER_DB_DIR + "/";

        // With "ordermgmt.sqlite", lastIndex is 9, so the base name is "ordermgmt" and the
        // extension is ".sqlite". A name without a dot would give -1 here and make substring
        // throw.
        int lastIndex = DB_NAME.lastIndexOf(".");
        String exportedFileNameWithoutExt = DB_NAME.substring(0, lastIndex);
        String extDB = DB_NAME.substring(lastIndex);

        // Kept as the return value only if createTempFile fails. Otherwise it is replaced by the
        // real temporary file path.
        String exportedFilepath = exportedFileLocation + exportedFileNameWithoutExt + "_dbtemp" + extDB;

        try {
            File dir = new File(exportedFileLocation);

            if (!dir.exists()) {
                // mkdir creates only the last folder, so this relies on the public Downloads
                // folder already existing.
                dir.mkdir();
            }

            // createTempFile adds a random part between prefix and suffix, such as
            // ordermgmt_dbtemp<digits>.sqlite, so exports never overwrite each other's temporary
            // files.
            File exportedFile = File.createTempFile(exportedFileNameWithoutExt + "_dbtemp", extDB, dir);
            exportedFilepath = exportedFile.getAbsolutePath();

            // Reads DATABASE_FILE directly as raw bytes, outside any SQLite connection.
            dbIs = new FileInputStream(DATABASE_FILE);
            dbOs = new FileOutputStream(exportedFilepath);

            byte[] buffer = new byte[1024];
            int length;

            while ( (length = dbIs.read(buffer)) > 0 ) {
                dbOs.write(buffer, 0, length);
            }

            dbOs.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error copying the database file", e);
        } finally {
            if (dbIs != null) {
                try {
                    dbIs.close();
                } catch (IOException e) {
                }
            }
            if (dbOs != null) {
                try {
                    dbOs.close();
                } catch (IOException e) {
                }
            }
        }
        return exportedFilepath;
}

    /**
     * The LEFT JOINs keep every order and leave the joined _id NULL where no matching row exists,
     * so the WHERE keeps orders missing at least one reference. A NULL foreign key never matches,
     * so it is reported too. Each missing reference becomes its own IntegrityProblem. An order
     * with a missing branch and a missing asset gives two entries.
     */
    public List<IntegrityProblem> validateDatabaseIntegrity() {
        List<IntegrityProblem> dbProblems = new ArrayList<IntegrityProblem>();

        SQLiteDatabase db = this.getDataBase();
        // órdenes que referencian cliente, sucursal, equipo o estado inexistentes
        Cursor cursor = db.rawQuery("SELECT o._id AS order_id,    (c._id IS NOT NULL) AS has_client, o.client_id,    "
                + "(b._id IS NOT NULL) AS has_branch, o.branch_id,    "
                + "(a._id IS NOT NULL) AS has_asset, o.asset_id,    "
                + "(os._id IS NOT NULL) AS has_status, o.status_id "
                + "FROM work_order o    "
                + "LEFT JOIN client c ON o.client_id = c._id    "
                + "LEFT JOIN branch b ON o.branch_id = b._id    "
                + "LEFT JOIN asset a ON o.asset_id = a._id    "
                + "LEFT JOIN order_status os ON o.status_id = os._id "
                + "WHERE c._id IS NULL OR b._id IS NULL OR a._id IS NULL OR os._id IS NULL", null);

        // moveToFirst is false when the query finds no rows, and the method then returns an empty
        // list.
        if( cursor.moveToFirst() ) {
            do {
                int orderId = cursor.getInt(cursor.getColumnIndex("order_id"));
                boolean hasClient = cursor.getInt(cursor.getColumnIndex("has_client")) != 0;
                String msg = "";

                if (! hasClient) {
                    // The format string gets the missing id first and the order id second. The
                    // other three checks below follow the same argument order.
                    msg = String.format(context.getString(R.string.integrity_order_wo_client), cursor.getInt(cursor.getColumnIndex("client_id")), orderId);
                    dbProblems.add(new IntegrityProblem(msg, orderId));
                }

                boolean hasBranch = cursor.getInt(cursor.getColumnIndex("has_branch")) != 0;
                if (! hasBranch) {
                    msg = String.format(context.getString(R.string.integrity_order_wo_branch), cursor.getInt(cursor.getColumnIndex("branch_id")), orderId);
                    dbProblems.add(new IntegrityProblem(msg, orderId));
                }

                boolean hasAsset = cursor.getInt(cursor.getColumnIndex("has_asset")) != 0;
                if (! hasAsset) {
                    msg = String.format(context.getString(R.string.integrity_order_wo_asset), cursor.getInt(cursor.getColumnIndex("asset_id")), orderId);
                    dbProblems.add(new IntegrityProblem(msg, orderId));
                }

                boolean hasStatus = cursor.getInt(cursor.getColumnIndex("has_status")) != 0;
                if (! hasStatus) {
                    msg = String.format(context.getString(R.string.integrity_order_wo_status), cursor.getInt(cursor.getColumnIndex("status_id")), orderId);
                    dbProblems.add(new IntegrityProblem(msg, orderId));
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed only on this normal path. The helper's connection from getDataBase
        // is left open for other callers.
        cursor.close();

        return dbProblems;
    }

}
