package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;

import org.json.JSONObject;

/**
 * A service that sends one queued local change (a sync_upload row) to the back-end.
 */
public interface IUploadService {

    JSONObject upload(SyncUpload syncUpload) throws Exception;
}
