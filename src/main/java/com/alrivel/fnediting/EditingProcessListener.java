/*
 * Declares only the callbacks an export reports through; it keeps no state or logic.
 */
package com.alrivel.fnediting;

/**
 * Hears how an export started by FNEditingManager.startEditing goes; progress runs 0..100.
 */
public interface EditingProcessListener {

    void onStart();

    void onProgress(float progress);

    void onError();

    void onFinish();
}
