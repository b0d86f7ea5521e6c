/*
 * Background job that recomputes the cache directory size, stores it as the item's value,
 * broadcasts the changed item and reports status code 5.
 */
package com.zenlavik.fnmulticam.message;

import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.prefs.SettingItem;

class CacheClearTask implements Runnable {
    final CacheClearCallback callback;
    final SettingItem item;

    CacheClearTask(CacheClearCallback callback, SettingItem item) {
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void run() {
        // refresh the displayed cache size
        item.setValue(callback.file != null ? "" + FileManager.getInstance().calculateSize(callback.file) : "0");
        // Broadcasting after setValue ensures receivers see the new size; a null directory is
        // shown as "0".
        FragmentNavigator.broadcastEffectsChanged(item);
        ErrorMessages.reportError(5, 0);
    }
}
