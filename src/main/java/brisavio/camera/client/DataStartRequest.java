/*
 * A queued message that sends the "datastart" command over BLE and turns the camera's answer into
 * a reply. setNetworkError puts a WaitLatch on control.pendingWait before writing, encrypts the
 * command with decodeKey when one is set, and waits for the latch. A reply holding filesize starts
 * a ChunkWriter thread and replies 0. A reply holding rval is mapped through getErrorCode. Any
 * other reply gives -6, a latch that is not paused gives -4, and a failed write gives a mapped
 * error or -3.
 */
package brisavio.camera.client;

import transfer.queue.DownloadTask;
import app.device.net.AesCrypto;
import app.device.net.Logger;
import app.device.net.WaitLatch;

import java.util.HashMap;

import org.json.JSONObject;

class DataStartRequest extends Fnamba3Control.ResponseMessage
{
    final DownloadStartHandler handler;
    final String commandJson;
    final DownloadTask task;

    DataStartRequest(DownloadStartHandler handler, String text, String json, DownloadTask task)
    {
        // ResponseMessage is an inner class of Fnamba3Control, so its constructor is called on
        // handler.control as the outer instance.
        handler.control.super(text);
        this.handler = handler;
        commandJson = json;
        this.task = task;
    }

    @Override
    public void setNetworkError()
    {
        // The latch is published before the write so it is already in place when the camera
        // answers.
        WaitLatch event = new WaitLatch();
        handler.control.pendingWait = event;
        String contents = commandJson;
        if (handler.control.decodeKey != null)
        {
            byte[] cypherText = AesCrypto.encrypt(contents.getBytes(), handler.control.decodeKey);
            if (cypherText == null)
            {
                Logger.verbose("FNAmba3Control", "writeCharacteristic(" + Fnamba3Control.ALT_NOTIFY_UUID + ") can not be encoded: " + contents);
                // When encryption fails, nothing is sent and no reply is made here.
                return;
            }
            contents = new String(cypherText);
        }

        // A one-element array lets writeCharacteristic pass back its error code.
        int[] errorcode = new int[1];
        errorcode[0] = 0;
        byte[] response = handler.control.bleChannel.writeCharacteristic(Fnamba3Control.ALT_SERVICE_UUID, Fnamba3Control.ALT_NOTIFY_UUID, contents,
                                                                         handler.timeout == -1 ? 10000 : handler.timeout, errorcode);
        if (response != null)
        {
            event.awaitTimeout(handler.timeout == -1 ? 10000L : handler.timeout);
            handler.control.pendingWait = null;
            // The value is read as the decoded reply map only when the latch reports paused.
            if (event.isPaused())
            {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> translated = (HashMap<String, Object>) event.getValue();
                // Every reply carries the whole decoded answer as JSON text, whatever the error
                // code.
                JSONObject backup = new JSONObject(translated);
                String backupStr = backup.toString();
                if (translated.containsKey("filesize"))
                {
                    try
                    {
                        // totalSize is set before the writer starts because the writer's loop
                        // reads it. A non-numeric or out-of-int-range size throws, so no writer
                        // starts and the reply is -6.
                        task.totalSize = Integer.parseInt(translated.get("filesize").toString());
                        Thread downloadIo = new Thread(new ChunkWriter(this));
                        downloadIo.start();
                        reply(backupStr, 0);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        reply(backupStr, -6);
                    }
                }
                else if (translated.containsKey("rval"))
                {
                    int error = handler.control.getErrorCode(translated);
                    reply(backupStr, error);
                }
                else reply(backupStr, -6);
            }
            else reply("null", -4);
        }
        else
        {
            handler.control.pendingWait = null;
            // A zero error code from the write maps to -3; any other code goes through
            // mapErrorCode.
            reply("writeCharacteristic fail", errorcode[0] != 0 ? handler.control.mapErrorCode(errorcode[0]) : -3);
        }
    }
}
