/*
 * Runs on its own thread, started by DataStartRequest once the camera has reported a file size,
 * and writes the notifications read from the alternate BLE characteristic into the handler's file.
 * It reports the outcome to the control's downloadQueue: DOWNLOADED, DOWNLOAD_STOP when
 * control.stopped was set, or a read/write error. On every outcome but DOWNLOADED it deletes the
 * task's local file.
 */
package brisavio.camera.client;

import app.device.net.DownloadTask;

import java.io.FileOutputStream;
import java.io.IOException;

class ChunkWriter implements Runnable
{
    final DataStartRequest request;

    ChunkWriter(DataStartRequest r)
    {
        request = r;
    }

    @Override
    public void run()
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(request.handler.file);
            long total = 0;
            // Read notified chunks until the announced file size is reached, the download is stopped or no data arrives
            while (request.handler.control.stopped == false && total < request.task.totalSize)
            {
                // Each read waits up to the handler timeout, or 10000 ms when the timeout is -1.
                byte[] chunk = request.handler.control.bleChannel.readCharacteristic(Fnamba3Control.ALT_SERVICE_UUID, Fnamba3Control.ALT_NOTIFY_UUID,
                                                                                     request.handler.timeout == -1 ? 10000L : request.handler.timeout, null);
                // A null chunk means nothing arrived in time, so the loop ends and the byte count
                // decides the outcome.
                if (chunk == null)
                {
                    break;
                }
                fos.write(chunk);
                total += chunk.length;
            }
            fos.close();
            // A final chunk may overshoot: with totalSize 1000, chunks of 512 and 512 give 1024,
            // which still counts as downloaded.
            if (total >= request.task.totalSize)
            {
                request.handler.control.downloadQueue.sendCommand(DownloadTask.DownloadState.DOWNLOADED);
            }
            else if (request.handler.control.stopped)
            {
                request.task.localFile.delete();
                request.handler.control.downloadQueue.sendCommand(DownloadTask.DownloadState.DOWNLOAD_STOP);
            }
            else
            {
                request.task.localFile.delete();
                request.handler.control.downloadQueue.sendCommand(DownloadTask.DownloadState.DOWNLOAD_READ_WRITE_ERROR);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            request.task.localFile.delete();
            request.handler.control.downloadQueue.sendCommand(DownloadTask.DownloadState.DOWNLOAD_READ_WRITE_ERROR);
        }
        finally
        {
            // Closing again covers the case where an exception skipped the close inside the try.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
