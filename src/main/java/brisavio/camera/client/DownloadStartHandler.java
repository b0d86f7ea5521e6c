/*
 * Drives a download from the camera through a "datastart" request. stop only marks the result
 * DOWNLOAD_CANNOT_STOP. resume deletes any local copy and copies the remote file's attributes from
 * getFileAttr into task.extras. It then builds {"action":"datastart","file":fileName} and submits
 * a DataStartRequest to control.requestQueue, pausing the result when the submission is accepted
 * and setting DOWNLOAD_FAIL when it is not. resume returns true on every path.
 */
package brisavio.camera.client;

import app.transfer.TransferStatus;
import transfer.queue.DownloadTask;
import transfer.queue.TransferQueue;
import transfer.queue.TransferTask;
import transfer.queue.TransferResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadStartHandler extends TransferTask.TaskController
{
    final Fnamba3Control control;
    final int timeout;
    final String fileName;
    final File file;

    DownloadStartHandler(Fnamba3Control control, int timeout, String fileName, File file)
    {
        super();
        this.control = control;
        this.timeout = timeout;
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    public void stop(DownloadTask task, TransferResult result)
    {
        result.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
    }

    @Override
    public boolean resume(DownloadTask task, TransferResult result)
    {
        // A download always starts over, so any earlier partial file is removed first.
        task.localFile.delete();
        HashMap<String, Object> stat = control.getFileAttr(task.remotePath, timeout);
        // Attributes are copied only when the lookup succeeds; a failed lookup still lets the
        // download request go ahead.
        if (stat.get("errorCode").equals(0) == true)
        {
            // errorCode is skipped. Booleans are kept as they are, except under media_type, and
            // every other value is stored as a string.
            for (Map.Entry entry : stat.entrySet())
            {
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                if (key.equals("errorCode") == false)
                {
                    if (key.equals("media_type") == false)
                    {
                        if (key.equals("attr") == false)
                        {
                            if ((value instanceof Boolean) == true)
                            {
                                task.extras.put(key, value);
                            }
                            else
                            {
                                task.extras.put(key, value.toString());
                            }
                        }
                        else
                        {
                            task.extras.put(key, value.toString());
                            // An attr value of "r" also adds permission "readonly".
                            if (value.equals("r") == true)
                            {
                                task.extras.put("permission", "readonly");
                            }
                        }
                    }
                    else
                    {
                        task.extras.put(key, value.toString());
                    }
                }
            }
        }
        JSONObject json = new JSONObject();
        try
        {
            json.put("action", "datastart");
            json.put("file", fileName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            result.setStatus(TransferStatus.DOWNLOAD_FAIL);
            return true;
        }
        String command = json.toString();

        // The same command string is passed as both the message text and the JSON to send.
        DataStartRequest message = new DataStartRequest(this, command, command, task);
        // A timeout of -1 is submitted as 10000 ms.
        if (control.requestQueue.submitWithTag(message, timeout == -1 ? 10000 : timeout, null).errorCode == 0)
        {
            // Left paused, because the download result arrives later from the request's reply and
            // the writer thread.
            result.pause();
        }
        else
        {
            result.setStatus(TransferStatus.DOWNLOAD_FAIL);
        }
        return true;
    }
}
