package app.transfer;

import java.io.File;
import java.util.HashMap;

/**
 * Starts, pauses and cancels a file upload and reports status changes. offset and length choose
 * the byte range to send.
 */
public interface FileTransferHandler {
    void startUpload(Object localFile, File remoteFile, String command, long offset, long length,
                     HashMap<String, Object> parameters, TransferStatus status);

    void startUploadWithFlag(Object localFile, File remoteFile, String command, long offset, long length,
                     HashMap<String, Object> parameters, boolean hidden, TransferStatus status);

    void pause();

    void cancel();

    void onStatusChanged(int what, HashMap<String, Object> data);
}
