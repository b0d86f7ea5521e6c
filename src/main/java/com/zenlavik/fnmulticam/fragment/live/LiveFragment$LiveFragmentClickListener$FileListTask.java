package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;

import java.io.File;
import java.util.ArrayList;

class LiveFragment$LiveFragmentClickListener$FileListTask implements Runnable
{
    final LiveFragment$LiveFragmentClickListener listener;
    final FileInfo info;
    
    LiveFragment$LiveFragmentClickListener$FileListTask(final LiveFragment$LiveFragmentClickListener this$1, final FileInfo info) {
        super();
        this.listener = this$1;
        this.info = info;
    }
    
    @Override
    public void run() {
        final File file = new File(this.info.path);
        CameraDevice focusedCamera = null;
        // Files that moved from their original path are listed through the focused camera;
        // otherwise a null camera is passed.
        if (!this.info.isAtOriginalPath()) {
            focusedCamera = this.listener.this$0.focusedCamera;
        }
        final ArrayList<FileInfo> files = this.listener.this$0.appSettings.listFiles(focusedCamera, file.getParent(), null, false, false, true);
        // The progress dialog is dismissed before the null check, so it closes even when listing
        // fails.
        ProgressDialogHelper.dismiss();
        // A null list means the listing failed and the preview is not opened.
        if (files != null) {
            PreviewFragment.open(this.info, files, focusedCamera, null, false);
        }
    }
}
