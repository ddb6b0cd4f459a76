/*
 * Runs one request/response exchange with a recognition server over a TCP socket, on a background
 * thread. onPreExecute reads the address, port, id, timeout and command code from the parameter
 * map. doInBackground connects and sends an opening message: S_HI with encrypted user data for a
 * recognition, or an authorize request for any other code. It then reads UTF messages in a loop
 * and passes each one to socketMsg, which replies, uploads the image, updates billing state and
 * records the result or error in fields; a null return ends the loop. onPostExecute or onCancelled
 * turns resultOk, ourFatalError and response into a result code for the callback, or into a
 * broadcast when there is no callback. While connected, a watchdog thread keeps asking ISocketLive
 * whether to continue.
 */
package com.fenvidex.businesscardreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * AsyncTask with no parameter, progress or result types: the outcome is kept in fields (response,
 * resultOk, ourFatalError, ourError) rather than returned. An AsyncTask instance can be executed
 * only once, so each exchange needs a new instance.
 */
public class SocketClientTask  extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SocketClientTask";

    public static final String REQ_RESP = "req_resp";
    public static final String REQ_CODE = "req_code";
    public static final String REQ_CODE_RESULT = "req_code_result";
    public static final String REQ_ID = "req_id";
    public static final String REQ_ABOUT_SELF = "req_about_self";
    /**
     * The result codes delivered to the callback or broadcast; onCancelled passes 100 to the
     * callback instead of one of these.
     */
    public static final int REQ_RES_OK = -1;
    public static final int REQ_RES_FATAL_ERROR = 1;
    public static final int REQ_RES_CANCEL = 0;

    /**
     * Static, so every instance shares it. The upload raises it to at most 50, each
     * S_FILE_RECIVING_4 message adds 1 up to 75, and S_PROGRESS uses it to keep the shown
     * percentage from going backwards.
     */
    public static int LAST_PERCENT_PROCING;

    /**
     * Every wire message starts with a three-character type taken from these constants, and
     * socketMsg splits off exactly the first three characters. Some sub-error values repeat
     * message types (S_HI and S_SUBERROR_ENOUGH_CREDIT are both "012"), but sub-errors are read
     * only after an S_ERROR prefix, so they do not clash.
     */
    public static final String S_HI = "012";
    public static final String S_LANGUAGE = "020";
    public static final String S_FILE = "030";
    public static final String S_FILE_RECIVING_4 = "033";
    public static final String S_PROGRESS = "040";
    public static final String S_SEND = "050";
    public static final String S_RECOGN = "060";
    public static final String S_BYE = "070";
    public static final String S_CLIENT_ERROR = "001";
    public static final String S_ANSWER = "swr";
    public static final String S_ANSWER_WRONG = "wwr";
    public static final String S_WAIT_ON_RECOGN = "080";
    public static final String S_BYE_ENCR = "071";
    static public final String S_BCR_ANSWER = "bwr";         // анализ BCR код
    static public final String S_BCR_AUTORIZE = "brq";       // запрос анализа BCR
    static public final String S_BYE_CONFIRM = "075";

    /**
     * An error message is S_ERROR followed by one of the three-character sub-codes below and an
     * optional reason text.
     */
    static public final String S_ERROR = "000";
    static public final String S_SUBERROR_INVALID_KEY = "002";
    static public final String S_SUBERROR_OVER_MAX_IN_LINE = "003";
    static public final String S_SUBERROR_UNKNOWN = "004";
    static public final String S_SUBERROR_UNKNOWN_REQUEST = "005";
    static public final String S_SUBERROR_SOCKET_SERVER_CRASH = "006";
    static public final String S_SUBERROR_MISSING_DATA = "007";
    static public final String S_SUBERROR_OVER_LONG_WAIT = "008";
    static public final String S_SUBERROR_GET_KEY = "009";

    static public final String S_SUBERROR_USER_BLOCKED = "011";
    static public final String S_SUBERROR_ENOUGH_CREDIT = "012";
    static public final String S_SUBERROR_UNKN_BALANS = "013";
    static public final String S_SUBERROR_EMPTY_EMAIL = "014";
    static public final String S_SUBERROR_ADD_USER_ERR = "015";
    static public final String S_SUBERROR_DUBLICATE_PAY = "016";
    static public final String S_SUBERROR_EXPIRED_KEY = "018";
    static public final String S_SUBERROR_UNKN_EMAIL_USER = "019";
    static public final String S_SUBERROR_KEY_DONT_EXISTS = "020";


    static public final String S_SUBERROR_INVALID_IMAGE = "022";
    static public final String S_SUBERROR_REQ_INVALID_PARAMS = "021";
    static public final String S_SUBERROR_DAYLY_GIFT_LIMIT_EXCEEDED = "023";
    static public final String S_SUBERROR_SERVER_DONT_MASTER = "025";

    static public final String S_SUBERROR_USE_CUPON = "030";
    static public final String S_SUBERROR_CUPON_INVALID = "031";
    static public final String S_SUBERROR_YOU_USED_THIS_CUPON = "032";

    /**
     * Request codes: after authorization the client sends this.code plus encrypted parameters, and
     * the server answers with the same prefix. All of these replies go through one shared block in
     * socketMsg.
     */
    static public final String S_PUT_PURCHASE = "pup";
    static public final String S_TEST_CONNECT = "tec";         // send test command
    static public final String S_GET_CORP_KEY = "gck";         // enter or get the corporative key
    static public final String S_GET_SETS = "121";
    static public final String S_GET_USER_DATA = "122";         // получить данные пользователя
    static public final String S_ADD_NEW_USER = "anu";         // add new user to server and get the data
    static public final String S_USE_CUPON = "usc";         // использование промо купона
    static public final String S_SEEK_CORP_KEY = "sck";      // get key if the corporative key
    static public final String S_SEND_SETS = "131";

    static public final String BROADCAST_REC_BALANCE1 =
            "com.fenvidex.businesscardreader.balance_response";

    /**
     * Action of the completion broadcast, sent only when no callback was supplied.
     */
    static final public String BROADCAST_SOCKET_REQ_RESULT = "com.fenvidex.businesscardreader.socket_req_result";

    private PendingIntent _pendingResult;

    String dstAddress;
    int dstPort;
    boolean resultOk;
    Socket socket;
    /**
     * Connection timeout in milliseconds; -1 means that doInBackground reads it from the
     * preferences instead.
     */
    int timeoutConnect = -1;
    /**
     * Holds the last raw message while the loop runs, and the final result text once
     * doInBackground ends.
     */
    String response = "";
    /**
     * Command code: S_HI selects the recognition handshake, and any other value selects the
     * authorize handshake and is echoed as the request prefix after S_BCR_ANSWER.
     */
    public String code = "";
    String subCode="";
    /**
     * Loop flag for doInBackground, cleared by socketMsg when a final answer arrives.
     */
    boolean connectSocket = true;
    boolean testError = false;

    /**
     * ourFatalError chooses REQ_RES_FATAL_ERROR when resultOk is false. ourError, when non-empty,
     * replaces response as the text handed to the caller.
     */
    boolean ourFatalError = false;
    String ourError = "";
    Uri imageUri = null;
    String language="";

    static public final String CR = "\n";

    /**
     * Taken from the "id" parameter, or -1 when it is missing or not numeric. It identifies this
     * exchange to the watchdog, the callback and the broadcast.
     */
    private int uiId;
    Context context = null;
    private ISocketUserDataResult callBack = null;
    /**
     * res is one of the REQ_RES_* codes from onPostExecute, or 100 from onCancelled.
     * joConnectDetail is the address, port and id collected during the connection.
     */
    public interface ISocketUserDataResult {
        void onResult(int id, int res, String response, JSONObject joConnectDetail);
    }
    /**
     * checkSocketDelay(id) decides whether the watchdog keeps running, and returning true also
     * lets refreshUiId report activity for that id through refreshActiveRecognId.
     */
    public interface ISocketLive {
        boolean checkSocketDelay(int id);
        void refreshActiveRecognId(int id);
    }
    public ISocketLive iSocketLive = null;

    // о соединении с сервером для передачи информации об ошибці
    private JSONObject joSocketConnectDetail = null;

    // параметры
    HashMap<String, String> hashMapParams;
    private String requestCode = "";

    /**
     * Built fresh at the start of doInBackground; it is null before that, and after a failed
     * connect it holds only the fields added so far.
     */
    public JSONObject getConnectDetail() {
        return joSocketConnectDetail;
    }

    /**
     * The map must hold "adr" and a numeric "port"; "id", "timeout", "code", "language" and
     * "param" are read as needed. imageUri is used only when the server answers S_LANGUAGE during
     * a recognition.
     */
    public SocketClientTask(Context context,
                            HashMap param,
                            Uri imageUri,
                            ISocketUserDataResult callBack,
                            ISocketLive iSocketLive) {

        Log.d(TAG, String.format("create SocketClientTask"));
        this.context = context;
        this.hashMapParams = param;
        this.imageUri = imageUri;
        this.callBack = callBack;
        this.iSocketLive = iSocketLive;
    }


    /**
     * One-shot watchdog: it sleeps, then asks iSocketLive.checkSocketDelay(id), and if that
     * returns true it posts a fresh watchdog to the UI thread. The chain therefore continues until
     * checkSocketDelay returns false or the enclosing task sets iSocketLive to null in
     * onPostExecute.
     */
    public class ControlSocketConnect extends Thread implements Runnable {

        private int id;
        private Context context;

        ControlSocketConnect(Context context, int id) {
            this.id = id;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format(
                        "CntrlSC start id = %d;", id, 5));

                // The preference "avb_recogn_delay" is read through Utils.strToInt with 11 as its
                // second argument, then multiplied by 100 to give milliseconds; a value of 11
                // gives a 1100 ms pause.
                Thread.sleep(Math.round(Utils.strToInt(
                        Crm.getPrefsByKey(context, "avb_recogn_delay"),
                        11) * 100));

                if(context != null) {
                    if(iSocketLive != null) {

                        if (iSocketLive.checkSocketDelay(id)){
                            ((ZeroActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ControlSocketConnect socketConnect = new ControlSocketConnect(context, id);
                                    socketConnect.start();
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, String.format(
                                "CntrlSC iSocketLive = null id = %d;", id));
                    }

                } else {
                    Log.e(TAG, String.format(
                            "CntrlSC context = null id = %d;", id));
                }
            } catch (Exception e) {
                Log.e(TAG, String.format(
                        "CntrlSC id = %d; E0 - %s", id, e.getMessage()));
            }
        }
    }

    /**
     * param is used only for logging. If iSocketLive is null, the resulting exception is caught
     * and logged, so a missing listener never breaks the exchange.
     */
    private void refreshUiId(String param){
        if(!TextUtils.isEmpty(param))
        {
            Log.d(TAG, String.format("refreshUiId %s", param));
        }
        try{
            if (iSocketLive.checkSocketDelay(uiId)){
                iSocketLive.refreshActiveRecognId(uiId);
            }
        }
        catch(Exception e){
            Log.e(TAG, "refreshUiId E: " + e.toString());
        }
    }

    /**
     * Connects, sends the opening message and dispatches server messages until socketMsg returns
     * null or the task is cancelled. Every exception is turned into a response text rather than
     * thrown.
     */
    @Override
    protected Void doInBackground(Void... arg0) {

        socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        // о соединении с сервером для передачи информации об ошибці
        String addressConnect = "";
        int portConnect  = -1;

        try {


            // Коннект
            joSocketConnectDetail = new JSONObject();
            addressConnect = dstAddress;
            portConnect = dstPort;
            joSocketConnectDetail.put("address", addressConnect);
            InetAddress serverAddr = InetAddress.getByName(dstAddress);
            socket = new Socket();

            // A "timeout" parameter (seconds times 1000) wins. Otherwise the "avb_conn_timeout"
            // preference is used, with 10000 passed as the fallback to Utils.strToInt.
            int timeout = this.timeoutConnect;
            if(timeout <0){
                String timeoutS = Crm.getPrefsByKey(context, "avb_conn_timeout");
                timeout = Utils.strToInt(timeoutS, 10000);
            }

            InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, dstPort);
            portConnect = dstPort;
            joSocketConnectDetail.put("port", portConnect);

            // If the connect times out, the SocketTimeoutException reaches the outer catch and
            // response becomes "Exception: " plus its text.
            socket.connect(sockaddr, timeout);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());

            // старт мониторинга
            ControlSocketConnect socketConnect = new ControlSocketConnect(context, uiId);
            socketConnect.start();
            joSocketConnectDetail.put("id", uiId);

            connectSocket = true;
            String msg = "";
            resultOk = false;


            // The recognition flow opens with S_HI and user data; every other code first asks for
            // authorization, and socketMsg answers the resulting challenge.
            if(!S_HI.equals(code)){
                Log.d(TAG, "doInBackground send S_BCR_AUTORIZE ... ");
                String key_bcr = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";
                // writeUTF sends a two-byte length followed by modified UTF-8, so the server must
                // read with the matching framing. Strings encoding to more than 65535 bytes make
                // it throw UTFDataFormatException.
                dataOutputStream.writeUTF(
                        S_BCR_AUTORIZE + Utils.es("004", key_bcr));

            } else {
                Log.d(TAG, "doInBackground send S_HI ... ");

                // первым передается команда HI с данными
                String sKey = "";
                // Corporate users send their stored corporate key; everyone else sends the literal
                // "universal_key".
                if(Crm.isCorporateUser(context)) {
                    sKey = Crm.getCorporateKey(context);
                } else {
                    sKey = "universal_key";
                }

                String key = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";
                String poolId = AmazonUtil.getIdentityId(context);

                // The user data is a block of name=value lines separated by CR, and the whole
                // block is encrypted with Utils.es before sending.
                StringBuilder data_usr = new StringBuilder();

                String typeCrm = Crm.getTypeCrmFromSet(context);
                data_usr.append("type_crm" + "=" + typeCrm + CR);
                data_usr.append("os" + "=" + "01"+ CR);
                data_usr.append("version" + "=" + "004" + CR);
                data_usr.append("user_key" + "=" + sKey + CR);
                data_usr.append("pool_id" + "=" + poolId + CR);
                // Sent as "used_total"; for example 3 used out of 20 gives "3_20".
                data_usr.append("use_rcgn" + "=" + String.format("%d_%d",
                        Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()) + CR);
                data_usr.append("releaze" + "=" + "152" + CR);
                data_usr.append("email" + "=" + GoogleHelper.getEmailAccount() + CR);
                int countsaveOk = Crm.getIntPrefsByKey(context, "countsuccsaved");
                data_usr.append("save_succ" + "=" + countsaveOk + CR);
                // gift is "1" only for a non-corporate user whose Utils.getHalyavaCount is above
                // 0, and "0" otherwise.
                String giftStr = "0";
                if(!Crm.isCorporateUser(context)) {
                    int costHalyava = Utils.getHalyavaCount(context);
                    if(costHalyava > 0) giftStr = "1";
                }
                data_usr.append("gift" + "=" + giftStr + CR);
                data_usr.append("billing" + "=" + CrmData.getBillingType() + CR);

                // The push_notif and name lines are left out entirely when their values are empty.
                String regID = Utils.getPushNotifId(context);
                if(!TextUtils.isEmpty(regID))
                    data_usr.append("push_notif" + "=" + regID + CR);

                // дополнительные параметры
                data_usr.append("wait_confirm_ok" + "=" + "1" + CR);

                // Использовано платных распознований
                long useRCGN = Billing.getBillingPtr().getUsedCount();
                data_usr.append("note" + "=" + useRCGN + CR);

                String nameOwner = Utils.getOwnerName(context);
                if(!TextUtils.isEmpty(nameOwner))
                    data_usr.append("name" + "=" + nameOwner + CR);

                if(CrmData.isDebugMode())
                    Log.d(TAG, "doInBackground send data ... " + data_usr.toString());

                String strEnc = Utils.es(data_usr.toString(), key);

                // показать процесс
                refreshUiId("s_hi");

                dataOutputStream.writeUTF(S_HI + strEnc);
            }


            // readUTF blocks, so cancellation is noticed only after the next message arrives or
            // the socket fails.
            while (connectSocket && !isCancelled()) {
                response = dataInputStream.readUTF();
                refreshUiId("read_msg");

                // A non-null result keeps the loop going unless socketMsg has also cleared
                // connectSocket, as the BYE and request-reply cases do.
                msg = socketMsg(dataOutputStream, response);
                if(msg == null) {
                    this.connectSocket = false;
                }
            }

            if(isCancelled())
                Log.d(TAG, "doInBackground CANCELLED !!! connectSocket = " + connectSocket, 5);
            // On success the final text is socketMsg's last return. Otherwise a non-empty ourError
            // wins, and if there is none, response keeps whatever it last held: the last raw
            // message, or a value socketMsg put into it.
            if (resultOk) {
                response = msg;
            } else {
                // Если была ошибка клиента
                if (!TextUtils.isEmpty(this.ourError))
                    response = this.ourError;
            }

        } catch (Exception e) {
            // Parse failures thrown inside socketMsg also arrive here, because socketMsg itself
            // catches only IOException.
            response = "Exception: " + e.toString();
            Log.e(TAG, response);

        } finally {
            // Closing the socket also closes its input and output streams, so the stream closes
            // that follow can only log an error.
            Log.d(TAG, "finally socket id - " + this.uiId);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "socket E = " + e.getMessage());
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "dataOutputStream E = " + e.getMessage());
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "dataInputStream E = " + e.getMessage());
                }
            }
        }
        // The return value is unused; onPostExecute reads the outcome from the fields.
        return null;
    }


    /**
     * Runs on the UI thread in place of onPostExecute once the task was cancelled. The callback
     * gets 100 as its code, while the broadcast path sends REQ_RES_CANCEL.
     */
    @Override
    protected void onCancelled() {
        Log.d(TAG, String.format(
                "onCancelled", 5));
        super.onCancelled();
        try {
            Log.d(TAG, String.format(
                    "onCancelled  id - %d; res - %s", uiId, response, 5));
            if (callBack != null) {
                callBack.onResult(uiId, 100, response, joSocketConnectDetail);
            } else {
                sendBrcastRequestComplete(response, REQ_RES_CANCEL);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format(
                    "onCancelled  E: " + e.getMessage()));
        }
    }


    /**
     * Runs on the UI thread before doInBackground. A missing or non-numeric "port" makes
     * Integer.parseInt throw here, and nothing in this method catches it.
     */
    @Override
    protected void onPreExecute() {
        // распарсить параметры
        this.dstAddress = hashMapParams.get("adr");
        String port = hashMapParams.get("port"); this.dstPort = Integer.parseInt(port);
        this.language = hashMapParams.get("language");
        // id
        this.uiId = -1;
        try {
            String sId = hashMapParams.get("id");
            this.uiId = Integer.parseInt(sId);
        } catch (Exception e) { }
        // timeout
        try {
            String sTimeout = hashMapParams.get("timeout");
            // The timeout parameter is in seconds; "15" becomes 15000 ms.
            this.timeoutConnect = Integer.parseInt(sTimeout) * 1000;
        } catch (Exception e) { }
        // code
        this.code = hashMapParams.get("code");
        // With no code given, the task runs the recognition exchange.
        if(TextUtils.isEmpty(this.code))  this.code = S_HI;

        super.onPreExecute();
    }


    /**
     * Order of result codes: resultOk gives REQ_RES_OK, otherwise ourFatalError gives
     * REQ_RES_FATAL_ERROR, and everything else, including non-fatal server errors and exceptions,
     * is reported as REQ_RES_CANCEL.
     */
    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "onPostExecute  ");
        // Nulling the listener makes the next watchdog run log "iSocketLive = null" and stop
        // restarting itself.
        this.iSocketLive = null;

        int resultCode = REQ_RES_CANCEL;
        if(this.resultOk) resultCode = REQ_RES_OK;
        else if(this.ourFatalError) resultCode = REQ_RES_FATAL_ERROR;
        // Only the first 60 characters are logged; shorter responses are logged whole.
        if(!TextUtils.isEmpty(response)){
            Log.d(TAG, "onPostExecute res: "
                    + response.substring(0, response.length()<=60? response.length(): 60));
        }
        try {
            if (callBack != null) {
                callBack.onResult(uiId, resultCode, response, joSocketConnectDetail);
            }
            else {
                sendBrcastRequestComplete(response, resultCode);
            }
        } catch(Exception e){
            Log.e(TAG, "onPostExecute  getSocketConnectResult E = " + e.getMessage());
        }

        super.onPostExecute(result);
    }

    /**
     * Used only when no callback was given. It carries the response, the command code, the result
     * code, the id and, when available, the connection details as JSON text.
     */
    private void sendBrcastRequestComplete(String resultRq, int res){
        Intent intent = new Intent(BROADCAST_SOCKET_REQ_RESULT);
        intent.putExtra(REQ_RESP, resultRq);
        intent.putExtra(REQ_CODE, this.code);
        intent.putExtra(REQ_CODE_RESULT, res);
        intent.putExtra(REQ_ID, uiId);
        if(joSocketConnectDetail != null)
            intent.putExtra(REQ_ABOUT_SELF, joSocketConnectDetail.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Handles one server message and returns null to end the loop, or a non-null string to keep
     * reading. Its side effects go into the task fields and the static progress value.
     */
    private String socketMsg(DataOutputStream dataOutputStream, String message) {
        String res = "";
        String param = "";
        String type ="";
        String err = "";
        String suferr = "";
        String srereson = "";

        String logID = "; id - " + this.uiId;

        // Messages that are empty or shorter than three characters after trimming end the exchange
        // with no error text.
        String msg_res = message.trim();
        if(TextUtils.isEmpty(msg_res)) {
            err ="socketMsg: msg is empty " + logID;
            Log.e(TAG, err);
            return null;
        } else
        if(msg_res.length() < 3 ) {
            err ="socketMsg: msg is wrong " + logID;
            Log.e(TAG, err);
            return null;
        }

        // The label is cut from the untrimmed message and used only for logging; type and param
        // come from the trimmed text.
        String label = message.substring(0,(message.length() > 3? 3: message.length()));
        Log.d(TAG, "socketMsg  msg : " + getDescribeTypeRes(label) + logID);
        type = msg_res.substring(0,3);
        param = msg_res.substring(3,msg_res.length());

        // Only IOException is caught here, so parse or index errors in any branch propagate to
        // doInBackground and become an "Exception: ..." response.
        try {
            String key = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";
            switch (type) {
                // The server sends an encrypted "number serverId". The reply S_LANGUAGE carries
                // the server id, then the number times 3, a space and the language: "7 abc" with
                // language "en" becomes "abc21 en".
                case S_HI:
                    Log.d(TAG, "socketMsg HI " + logID);

                    String reson = Utils.ds(param, key);
                    String[] par = reson.split(" ");
                    long rnd = Long.parseLong(par[0]);
                    String transeD = par[1];

                    Log.d(TAG, "socketMsg server id: "  + transeD );
                    rnd = rnd*3;
                    reson = String.format("%s%d %s", transeD, rnd, this.language);

                    reson = Utils.es(reson, key);
                    dataOutputStream.writeUTF(S_LANGUAGE + reson);

                    // старт пробегающего статуса
                    sendBroadcast("1", 5, context.getString(R.string.progres_status_prepare));
                    res = param;
                    break;
                // The server has accepted the handshake. Corporate users get extra key info
                // decrypted into GlobalVariables.keyInfo, which is first reset to "" so no earlier
                // value survives. The image upload follows.
                case S_LANGUAGE:
                    // старт пробегающего статуса
                    sendBroadcast("1", 7, context.getString(R.string.progres_status_prepare));

                    Log.d(TAG, "FILE prepare: " + logID);

                    // дополнительные настроечные данные для юзера
                    GlobalVariables.keyInfo = "";
                    if(CrmData.isCorpUser()) {
                        try {
                            String info = Utils.ds(param, key);
                            Log.d(TAG, "socketMsg:  key info: " + info);
                            GlobalVariables.keyInfo = info;
                        } catch (Exception e) {
                            Log.e(TAG, "socketMsg:  addit usr info E: " + e.getMessage());
                        }
                    }


                    // ок. мы приняли или без ошибки то отсылаем файл
                    // S_FILE = 030
                    // отсылаем файл
                    String pathToFile = Utils.uriImgToPath(context, imageUri);

                    // длину пакета
                    File file = new File(pathToFile);
                    long fileSizeInBytes = file.length();

                    // dataOutputStream wraps the socket stream without a buffer, so this header is
                    // fully written before the raw file bytes follow on the same socket stream.
                    dataOutputStream.writeUTF(S_FILE + fileSizeInBytes);

                    // реализация посыла файла
                    LAST_PERCENT_PROCING = 0;
                    long fileSize = file.length();
                    FileInputStream fi = null;
                    try {
                        fi = new FileInputStream(file);

                        BufferedInputStream bis = new BufferedInputStream(fi);
                        OutputStream os = socket.getOutputStream();
                        BufferedOutputStream bos = new BufferedOutputStream(os);

                        int count;
                        long sent;
                        byte[] buffer = new byte[8192];
                        // A random step from 4 to 8 percent limits how often progress broadcasts
                        // are sent.
                        int percentStep = new Random().nextInt(5);
                        percentStep = 4+percentStep;
                        int lastPercentSent = 0;

                        sent = 0;
                        while ((count = bis.read(buffer)) != -1) {
                            // Cancelling during the upload returns null, which ends the loop; the
                            // file stream is still closed in the finally block.
                            if(isCancelled()) { Log.e(TAG, "Cancelled !!!!!!!!!!!! " + logID);
                                return null;
                            }
                            // показать процесс
                            refreshUiId("");

                            bos.write(buffer, 0, count);
                            sent += count;
                            // отправка файла занимает первые 50% прогресса
                            long percent = sent * 100 / fileSize;
                            percent = percent * 50/100;
                            if(percent - lastPercentSent > percentStep){
                                sendBroadcast("1", (int)percent, context.getString(R.string.dialog_status_uploading));
                                Log.d(TAG, "sending file, %" + percent + logID);
                                LAST_PERCENT_PROCING = (int)percent;
                                lastPercentSent = (int)percent;
                            }
                        }
                        // The flush is needed because the BufferedOutputStream holds the last
                        // bytes. It is not closed, since closing it would close the socket stream.
                        bos.flush();
                        Log.d(TAG, "after send file  " + sent + logID);

                        bis.close();

                        refreshUiId("file_succ");
                        // Returning param keeps the loop waiting for the server's next message.
                        res = param;
                    } catch (FileNotFoundException e) {
                        // A missing file is fatal and carries a readable message; any other
                        // IOException ends the exchange without one and is reported as
                        // REQ_RES_CANCEL.
                        this.ourFatalError = true;
                        this.ourError = context.getString(R.string.soc_client_error_no_such_file);
                        Log.e(TAG, "FileSend : FileNotFoundException: " + e.getMessage() + logID);
                        return null;
                    } catch (IOException e) {
                        Log.e(TAG, "FileSend : IOException: " + e.getMessage() + logID);
                        return null;
                    } finally {
                        try {
                            if (fi != null) fi.close();
                        } catch (IOException e) { }
                    }
                   break;

                // Each receiving notice adds 1 to the shared percentage until it reaches 75.
                case S_FILE_RECIVING_4:
                    if(LAST_PERCENT_PROCING < 75) {
                        LAST_PERCENT_PROCING++;
                        sendBroadcast("1", LAST_PERCENT_PROCING, context.getString(R.string.dialog_status_uploading));
                    }

                    // показать процесс
                    refreshUiId("FILE_RECIVING");

                    res = param;
                    break;
                case S_PROGRESS:
                    // The server's percentage p is mapped to p/2+50, so 40 becomes 70. If that is
                    // below the shared value (say 72 after the receiving phase), the bar shows 73
                    // instead and never moves back. Non-numeric text makes parseInt throw.
                    int procen = Integer.parseInt(param) /2 + 50;       // от 50 до 100
                    if(procen < LAST_PERCENT_PROCING) {
                        LAST_PERCENT_PROCING++;
                        procen = LAST_PERCENT_PROCING;
                    }
                    sendBroadcast("1", procen, context.getString(R.string.progres_status_recognition));
                    res = param;
                    break;
                // These messages carry no action and only keep the loop alive.
                case S_SEND:
                    res = param;
                    break;
                case S_RECOGN:
                    res = param;
                    break;
                // Sets the bar to 100, decrypts the payload and then falls through on purpose into
                // S_BYE.
                case S_BYE_ENCR:
                    // показать процесс
                    sendBroadcast("1", 100, context.getString(R.string.progres_status_done));

                    param = Utils.ds(param, key);
                    // дальше обрабатывается как S_BYE
                case S_BYE:
                    Log.d(TAG, "socketMsg BYE " + logID);
                    res = param;
                    resultOk = true;
                    connectSocket = false;
                    if(TextUtils.isEmpty(res)) Log.d(TAG, "socketMsg result body EMPTY");
                    dataOutputStream.writeUTF(S_BYE_CONFIRM + "Ok");

                    Log.d(TAG, "socketMsg send BYE_CONFIRM " + logID);

                    break;
                case S_WAIT_ON_RECOGN:
                    res = param;
                    break;
                // Every error path returns null, so any server error ends the exchange. A missing
                // sub-code ends it with no error text.
                case S_ERROR:
                    if(TextUtils.isEmpty(param) || param.trim().length() < 3){
                        return null;
                    }

                    suferr = param.trim().substring(0,3);
                    srereson ="";
                    // The reason is cut from the untrimmed param: "00312" gives sub-code "003" and
                    // reason "12", and ourError becomes "Over MAX in line - 12".
                    if(param.length() > 3)
                        srereson = param.substring(3);

                    switch (suferr){
                        // A blocked user clears today's positive-balance mark, and any negative
                        // billing counters are reset to 0.
                        case S_SUBERROR_USER_BLOCKED:
                            this.ourError = context.getString(R.string.error_user_blocked);
                            this.ourFatalError = true;

                            Utils.clearPositiveBalansToday();

                            // защита
                            if(Billing.getBillingPtr().getTotalCount() < 0)
                                Billing.setTotalCount(0);
                            if(Billing.getBillingPtr().getUsedCount() < 0 )
                                Billing.setUsedCount(0);

                            break;
                        case S_SUBERROR_EXPIRED_KEY:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.soc_server_error_invalid_key);
                            break;
                        case S_SUBERROR_INVALID_KEY:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.soc_server_error_invalid_key);
                            break;
                        // The code is put into response instead of ourError, so doInBackground
                        // keeps it and the caller receives "025".
                        case S_SUBERROR_SERVER_DONT_MASTER:
                            this.ourFatalError = true;
                            this.response = S_SUBERROR_SERVER_DONT_MASTER;
                            break;
                        case S_SUBERROR_KEY_DONT_EXISTS:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.soc_server_error_key_dont_find);
                            break;
                        case S_SUBERROR_DUBLICATE_PAY:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.error_dublikate_pay);
                            break;
                        case S_SUBERROR_GET_KEY:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.soc_server_error_accepted_key);
                            break;
                        // These errors set ourError without ourFatalError, so onPostExecute
                        // reports REQ_RES_CANCEL with the error text as response.
                        case S_SUBERROR_OVER_MAX_IN_LINE:
                            this.ourError = "Over MAX in line - " + srereson;
                            break;
                        case S_SUBERROR_UNKNOWN:
                            this.ourError = "Unknown  - " + srereson;
                            break;
                        case S_SUBERROR_UNKNOWN_REQUEST:
                            this.ourError = "Unknown Request " + srereson;
                            break;
                        case S_SUBERROR_SOCKET_SERVER_CRASH:
                            this.ourError = "Server crash!!! ";
                            break;
                        case S_SUBERROR_OVER_LONG_WAIT:
                            this.ourError = "Limit waiting - over!";
                            break;
                        case S_SUBERROR_MISSING_DATA:
                            this.ourError = "Missing data!";
                            break;
                        case S_SUBERROR_INVALID_IMAGE:
                            this.ourFatalError = true;
                            this.ourError = context.getString(R.string.soc_server_error_invalid_image);
                            break;
                        // Also switches a non-corporate user to billing type "1" if not already
                        // set.
                        case S_SUBERROR_ENOUGH_CREDIT:
                            this.ourError = context.getString(R.string.error_enough_credis);
                            this.ourFatalError = true;

                            Utils.clearPositiveBalansToday();

                            String info = CrmData.getBillingType();
                            if(!Crm.isCorporateUser(context) && !"1".equalsIgnoreCase(info)) {
                                // возможно - повышать счетчики на клиенте !!!
                                CrmData.setBillingType("1");
                            }
                            break;
                        // ourError gets the bare code "013", which doInBackground then uses as the
                        // final response, replacing the "" set below. The billing type is forced
                        // to "0".
                        case S_SUBERROR_UNKN_BALANS:
                            this.ourError = suferr;

                            Utils.clearPositiveBalansToday();

                            String info2 = CrmData.getBillingType();
                            if(!"0".equalsIgnoreCase(info2)) {
                                // возможно - повышать счетчики на клиенте !!!
                                CrmData.setBillingType("0");
                            }

                            this.response = "";
                            this.ourFatalError = true;
                            break;

                        // Coupon errors put their message into response and leave ourError empty,
                        // so that message reaches the caller unchanged.
                        case S_SUBERROR_USE_CUPON:
                            this.response = context.getString(R.string.server_error_activate_coupon);
                            this.ourFatalError = true;
                            break;
                        case S_SUBERROR_CUPON_INVALID:
                            this.response = context.getString(R.string.server_error_invalid_coupon);
                            this.ourFatalError = true;
                            break;
                        case S_SUBERROR_YOU_USED_THIS_CUPON:
                            this.response = context.getString(R.string.server_error_you_alredy_used_this_cupon);
                            this.ourFatalError = true;
                            break;
                        // Unknown sub-codes are non-fatal and keep only the reason text.
                        default:
                            this.ourError = "Unkn code " + srereson; break;
                    }
                    Log.d(TAG, "socketMsg Error " + this.ourError);
                    return null;

                // An unknown message type gets a bare S_ERROR reply and ends the exchange; the
                // decrypted payload is discarded.
                default:
                    Log.d(TAG, "socketMsg UNKNOWN " + param + logID);
                    Utils.ds(param, key);
                    // отвечаем unknown command
                    err = S_ERROR;
                    dataOutputStream.writeUTF(err);

                    return null;

                // The server's challenge to the client's authorize request. The reply is
                // S_BCR_ANSWER with "number*3 serverId", so "7 abc" is answered with "21 abc"; the
                // order differs from the S_HI reply.
                case S_BCR_AUTORIZE:                                        // анализ BCR код
                    String[] ms = Utils.ds(param, key).split(" ");
                    rnd = Long.parseLong(ms[0]);
                    String serverId = ms[1];
                    Log.d(TAG, "socketMsg server id: " + serverId);
                    reson = String.format("%d %s", rnd * 3, serverId);

                    err = S_BCR_ANSWER + Utils.es(reson, key);
                    dataOutputStream.writeUTF(err);
                    res = "1";
                    break;
                // Authorization passed. A test connection ends here with "Ok"; otherwise the
                // request goes out as this.code plus the encrypted "param" entry of the parameter
                // map.
                case S_BCR_ANSWER:                        // ответ на запрос BCR
                    if(this.code.equalsIgnoreCase(S_TEST_CONNECT)) {
                        resultOk = true;
                        connectSocket = false;
                        return "Ok";
                    }
                    String strEnc = Utils.es(hashMapParams.get("param"),
                            "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");

                    dataOutputStream.writeUTF(
                            this.code + strEnc);
                    res = "1";
                    break;
                case S_ANSWER_WRONG:
                    Log.d(TAG, "socketMsg ANSWER WRONG!!! ... ");
                    this.ourError = "ANSWER WRONG!!!";
                    ourFatalError = true;
                    return null;
                // Shared handling for replies to requests. The inner switch applies side effects
                // for the specific type, then every type marks success, stops the loop and returns
                // the decrypted payload.
                case S_PUT_PURCHASE:
                case S_SEEK_CORP_KEY:                   // just if get the corporate key
                case S_GET_CORP_KEY:                    // ввести корпоративный ключ
                case S_USE_CUPON:
                case S_ADD_NEW_USER:
                case S_GET_USER_DATA:
                    String typeName = "";
                    switch (type){

                        // The payload is name=value lines. The counters and billing type are
                        // applied only when key is below 10, and a missing key line leaves -1, so
                        // it also applies. A line without "=" makes s[1] throw, which ends the
                        // exchange through doInBackground's catch.
                        case S_GET_USER_DATA: {
                            typeName = "GET_USER_DATA";
                            Utils.ds(param, key);
                            String[] recodes = Utils.ds(param, key).split(CR);
                            int count = recodes.length;
                            if(count > 0){
                                String billingType_ = "";
                                int keyCode = -1;
                                int used = 0;
                                int total = 0;
                                for(int i_ = 0; i_ < recodes.length; i_++) {
                                    String[] s = recodes[i_].split("=");
                                    String parName = s[0];
                                    switch (parName) {
                                        case "used":
                                            used = Utils.strToInt(s[1], 0);
                                            break;
                                        case "total":
                                            total = Utils.strToInt(s[1], 0);
                                            break;
                                        case "key":
                                            keyCode = Utils.strToInt(s[1], 0);
                                            break;
                                        case "billing":
                                            billingType_ = s[1];
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if(keyCode < 10) {
                                    if(!billingType_.equalsIgnoreCase(CrmData.getBillingType()))
                                        CrmData.setBillingType(billingType_);
                                    Billing.setUsedCount(used);
                                    Billing.setTotalCount(total);
                                    // A total below 16, or billing "0", clears today's
                                    // positive-balance mark; total 20 with billing "1" sets it.
                                    if(total < 16 || billingType_.equalsIgnoreCase("0"))
                                        Utils.clearPositiveBalansToday();
                                    else
                                        Utils.setPositiveBalansToday();
                                }
                            }
                            break;
                        }
                        // For a non-corporate user on billing type "1", the billing data is
                        // cleared after a purchase is recorded.
                        case S_PUT_PURCHASE: {
                            type = "";
                            typeName = "PUT_PURCHASE";
                            if(!Crm.isCorporateUser(context)) {
                                if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                                    String fileName = context.getSharedPreferences(
                                            "Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
                                    Billing.getBillingPtr().clearDataOnBuy(false);
                                }
                            }
                            break;
                        }
                        case S_USE_CUPON: {
                            typeName = "USE_CUPON";
                            break;
                        }
                        // Billing "1" updates the counters, and stores the billing type and the
                        // account token fields only when an email came back. Any other non-empty
                        // billing type is stored directly, and an empty one changes nothing.
                        case S_ADD_NEW_USER: {
                            typeName = "ADD_NEW_USER";
                            String billingType_ = "";
                            Utils.ds(param, key);
                            String[] recodes = Utils.ds(param, key).split(CR);
                            int count = recodes.length;
                            int total = 0;
                            int used =  0;
                            String email = "";
                            if(count > 0){
                                for(int i_ = 0; i_ < recodes.length; i_++) {
                                    String[] s = recodes[i_].split("=");
                                    String parName = s[0];
                                    switch (parName) {
                                        case "billing":
                                            billingType_ = s[1];
                                            break;
                                        case "used":
                                            used = Utils.strToInt(s[1], 0);
                                            break;
                                        case "total":
                                            total = Utils.strToInt(s[1], 0);
                                            break;
                                        case "email":
                                            email = s[1];
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if(!TextUtils.isEmpty(billingType_)) {
                                if("1".equalsIgnoreCase(billingType_)) {
                                    Billing.setUsedCount(used);
                                    Billing.setTotalCount(total);
                                    if(!TextUtils.isEmpty(email)) {
                                        CrmData.setBillingType(billingType_);
                                        GoogleHelper.getInstance().token = "";
                                        GoogleHelper.getInstance().tokenMail = email;
                                        GoogleHelper.getInstance().tokenDataToShPref();
                                    }
                                }
                                else{
                                    CrmData.setBillingType(billingType_);
                                }
                            }
                        break;
                    }
                    // The key is saved only if one was returned. The purchase flag preference is
                    // keyed by the lowercased account email.
                    case S_SEEK_CORP_KEY: {
                        typeName = "SEEK_CORP_KEY";
                        String[] recodes = Utils.ds(param, key).split(CR);
                        int count = recodes.length;
                        if(count > 0){
                            String keyValue = "";
                            for(int i_ = 0; i_ < recodes.length; i_++) {
                                String[] s = recodes[i_].split("=");
                                String parName = s[0];
                                switch (parName) {
                                    case "key":
                                        keyValue = s[1];
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if(!TextUtils.isEmpty(keyValue)) {
                                Crm.saveCorporateKey(context, keyValue);
                                Crm.savePrefsByKey(context, "recognizeCorpBuyDone"
                                        + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);

                                try {
                                    Utils.showToastOnUiThread(context, context.getString(R.string.corp_key_accepted));
                                } catch (Exception e) {
                                    Log.e(TAG, "toast  SEEK_CORP_KEY E " + e.getMessage());
                                }
                            }
                        }
                        break;
                    }
                    // Unlike SEEK_CORP_KEY, this saves whatever key value was found, which is an
                    // empty string when the reply has no key line.
                    case S_GET_CORP_KEY: {
                        typeName = "GET_CORP_KEY";
                        String[] recodes = Utils.ds(param, key).split(CR);
                        int count = recodes.length;
                        if(count > 0){
                            String keyValue = "";
                            for(int i_ = 0; i_ < recodes.length; i_++)                            {
                                String[] s = recodes[i_].split("=");
                                String parName = s[0];
                                switch (parName) {
                                    case "key":
                                        keyValue = s[1];
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Crm.saveCorporateKey(context, keyValue);
                            Crm.savePrefsByKey(context, "recognizeCorpBuyDone"
                                    + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);

                            try {
                                Utils.showToastOnUiThread(context, context.getString(R.string.corp_key_accepted));
                            } catch (Exception e) {
                                Log.e(TAG, "toast  GET_CORP_KEY E " + e.getMessage());
                            }
                        }
                        break;
                    }

                }

                    Log.d(TAG, typeName + " received " );
                    resultOk = true;
                    connectSocket = false;
                    res = Utils.ds(param, key);
                break;

            }
        } catch (IOException e) {
            err = "socketMsg E " + e.getMessage() + logID;
            Log.e(TAG, err);
            return null;
        }
        // Every non-final case returns a non-null string, which keeps doInBackground reading.
        return res;
    }

    /**
     * Turns a message type into a readable name for logging, and returns unknown types unchanged.
     * Because of the shared values, sub-error text such as "012" would also print as HI.
     */
    public static String getDescribeTypeRes(String type ){
        String descr = type;

        switch(type){
            case S_ERROR:
                descr = "ERROR";            break;
            case S_CLIENT_ERROR:
                descr = "CLIENT_ERROR";     break;
            case S_HI:
                descr = "HI";               break;
            case S_LANGUAGE:
                descr = "LANGUAGE";         break;
            case S_FILE:
                descr = "FILE";             break;
            case S_FILE_RECIVING_4:
                descr = "FILE_RECIVING..."; break;
            case S_PROGRESS:
                descr = "PROGRESS";         break;
            case S_SEND:
                descr = "SEND";             break;
            case S_RECOGN:
                descr = "RECOGN";           break;
            case S_WAIT_ON_RECOGN:
                descr = "WAIT_ON_RECOGN";   break;
            case S_BYE:
            case S_BYE_ENCR:
                descr = "BYE";              break;
            default:                        break;
        }
        return descr;
    }

    //==============================================================================================
    //     ШИРОКОВЕЩАНИЕ
    //==============================================================================================

    private void sendBroadcast (String inform, int percent, String message) {
        // Progress goes out as a plain broadcast carrying the percent and message extras, so any
        // receiver registered for this action is updated, not just the screen that started the
        // task.
        Intent intent = new Intent("com.fenvidex." +
                "businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS");
        intent.putExtra( "com.fenvidex." +
                "businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", percent);
        intent.putExtra( "com.fenvidex." +
                "businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE", message);
        this.context.sendBroadcast(intent);
    }
}
