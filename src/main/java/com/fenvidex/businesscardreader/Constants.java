package com.fenvidex.businesscardreader;

/** Fixed names shared by the billing, log and banner transfers. */
public class Constants {
    /** The maker's S3 bucket and its folders. */
    public static final String BUCKET_NAME = "bcr-data";
    public static final String BUCKET_SUB_DIR_PURCHASE = "purchase";
    public static final String BUCKET_SUB_DIR_LOGS = "logs";
}
