package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: each line goes to android.util.Log and to the log file the app keeps
 * (files/logs/bcr_log.txt), which the send members hand to support. The int after a message is
 * its verbosity, 1 the most important and 10 the chattiest; a line without one is always kept.
 */
public class Log {

    /** Lines above this verbosity are not written. */
    public static int LOG_LEVEL = 10;
    public static final String LOG_FILE_NAME = "bcr_log.txt";
    /** The app's FileProvider, which shares the log and the card images. */
    public static final String FILE_PROVIDER = "com.fenvidex.businesscardreader.infusioncrm.provider";

    public static void d(String tag, String msg) {
        d(tag, msg, 0);
    }

    public static void d(String tag, String msg, int level) {
        print(android.util.Log.DEBUG, "D", tag, msg, level);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, 0);
    }

    public static void e(String tag, String msg, int level) {
        print(android.util.Log.ERROR, "E", tag, msg, level);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, 0);
    }

    public static void i(String tag, String msg, int level) {
        print(android.util.Log.INFO, "I", tag, msg, level);
    }

    private static void print(int priority, String type, String tag, String msg, int level) {
        if (level > LOG_LEVEL) return;
        android.util.Log.println(priority, tag, String.valueOf(msg));
        write(type, tag, msg);
    }

    /** The log file, or null before the application has started. */
    public static File getLogFile(Context context) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        return new File(dir, LOG_FILE_NAME);
    }

    /** Opens the mail app with a message to support, the log file attached. */
    public static void sendLogsByEmail(Context context) {
        sendSuggestionsByEmail(context, context.getString(R.string.about_contact_email),
                context.getString(R.string.app_name) + " log", GoogleHelper.getEmailAccount());
    }

    /** Opens the mail app with the given message, the log file attached. */
    public static void sendSuggestionsByEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        File log = getLogFile(context);
        if (log != null && log.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER, log));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof android.app.Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Uploads a copy of the log file to the maker's bucket (folder logs); tag tells why ("n" a
     * push message asked, "p" a purchase). The copy is deleted once uploaded.
     */
    public static void sendLogsToAmazon(Context context, String tag) {
        File log = getLogFile(context);
        if (log == null || !log.exists() || GoogleHelper.getInstance() == null) return;
        final File copy = new File(Utils.createDirectoriesIfNeeded(), String.format(Locale.US, "%d_%s_%s.txt",
                System.currentTimeMillis(), tag, GoogleHelper.getEmailAccount().replaceAll("\\W", "_")));
        try {
            Utils.copyFile(log, copy);
            GoogleHelper.getInstance().doTransfer(Constants.BUCKET_SUB_DIR_LOGS + " " + copy.getAbsolutePath(), new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) copy.delete();
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    e("Log", "sendLogsToAmazon E " + ex.getMessage());
                }
            }, null);
        } catch (Exception ex) {
            e("Log", "sendLogsToAmazon E " + ex.getMessage());
        }
    }

    private static synchronized void write(String type, String tag, String msg) {
        File file = getLogFile(BaseBusinessCardReaderApplication.getAppContext());
        if (file == null) return;
        String time = new SimpleDateFormat("yy.MM.dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + type + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            android.util.Log.e("Log", "write E " + e.getMessage());
        }
    }
}
