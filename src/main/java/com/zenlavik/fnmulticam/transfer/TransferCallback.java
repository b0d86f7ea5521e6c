/*
 * Transfer operator for OTG copies. upload deletes any old cache file, starts a FileCopyTask
 * thread and records the source length as sizeAll. downloadFrom signals the copy to stop and then
 * waits on the shared latch.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.UsbFile;
import java.io.File;

class TransferCallback extends TransferTask.TransferOperator {
    boolean completed = true;
    final OtgHandler handler;
    final File cacheFile;
    final CompletionLatch latch;
    final UsbFile message;

    TransferCallback(OtgHandler cameraHandler, File cacheFile, CompletionLatch latch, UsbFile message) {
        this.handler = cameraHandler;
        this.cacheFile = cacheFile;
        this.latch = latch;
        this.message = message;
    }

    @Override
    public void downloadFrom(final TransferInfo info, long position, final TransferResult r) {
        completed = true;
        latch.awaitTimeout(10000L);
        r.complete();
    }

    @Override
    public void upload(TransferInfo info, final TransferResult r) {
        completed = false;
        cacheFile.delete();
        new Thread(new FileCopyTask(this, info)).start();
        info.sizeAll = message.getLength();
        // Completes r at once while the copy is still running.
        r.complete();
    }
}
