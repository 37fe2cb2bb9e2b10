/*
 * Maps the sync_upload table onto TableBase, listing all seven columns, so getSelectCols selects
 * each as sync_upload_<column>, for example sync_upload_action_type.
 */
package ar.com.mineren.mobile.db.tables;

public class SyncUploadTable extends TableBase implements SyncUploadColumns {

    public static final String TABLE_NAME = "sync_upload";

    static public final String[] COLS = new String[] {
            _ID,
            ENTITY,
            ACTION_TYPE,
            ENTITY_ID,
            ENTITY_ID_2,
            JSON,
            DATE
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
