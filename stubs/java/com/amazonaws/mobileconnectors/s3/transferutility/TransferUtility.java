/*
 * Stand-in for AWS S3's TransferUtility (the SDK is served only as AARs and the maker's bucket
 * can't be had). A bucket is a local folder, <files>/s3/<bucket>: an upload copies the file into
 * it under its key, a download copies the key's file out of it.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import java.io.File;

public class TransferUtility {
    private static int nextId = 1;
    private final File root;

    public TransferUtility(Context context) {
        root = new File(context.getFilesDir(), "s3");
    }

    /** The local folder that stands for the bucket. */
    public File getBucketDir(String bucket) {
        return new File(root, bucket);
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return new TransferObserver(nextId++, file, new File(getBucketDir(bucket), key));
    }

    public TransferObserver download(String bucket, String key, File file) {
        return new TransferObserver(nextId++, new File(getBucketDir(bucket), key), file);
    }
}
