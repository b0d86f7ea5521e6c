package app.transfer;

import java.io.File;
import java.util.HashMap;

/**
 * Starts, pauses and cancels a file upload and reports status changes. downloaded and size are
 * the bytes received so far and the whole size.
 */
public interface FileTransferHandler {
    void startUpload(Object tag, File localFile, String remotePath, long downloaded, long size,
                     HashMap<String, Object> extras, TransferStatus status);

    void startUploadWithFlag(Object tag, File localFile, String remotePath, long downloaded, long size,
                     HashMap<String, Object> extras, boolean hidden, TransferStatus status);

    void pause();

    void cancel();

    void onStatusChanged(int what, HashMap<String, Object> data);
}
