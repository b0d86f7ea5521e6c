/*
 * Describes one transfer: its media type, the caller's userInfo object, the local file, the USB
 * source entry, a size and a string map, along with an equality rule and a text form.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.UsbFile;
import java.io.File;
import java.util.HashMap;

public class TransferInfo {
    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public MediaType mediaType;
    public Object userInfo;
    public File localFile;
    public UsbFile remotePath;
    /**
     * Not set by the constructor; TransferCallback.upload fills it from the source length.
     */
    public long sizeAll;
    public HashMap<String,String> fileInfo;
    public TransferInfo(MediaType mediaType, Object userInfo, File localFile, UsbFile remotePath) {
        this.mediaType = mediaType;
        this.userInfo = userInfo;
        this.localFile = localFile;
        this.remotePath = remotePath;
        fileInfo=new HashMap<>();

    }
    /**
     * Equality uses only mediaType, localFile and remotePath, ignoring userInfo, sizeAll and
     * fileInfo, so two requests for the same copy compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof TransferInfo) {
            TransferInfo info2 = (TransferInfo) o;
            return  info2.mediaType == this.mediaType &&
                    info2.localFile.equals(this.localFile) &&
                    info2.remotePath.equals(this.remotePath);
        }
        return false;
    }

    @Override
    public String toString() {
        return "mediaType: " + mediaType
                + ", userInfo: " + userInfo
                + ", localFile: " + localFile
                + ", remotePath: " + remotePath
                + ", sizeAll: " + sizeAll
                + ", fileInfo: " + fileInfo;
    }
}
