/*
 * Stand-in for AWS Cognito Sync's SyncConflict: the remote and the local record of a key.
 */
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
    private final Record remote;
    private final Record local;

    public SyncConflict(Record remote, Record local) {
        this.remote = remote;
        this.local = local;
    }

    public Record getRemoteRecord() {
        return remote;
    }

    public Record getLocalRecord() {
        return local;
    }

    public Record resolveWithRemoteRecord() {
        return remote;
    }
}
