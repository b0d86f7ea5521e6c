/*
 * Listener for the file_cache_clear setting. Each change notification starts a new thread that
 * runs CacheClearTask with the cache directory held here.
 */
package com.zenlavik.fnmulticam.message;

import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.io.File;

class CacheClearCallback implements SettingItem.SettingListener {
    final File file;

    CacheClearCallback(AppSettings settings, File file) {
        this.file = file;
    }

    @Override
    public void onSettingChanged(SettingItem item) {
        new Thread(new CacheClearTask(this, item)).start();
    }
}
