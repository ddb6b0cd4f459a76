package com.fenvidex.businesscardreader;

import android.text.TextUtils;

/**
 * The last error of a task (a CRM send, a login, an HTTP request), kept for display after the
 * task ends. Clear() starts a new task; isError() tells whether anything was set since.
 */
public class ErrorLog {

    public enum TypeTask { SAVE, LOGIN, REST_CLIENT }

    private static boolean error;
    private static int httpCode;
    private static String title = "";
    private static String message = "";
    private static String details = "";
    private static boolean userMessage;
    private static TypeTask typeTask;

    public static synchronized void set(int code, String errTitle, String errMessage, boolean isUserMessage, TypeTask type) {
        set(code, errTitle, errMessage, "", isUserMessage, type);
    }

    public static synchronized void set(int code, String errTitle, String errMessage, String errDetails, boolean isUserMessage, TypeTask type) {
        error = true;
        httpCode = code;
        title = errTitle == null ? "" : errTitle;
        message = errMessage == null ? "" : errMessage;
        details = errDetails == null ? "" : errDetails;
        userMessage = isUserMessage;
        typeTask = type;
        Log.e("ErrorLog", String.format("set; %s code - %d; %s; %s; %s", type, code, title, message, details));
    }

    public static synchronized void Clear() {
        error = false;
        httpCode = 0;
        title = message = details = "";
        userMessage = false;
        typeTask = null;
    }

    public static synchronized boolean isError() {
        return error;
    }

    public static int getHttpCode() {
        return httpCode;
    }

    public static TypeTask getTypeTask() {
        return typeTask;
    }

    /** The error as one text for the user: the title and the message, and the details unless the message is meant for the user. */
    public static synchronized String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{title, message, userMessage ? "" : details}) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) sb.append(" - ");
                sb.append(part);
            }
        }
        if (sb.length() == 0 && httpCode != 0) sb.append("HTTP ").append(httpCode);
        return sb.toString();
    }
}
