package app.transfer;

import java.io.File;
import java.util.HashMap;

/**
 * Hears how a file's or a thumbnail's download goes, pauses and cancels, and reports status
 * changes. downloaded and size are the bytes received so far and the whole size.
 */
public interface FileTransferHandler {
    void onFileTransfer(Object tag, File localFile, String remotePath, long downloaded, long size,
                     HashMap<String, Object> extras, TransferStatus status);

    void onThumbTransfer(Object tag, File localFile, String remotePath, long downloaded, long size,
                     HashMap<String, Object> extras, boolean hidden, TransferStatus status);

    void pause();

    void cancel();

    void onStatusChanged(int what, HashMap<String, Object> data);
}
