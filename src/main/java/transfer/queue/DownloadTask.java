/*
 * Describes one file or thumbnail download: where it comes from, where it is saved, and size,
 * progress and extra fields filled in along the way. Two tasks are equal when media type, local
 * file and remote path match; userInfo, sizes, offset, done and extras are ignored.
 */
package transfer.queue;

import java.io.File;
import java.util.HashMap;

public class DownloadTask {

    public MediaType mediaType;
    public Object userInfo;
    public File localFile;
    public String remotePath;
    public long totalSize;
    public boolean done;
    /**
     * Starts at -1 until a caller assigns an offset.
     */
    public long remoteOffset = -1;
    public HashMap<String, Object> extras;

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public DownloadTask(MediaType mediaType, Object userInfo, File localFile, String remotePath) {
        this.mediaType = mediaType;
        this.userInfo = userInfo;
        this.localFile = localFile;
        this.remotePath = remotePath;
        extras = new HashMap<>();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof DownloadTask)) {
            return false;
        }
        DownloadTask task = (DownloadTask) other;
        return task.mediaType == mediaType && task.localFile.equals(localFile) && task.remotePath.equals(remotePath);
    }

    @Override
    public String toString() {
        return "mediaType: " + mediaType + ", userInfo: " + userInfo + ", localFile: " + localFile + ", remotePath: " + remotePath + ", sizeAll: " + totalSize + ", fileInfo: " + extras;
    }
}
