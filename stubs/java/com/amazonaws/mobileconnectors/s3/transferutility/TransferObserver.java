/*
 * Stand-in for AWS S3 TransferUtility's observer: the copy runs on a background thread once a
 * listener is set, which hears its progress and its end (COMPLETED, or FAILED with onError).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferObserver {
    private final int id;
    private final File from;
    private final File to;

    TransferObserver(int id, File from, File to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(final TransferListener listener) {
        // In the SDK, upload or download starts the transfer. Here each call starts a fresh copy,
        // and the listener never hears a WAITING state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(id, TransferState.IN_PROGRESS);
                try {
                    to.getParentFile().mkdirs();
                    long total = from.length(), done = 0;
                    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            listener.onProgressChanged(id, done, total);
                        }
                    }
                    listener.onStateChanged(id, TransferState.COMPLETED);
                } catch (Exception e) {
                    listener.onError(id, e);
                    listener.onStateChanged(id, TransferState.FAILED);
                }
            }
        }).start();
    }
}
