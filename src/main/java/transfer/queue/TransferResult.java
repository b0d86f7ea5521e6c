/*
 * Holds a controller's answer: setStatus stores a status, then calls WaitLatch resume.
 */
package transfer.queue;

import app.device.net.WaitLatch;
import app.transfer.TransferStatus;

public class TransferResult extends WaitLatch
{

    private TransferStatus status;

    public void setStatus(TransferStatus status)
    {
        this.status = status;
        super.resume();
    }

    public TransferStatus getStatus()
    {
        return this.status;
    }

}
