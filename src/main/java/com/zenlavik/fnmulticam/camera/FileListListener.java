/*
 * Callback that receives two camera lists: all cameras, and those with a file list.
 */
package com.zenlavik.fnmulticam.camera;

import java.util.ArrayList;

public interface FileListListener {
    public void onFileListChanged(ArrayList<CameraDevice> cameras,
                                  ArrayList<CameraDevice> camerasWithFileList);
}
