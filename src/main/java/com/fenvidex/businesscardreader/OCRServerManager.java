package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one request of the maker's socket protocol (SocketClientTask) over the recognition
 * servers of the settings ("loc_ip0", "loc_ip1", ... each "address:port"), one server after the
 * other: startSocketRequest() asks the first, nextSocketRequest() the next. It watches the
 * running request: a server silent for longer than "avb_recogn_timeout" ms (30 s by default) is
 * given up, which ends the request as a failure so that the caller can try the next server.
 */
public class OCRServerManager implements SocketClientTask.ISocketLive {

    private static final String LOG_TAG = "OCRServerManager";
    private static int lastId = 0;

    private final Context context;
    private final Map<String, String> params;
    private final Uri imageUri;
    private final SocketClientTask.ISocketUserDataResult callBack;
    private int serverIndex = -1;
    private int activeId = -1;
    private boolean aborted;
    private SocketClientTask task;
    private RecognIdTime recognIdTime = new RecognIdTime();

    /** When the active request started and the longest silence of its server so far. */
    public static class RecognIdTime {
        private final long start = System.currentTimeMillis();
        private long last = start;
        private long maxDif;

        synchronized void refresh() {
            long now = System.currentTimeMillis();
            maxDif = Math.max(maxDif, now - last);
            last = now;
        }

        synchronized long silence() {
            return System.currentTimeMillis() - last;
        }

        /** The longest wait for the server, in ms (the whole request when it sent nothing between). */
        public synchronized long getMaxDif() {
            return Math.max(maxDif, last - start);
        }
    }

    public OCRServerManager(Context context, Map<String, String> params, Uri imageUri,
                            SocketClientTask.ISocketUserDataResult callBack) {
        this.context = context;
        this.params = params;
        this.imageUri = imageUri;
        this.callBack = callBack;
    }

    /** Sends the request to the first server; false when there is none. */
    public boolean startSocketRequest() {
        serverIndex = -1;
        return nextSocketRequest();
    }

    /** Sends the request to the next server; false when none is left or the request was aborted. */
    public boolean nextSocketRequest() {
        if (aborted) return false;
        serverIndex++;
        String server = Crm.getPrefsByKey(context, "loc_ip" + serverIndex);
        int colon = server.lastIndexOf(':');
        if (TextUtils.isEmpty(server) || colon < 0) return false;
        HashMap<String, String> p = new HashMap<>(params);
        p.put("adr", server.substring(0, colon));
        p.put("port", server.substring(colon + 1));
        synchronized (OCRServerManager.class) {
            activeId = ++lastId;
        }
        p.put("id", String.valueOf(activeId));
        recognIdTime = new RecognIdTime();
        Log.d(LOG_TAG, String.format("request %s to server %d (id %d)", p.get("code"), serverIndex, activeId), 5);
        task = new SocketClientTask(context, p, imageUri, callBack, this);
        task.execute();
        return true;
    }

    /** Stops the running request, and any next one. */
    public void setAbortedProvccess(boolean abort) {
        aborted = abort;
        if (abort) stopTask();
    }

    public int getActiveRecognId() {
        return activeId;
    }

    public RecognIdTime getRecognIdTime() {
        return recognIdTime;
    }

    @Override
    public boolean checkSocketDelay(int id) {
        if (id != activeId || aborted) return false;
        long limit = Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_timeout"), 30000);
        if (recognIdTime.silence() > limit) {
            Log.e(LOG_TAG, "server silent for " + recognIdTime.silence() + " ms, request " + id + " given up");
            stopTask();
            return false;
        }
        return true;
    }

    @Override
    public void refreshActiveRecognId(int id) {
        if (id == activeId) recognIdTime.refresh();
    }

    private void stopTask() {
        SocketClientTask t = task;
        if (t == null) return;
        try {
            if (t.socket != null) t.socket.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopTask E " + e.getMessage());
        }
    }
}
