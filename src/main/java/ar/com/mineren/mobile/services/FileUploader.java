package ar.com.mineren.mobile.services;

import android.util.Log;

import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.net.WebserviceContractEnv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads the order media files to the FTP server.
 */
public class FileUploader {

    private static final String LOG_TAG = "FileUploader";

    /**
     * Stores each file under its server path. Every file stored gets its upload date and server
     * path set; a file the server refuses keeps them empty.
     *
     * @param orderMedias media whose local files are to be uploaded
     * @throws IOException when the FTP server cannot be reached or a file cannot be read
     */
    public void UploadOrderFiles(List<OrderMedia> orderMedias) throws IOException {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(WebserviceContractEnv.FTP_HOST, WebserviceContractEnv.FTP_PORT);
            if (!ftpClient.login(WebserviceContractEnv.FTP_USER, WebserviceContractEnv.FTP_PASS)) {
                throw new IOException("FTP login failed: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            for (OrderMedia orderMedia : orderMedias) {
                String serverPath = orderMedia.calculateServerPath();
                try (InputStream file = new FileInputStream(orderMedia.getFilePath())) {
                    if (ftpClient.storeFile(serverPath, file)) {
                        orderMedia.setUploadDate(new Date());
                        orderMedia.setServerPath(serverPath);
                        Log.d(LOG_TAG, "File uploaded: " + serverPath);
                    } else {
                        Log.w(LOG_TAG, "File not uploaded: " + serverPath + " " + ftpClient.getReplyString());
                    }
                }
            }

            ftpClient.logout();
        } finally {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        }
    }
}
