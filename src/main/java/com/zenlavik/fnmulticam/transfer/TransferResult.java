/*
 * Completion gate that also carries the TransferStatus of the finished operation.
 */
package com.zenlavik.fnmulticam.transfer;

import app.transfer.TransferStatus;

public class TransferResult extends CompletionLatch {
    private TransferStatus result;

    public TransferStatus getResult() {
        return result;
    }
}
