/*
 * Looks up extra contact details by starting one background request per input value against the
 * configured provider and merging every answer into one JSON result. run parses the caller's JSON
 * and starts a ProcesingFullContactTask for each email, phone, twitter or company value, or a
 * TrCallerTask for each phone value, counting them in cntThread. When a task finishes, it passes a
 * per-item JSON with a filled flag to processingItemResult. That method merges the fields into
 * joResult with case-insensitive de-duplication and then calls processingItemFinish. When the
 * count drops below one, the IDataEnrichmentResult callback gets onResult, onError or onDontFind,
 * together with the id given to run.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.RestClient;
import com.fenvidex.businesscardreader.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-run state that all tasks of one run share: joResult, cntThread, isFound, lastErr, id
 * and the callback. run resets only joResult and cntThread.
 */
public class DataProvider {

    private static final String TAG = "DataProvider";

    /**
     * Boolean flag carried by every per-item result. processingItemResult skips any item whose
     * flag is false or missing.
     */
    public static final String  JSON_FILLED = "filled";
    /**
     * Keys of single-string fields in a per-item result. In joResult each of them becomes an
     * array, so values from several tasks accumulate.
     */
    public static final String  J_FIRSTNAME = "firstname";
    public static final String  J_LASTNAME  = "lastname";
    public static final String  J_TITLE     = "title";
    public static final String  J_SKYPE     = "skype";
    public static final String  J_COMPANY   = "company";
    public static final String  J_STREET    = "street";
    public static final String  J_CITY      = "city";
    public static final String  J_STATE     = "state";
    public static final String  J_COUNTRY   = "country";
    public static final String  J_POSTALCODE= "postalCode";
    /**
     * Keys whose values are arrays, both in per-item results and in joResult.
     */
    public static final String  JA_EMAILS   = "emails";
    public static final String  JA_PHONES   = "phones";
    public static final String  JA_WEB      = "webs";
    public static final String  J_FB        = "facebook";
    public static final String  J_TWITTER   = "twitter";
    public static final String  J_LINKED    = "linkedin";
    public static final String  JA_ABOUT_COMPANY    = "about_company";
    /**
     * Field names for objects inside array values. addNewJSONObjectToJSONArray de-duplicates such
     * objects by VALUE only.
     */
    public static final String  LABEL       = "label";
    public static final String  VALUE       = "value";

    /**
     * Provider names accepted by isValidProvider and switched on in run. PROVIDER_FULLCONTACT and
     * PROVIDER_DAAATA share one request path and differ only in the URL that getFullContactUrl
     * builds.
     */
    public static final String  PROVIDER_TRUECALLER = "truecaller";
    public static final String  PROVIDER_FULLCONTACT= "fullcontact";
    public static final String  PROVIDER_DAAATA     = "daaata";

    /**
     * Connect timeout of 20 s, applied both to the HttpURLConnection in httpFullContact and to the
     * RestClient request.
     */
    private final int connectTimeoutMilisec = 20000;
    /**
     * Merged answer of all tasks in the current run. It is serialized into onResult when the last
     * task finishes.
     */
    private JSONObject joResult;
    /**
     * For the two URL providers, params is appended to each URL as apiKey. For PROVIDER_TRUECALLER
     * it is a JSON object with auth and an optional url.
     */
    private String     provider = null;
    private String     params   = null;
    /**
     * Cleared while one item result is being merged. A result that arrives during that time is
     * retried through DelayThead.
     */
    private boolean    canExe   = true;
    /**
     * Set once any item contributes a non-empty field. It decides whether the final callback is
     * onResult.
     */
    private boolean    isFound  = false;
    private IDataEnrichmentResult iDataEnrichmentResult = null;
    private Context     context = null;
    /**
     * Number of started tasks not yet finished. processingItemFinish decrements it and reports
     * when it drops below 1.
     */
    private int         cntThread = 0;
    /**
     * Caller's request id, passed back in every callback.
     */
    private int id = -1;
    /**
     * Latest error text. If no task found data, processingItemFinish reports it through
     * trySendError instead of calling onDontFind.
     */
    public  String lastErr = "";

    /**
     * Input keys that run reads for the URL providers. Each string in each of these arrays becomes
     * one request, and the key also selects the URL form in getFullContactUrl.
     */
    private String []   fullcontactType = new String [] {
            "email", "phone", "twitter", "company"
        };


    /**
     * Only stores its arguments. The provider and params check is done by isValidProvider, not
     * here.
     */
    DataProvider(Context context, String provider, String params) {
        this.provider = provider;
        this.params   = params;
        this.context  = context;
    }

    /**
     * True only for one of the three provider names with non-empty params; context is not used.
     * Example: ("fullcontact", "") gives false, and ("other", "k") gives false.
     */
    public static boolean isValidProvider(Context context, String provider, String params) {
        switch (provider) {
            case PROVIDER_DAAATA   :
            case PROVIDER_TRUECALLER :
            case PROVIDER_FULLCONTACT:
                if( TextUtils.isEmpty (params))
                    return false;
                break;
            default:
                return false;
        }
        return true;
    }

     public void run(int idd, String data, IDataEnrichmentResult iDataEnrichmentResult) {
         id = idd;
         this.iDataEnrichmentResult = iDataEnrichmentResult;

         // Empty input is reported at once through onError. No task starts, so cntThread is never
         // touched.
         if( TextUtils.isEmpty (data)) {
             lastErr = context.getString(R.string.de_empty_data_for_find);
             trySendError (lastErr);
             return;
         }

         try {
             // Fresh per run, so a new run does not merge into the previous run's answer.
             joResult = new JSONObject();
             cntThread = 0;

             switch (provider){
                 case PROVIDER_DAAATA: case PROVIDER_FULLCONTACT:
                     try {
                         // Invalid JSON throws here and ends in the catch below, which reports it
                         // through trySendError.
                         JSONObject  givneData = new JSONObject(data);
                         int runCount = 0;
                         for( int i = 0 ; i < fullcontactType.length; i++) {

                              JSONArray ja = givneData.optJSONArray (fullcontactType [i]);
                              if( ja == null) continue;

                              for( int j = 0; j < ja.length(); j++) {
                                   String s1 = ja.optString(j);
                                   if( TextUtils.isEmpty (s1)) continue;

                                   String url = getFullContactUrl (fullcontactType [i], s1);
                                   if( TextUtils.isEmpty (url) ) continue;

                                   // The task index is cntThread before the increment, so tasks
                                   // are numbered 0, 1, 2 in start order. processingItemResult
                                   // uses the index only in its logs.
                                   ProcesingFullContactTask pfct = new ProcesingFullContactTask(cntThread, url);
                                   pfct.execute();
                                   runCount++;
                                   cntThread++;
                                   Log.d(TAG, String.format("run %s  %d; %s", provider, idd, fullcontactType [i]), 5);
                              }
                         }
                         // Reached only when no value produced a request. Then the single error
                         // callback is the whole outcome, since no task will ever call
                         // processingItemFinish.
                         if( runCount == 0) throw  new RuntimeException ("invalid params!");
                     } catch (Exception e) {
                         Log.e (TAG, "run Ex: " + e.getMessage ());
                         lastErr = e.getMessage();
                         trySendError (lastErr);
                     }
                     break;
                 case PROVIDER_TRUECALLER:
                     try {
                         JSONObject givneData = new JSONObject (data);
                         // Only the "phone" array is read for this provider; other keys in data
                         // are ignored.
                         JSONArray ja = givneData.optJSONArray ("phone");
                         int runCount = 0;
                         if( ja != null) {
                             for (int i = 0; i < ja.length (); i++) {
                                  String nmber = ja.optString (i);
                                  if( TextUtils.isEmpty (nmber)) continue;

                                  // Each task parses params on its own. A task without auth
                                  // returns null and is counted as an item with no data, not as an
                                  // error.
                                  TrCallerTask tct = new TrCallerTask(context, nmber, cntThread);
                                  tct.execute();
                                  Log.d(TAG, String.format("run trcl  %d; %s", idd, data), 5);
                                  runCount++;
                                  cntThread++;
                             }
                         }
                         if(runCount == 0)
                            throw  new RuntimeException ("invalid params!");
                     } catch (Exception e) {
                         Log.e (TAG, "run TRCAL Ex: " + e.getMessage ());
                         lastErr = e.getMessage ();
                         trySendError (lastErr);
                     }
                     break;
             }

         } catch (Exception e) {
             lastErr = e.getMessage();
             Log.e( TAG, "run E: " + lastErr);
             trySendError (lastErr);
         }
    }

    /**
     * Wraps the message as {provider: error}, for example {"truecaller":"invalid params!"}, and
     * sends it with the run's id. It does nothing until run has stored a callback. An exception
     * from the callback is only logged and kept in lastErr.
     */
    private void trySendError (String error) {

        if( iDataEnrichmentResult == null)
            return;
        try {
             JSONObject jo = new JSONObject();
             jo.put (provider, error);
             iDataEnrichmentResult.onError (id, jo.toString ());
        } catch (Exception e) {
            lastErr = e.getMessage();
            Log.e( TAG, "trySendError E: " + lastErr);
        }
    }

    /**
     * Merges one task's JSON into joResult. It is called from onPostExecute of both task types and
     * from DelayThead. Every path except the deferred one ends in processingItemFinish; on the
     * deferred path the retry does that.
     */
    private void processingItemResult(int id, String data) {

        Log.d(TAG, "processingItemResult " + id + "  " + canExe);
        // Only the test of canExe sits inside the lock; the flag is cleared after the block.
        synchronized (this){
            if( ! canExe) {
                Log.e(TAG, "processingItemResult DENY " + id );
                // DelayThead.run is called directly rather than started, so the current thread
                // sleeps 100 ms and then re-enters this method with the same id and data.
                DelayThead dt = new DelayThead(context, id, data);
                dt.run();
                return;
            }
        }
        canExe = false;

        // A null or empty item still counts as a finished task and lowers cntThread.
        if( TextUtils.isEmpty (data)) {
            processingItemFinish ();
            return;
        }

        try {

            JSONObject jo = new JSONObject (data);
            // Items whose filled flag is false or missing add nothing, for example a TrCallerTask
            // that found no name.
            if( ! jo.optBoolean(JSON_FILLED)) {
                processingItemFinish ();
                return;
            }

            // Scalar fields, each kept as a de-duplicated array in joResult. Example: items with
            // firstname "Ann" and then "ann" leave ["Ann"], while "Ann" then "Anna" leaves
            // ["Ann","Anna"].
            String culField [] = new String [] {
                    J_FIRSTNAME, J_LASTNAME, J_CITY, J_STATE, J_COUNTRY, J_TITLE, J_COMPANY,
                    J_POSTALCODE, J_STREET, J_FB, J_TWITTER, J_LINKED, J_SKYPE
            };
            for( int i = 0; i < culField.length; i++) {

                 String jstr = jo.optString  (culField [i]);
                 if (TextUtils.isEmpty (jstr)) continue;

                 isFound = true;
                 // The first value creates the array. Later values go through
                 // addNewStrValToJSONArray, which appends in place, so the put below stores the
                 // same array again.
                 JSONArray jcol = joResult.optJSONArray (culField [i]);
                 if( jcol == null) jcol = new JSONArray().put (jstr);
                 else addNewStrValToJSONArray( jcol, jstr);
                 joResult.put (culField [i], jcol);
            }

            // Array fields are merged element by element. The first array seen for a key is stored
            // as received, and later arrays are appended into it.
            String carrayField [] = new String [] {
                    JA_EMAILS, JA_PHONES, JA_WEB, JA_ABOUT_COMPANY
            };
            for( int i = 0; i < carrayField.length; i++) {

                 JSONArray jcol  = jo.optJSONArray (carrayField [i]);
                 if( jcol == null) continue;

                 // isFound is set even when the incoming array is empty.
                 isFound = true;
                 JSONArray va = joResult.optJSONArray (carrayField [i]);
                 if( va != null){
                     addNewJSONArrayToJSONArray (va, jcol);
                     jcol = va;
                 }
                 joResult.put (carrayField [i], jcol);
            }

        } catch (Exception e) {
            // A parse error skips the rest of this item, but the item is still counted as finished
            // below.
            Log.e( TAG, "processingItemResult E: " + e.getMessage ());
        }
        processingItemFinish();
    }
    public static void addNewJSONObjectToJSONArray (JSONArray jresult, JSONObject jnewObj) {

        String newVal = jnewObj.optString (DataProvider.VALUE);
        if( TextUtils.isEmpty (newVal)) return;
        try {
             for( int i = 0; i < jresult.length(); i++) {
                  String val = jresult.getJSONObject (i).optString(DataProvider.VALUE);
                  if( ! TextUtils.isEmpty (val)) {
                      if( val.equalsIgnoreCase (newVal))
                          return;
                  }
             }
             jresult.put(jresult.length (), jnewObj);

        } catch (Exception e) {
            Log.e( TAG, "addNewJSONObjectToJSONArray E: " + e.getMessage());
        }
    }
    /**
     * The element kind is taken from the first element. If that is not a JSON object, every
     * element is merged as a string; otherwise non-object elements are skipped. An empty jnewData
     * adds nothing.
     */
    public static void addNewJSONArrayToJSONArray(JSONArray jresult, JSONArray jnewData) {

        boolean isStrVal = jnewData.optJSONObject (0) == null? true: false;
        for(int j=0; j< jnewData.length(); j++) {
            if( isStrVal)
                addNewStrValToJSONArray(jresult, jnewData.optString (j));
            else {
                JSONObject jo = jnewData.optJSONObject (j);
                if( jo != null) addNewJSONObjectToJSONArray (jresult, jo);
            }
        }
    }
    /**
     * Appends newVal unless an equal string, ignoring case, is already present. Empty existing
     * entries never count as a match.
     */
    public static void addNewStrValToJSONArray (JSONArray jresult, String newVal) {

        for( int i = 0; i < jresult.length (); i++) {
             String val = jresult.optString (i);
             if( ! TextUtils.isEmpty (val)) {
                 if( val.equalsIgnoreCase (newVal)) return;
             }
        }
        try {
             jresult.put (jresult.length (), newVal);
        } catch (Exception e) {
            Log.e( TAG, "addNewStrValToJSONArray E: " + e.getMessage());
        }
    }

    /**
     * Called once per finished item. When the outstanding count falls below 1 and a callback
     * exists, one of three callbacks fires: onResult with joResult if anything was found, else
     * onError with lastErr if set, else onDontFind.
     */
    private void processingItemFinish () {

        --cntThread;
        if( cntThread < 1 && iDataEnrichmentResult != null ) {

            if( isFound) iDataEnrichmentResult.onResult (id, joResult.toString ());
            else if( ! TextUtils.isEmpty (lastErr)) trySendError (lastErr);
            else iDataEnrichmentResult.onDontFind (id);
        }
        // Released on every finish, including the last one, so a waiting DelayThead retry can
        // proceed.
        canExe = true;
    }

    private String getFullContactUrl (String type, String arg) {

        String domain = "fullcontact.com";
        String pr = "s";
        // PROVIDER_DAAATA switches to its own host and drops the "s" from the scheme.
        if(provider.equalsIgnoreCase(PROVIDER_DAAATA)){
            pr = "";
            domain = "daaata.io";
        }
        // After this first format, urlFormat still holds three %s placeholders: parameter name,
        // encoded value and key.
        String urlFormat = String.format("http%s://api.%s/v2/person.json", pr, domain) + "?%s=%s&apiKey=%s";
        switch (type){
            case "email": case "phone": case "twitter":
                return String.format(urlFormat, type, Uri.encode(arg), params);
            case "company":
                // The company type uses the lookup.json endpoint with a domain parameter.
                // fcProcesingData looks for this text to choose the company parser.
                return String.format("http%s://api.%s/v2/"+ type +"/lookup.json?domain=%s&apiKey=%s", pr, domain, Uri.encode(arg), params);
            default:
                // Not reached for the values in fullcontactType. A null return makes run skip the
                // value.
                Log.e (TAG, "getFullContactUrl - unkn type : "+ type);
                return null;
        }
    }

    /**
     * Returns the toValueOf field of the first object whose findBy field equals expected, ignoring
     * case. It returns "" for a null array, for no match, or when the first match has an empty
     * value; later matches are not checked. Example: [{"client":"Skype","handle":"ann"}] with
     * ("client","skype","handle") returns "ann".
     */
    public String getStrValueFromJSONArray(JSONArray jarr, String findBy, String expected, String toValueOf) {

        if(jarr == null) return "";
        try {
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jo = jarr.optJSONObject(i);
                if (jo == null) continue;
                String objVal = jo.optString(findBy);
                if(TextUtils.isEmpty(objVal)) continue;
                if(objVal.equalsIgnoreCase(expected)) {
                    String res = jo.optString(toValueOf);
                    if(TextUtils.isEmpty(res)) return "";
                    return res;
                }
            }
        }catch (Exception e) {
            Log.e (TAG, "getStrValueFromJSONArray " + e.toString ());
            return "";
        }
        return "";
    }

    /**
     * Retry helper for processingItemResult. In this code it is never started as a thread; only
     * its run method is called.
     */
    public class DelayThead extends Thread implements Runnable {

        private int     id;
        private String  data;
        private Context context;

        DelayThead(Context context, int id, String data) {
            Log.d(TAG, String.format( "DelayThead idd = %d;", id ));
            this.id = id;
            this.data = data;
            this.context = context;
        }

        @Override
        public void run() {

            try {
                Log.d(TAG, String.format( "DelayThead start idd = %d;", id ));
                // A short pause before the retry. An exception here only skips the wait, and the
                // retry still happens.
                sleep(100); // 0.1 sec
            }catch (Exception e){
                Log.e(TAG, String.format( "DelayThead idd = %d; E0 - %s", id, e.getMessage () ));
            }
            processingItemResult(id, data);
        }
    }

    /**
     * Fetches and parses one lookup URL. doInBackground does the network and JSON work and fills
     * res (a per-item JSON string) and msg (an error text). onPostExecute then passes res to
     * processingItemResult.
     */
    class ProcesingFullContactTask extends AsyncTask<Void, Void, Void> {

        /**
         * The task's index from run, not the run's id.
         */
        private int idd;
        String url;
        String res;
        String msg;

        public ProcesingFullContactTask(int idd, String url) {
            this.idd = idd;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String s = getFullContactRequest(url);
            if ( !TextUtils.isEmpty(s))res = fcProcesingData(s);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task's message becomes lastErr only when no result was produced and the message
            // is not the not-found text. An ordinary miss therefore ends in onDontFind rather than
            // onError.
            if (TextUtils.isEmpty(res) && !TextUtils.isEmpty(msg) && !msg.equals(context.getString(R.string.fullContactDataNotFound))) lastErr = msg;
            processingItemResult(idd, res);
        }

        /**
         * Returns the body, or "" after making sure msg is set. A msg already set by
         * httpFullContact is kept; otherwise a generic unknown-error text is used.
         */
        private String getFullContactRequest(String url) {

            Log.d(TAG, "getFullContactRequest " + idd, 1);

            String s = null;
            try {
                s = httpFullContact(url, context);
                if (TextUtils.isEmpty(s)) {
                    if( TextUtils.isEmpty (msg))
                        msg = context.getResources ().getString(R.string.de_unkn_error);
                    return "";
                }
                return s;
            }catch (Exception e){
                // Exceptions thrown by httpFullContact (opening the connection, for example) land
                // here, with their text appended to the connect-error text.
                msg = String.format(context.getResources ().getString(R.string.connect_error_msg) + "\n" + e.getMessage());
                Log.e(TAG, "getFullContactRequest; E1: " + e.getMessage (), 1);
                return "";
            }
        }

        /**
         * Performs the GET and returns the body only for HTTP 200. Any other outcome returns ""
         * and puts the reason in msg, which is cleared at the start.
         */
        private String httpFullContact(String strUrl, Context currentCont) throws Exception {

            URL url = null;
            String result = "";
            HttpURLConnection conn = null;
            int responceCode = 0;
            msg = "";
            try {
                url = new URL(strUrl);
            }catch (Exception e){
                msg = "Url error: " + e.getMessage ();
                Log.e(TAG, "httpFullContact; E: " + e.getMessage (), 1);
                return result;
            }
            // Caches and user interaction are switched off, and the connect timeout is applied.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(connectTimeoutMilisec);
            try {
                responceCode = conn.getResponseCode();
                // One redirect hop is followed for 301, 302 and 303, with the Set-Cookie value
                // sent back as Cookie. A second redirect is handled like any other non-200 code.
                if(responceCode != HttpURLConnection.HTTP_OK) {
                    if (responceCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responceCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responceCode == HttpURLConnection.HTTP_SEE_OTHER) {

                        String newUrl = conn.getHeaderField("Location");
                        String cookies = conn.getHeaderField("Set-Cookie");
                        conn.disconnect();

                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setRequestProperty("Cookie", cookies);

                        responceCode = conn.getResponseCode ();
                    }
                }
                BufferedReader in;
                // For codes other than 200 the body comes from the error stream. If opening that
                // fails, the input stream is tried instead.
                if(responceCode != HttpURLConnection.HTTP_OK) {
                    try {
                        in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }catch (Exception e) {
                        Log.e(TAG, "httpFullContact; try open ErrorStream - failed! ", 1);
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    }
                } else
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Lines are joined without separators, which is enough for the JSON bodies parsed
                // later.
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                conn.disconnect();

                if(responceCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "httpFullContact request Ok! " + idd, 1);
                    result = response.toString();
                }else {
                    Log.d(TAG, String.format("httpFullContact request %s", response.toString()), 3);
                    // 202 and 404 both mean no data for this value. msg gets the not-found text,
                    // which onPostExecute does not treat as an error.
                    if(responceCode == HttpURLConnection.HTTP_ACCEPTED || responceCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        msg = currentCont.getResources ().getString(R.string.fullContactDataNotFound);
                        return result;
                    }
                    // For other codes msg becomes, for example, "Response Code - 403\nmessage:
                    // <body message>", or "Error: 403" when the body is not JSON.
                    try {
                        String m = (new JSONObject(response.toString()).optString("message"));
                        msg = String.format("Response Code - %d%s", responceCode, TextUtils.isEmpty(m) ? "": "\nmessage: " + m);
                        Log.e(TAG, "httpFullContact; " + msg, 1);
                    }catch (Exception e) {
                        Log.e(TAG, "httpFullContact; JSON error: " + e.getMessage (), 1);
                        msg = "Error: " + responceCode;
                    }
                }

            } catch(Exception e) {
                // Read and network failures end here; the connection is closed and "" is returned
                // instead of throwing.
                conn.disconnect();
                Log.e(TAG, "httpFullContact; E2: " + e.getMessage (), 1);
                msg = "Connect error : " + e.getMessage ();
                return result;
            }
            return result;
        }


        /**
         * Converts one response body into the per-item JSON read by processingItemResult. Returns
         * null when the body is not JSON, and processingItemResult then treats the item as empty.
         */
        private String fcProcesingData(String data){

            Log.d(TAG, "fcProcesingData " + idd + ";  url - " + url.substring (0,40), 5);
            try {
                JSONObject    giveData = new JSONObject(data);
                // Starts as filled false. Each helper sets filled true when it adds a field, so a
                // body with no usable section becomes an empty item.
                JSONObject jo = new JSONObject().put (DataProvider.JSON_FILLED, false);
                // The URL text separates a company lookup from a person lookup.
                if(url.contains("lookup.json?domain")) {
                    fcExeContactInfoComp(giveData, jo);
                    fcExeSocialProfile(giveData, jo, true);
                }else {
                    fcExeContactInfo(giveData, jo);
                    fcExeOrganisation(giveData, jo);
                    fcExeDemographics(giveData, jo);
                    fcExeSocialProfile(giveData, jo, false);
                }
                Log.d(TAG, "fcProcesingData  finish", 5);
                return jo.toString();
            }catch (Exception e){
                Log.e(TAG, "procesingDataFC; E1: " + e.getMessage (), 1);
                return null;
            }
        }

        /**
         * Builds readable lines in about_company, such as "Web : y.z", "Name : Y" and "Approx
         * Employees : 50". The array and filled true are written only when at least one line was
         * added. Each early return for a missing section first commits what was gathered so far.
         */
        private void fcExeContactInfoComp(JSONObject giveData, JSONObject result) {

            Log.d(TAG, "fcExeContactInfoComp " + idd, 5);

            JSONArray resultData = result.optJSONArray (DataProvider.JA_ABOUT_COMPANY);
            if( resultData == null) resultData = new JSONArray();

            try {
                boolean isAdd = false;
                String ws = giveData.optString("website");
                if( ! TextUtils.isEmpty (ws)) {
                    ws = Utils.corectWithClearHttp (ws);
                    if( ! TextUtils.isEmpty (ws)) {
                        resultData.put (resultData.length(), "Web : " + ws);
                        isAdd = true;
                    }
                }
                // Without an organization object, only the website line can have been added.
                JSONObject orgdata = giveData.optJSONObject("organization");
                if( orgdata == null) {
                    if( isAdd) {
                        result.put (DataProvider.JA_ABOUT_COMPANY, resultData);
                        result.put (DataProvider.JSON_FILLED, true);
                    }
                    return;
                }

                ws = orgdata.optString ("name");
                if( ! TextUtils.isEmpty (ws)) {
                    resultData.put (resultData.length (), "Name : " + ws);
                    isAdd = true;
                }

                ws = orgdata.optString ("overview");
                if( ! TextUtils.isEmpty (ws)) {
                    resultData.put (resultData.length (), "Overview : " + ws);
                    isAdd = true;
                }

                // A missing or non-positive employee count is skipped, thanks to the -1 default.
                int numberd = orgdata.optInt ("approxEmployees", -1);
                if( numberd > 0) {
                    resultData.put (resultData.length (), "Approx Employees : " + numberd);
                    isAdd = true;
                }

                JSONObject contInfo = orgdata.optJSONObject("contactInfo");
                if( contInfo == null) {
                    if( isAdd) {
                        result.put (DataProvider.JA_ABOUT_COMPANY, resultData);
                        result.put (DataProvider.JSON_FILLED, true);
                    }
                    return;
                }

                JSONArray jcontInfoArr = contInfo.optJSONArray("emailAddresses");
                JSONObject jo;
                if (jcontInfoArr != null) {
                    for (int i = 0; i < jcontInfoArr.length(); i++) {
                        try {
                            // A non-object element throws ClassCastException. The catch is per
                            // element, so the rest of the list is still read.
                            jo = (JSONObject) jcontInfoArr.get(i);
                            if (jo == null) continue;
                            String val = jo.optString("value");
                            String lbl = jo.optString("label");
                            if( TextUtils.isEmpty (val)) continue;
                            lbl = TextUtils.isDigitsOnly(lbl)? "" : "(" + lbl + ")";
                            val = String.format("Email %s : %s", lbl, val);
                            resultData.put (resultData.length(), val);
                            isAdd = true;
                        }catch (Exception e){}
                    }
                }

                // Phone lines are built the same way, from the number and label fields.
                jcontInfoArr = contInfo.optJSONArray("phoneNumbers");
                if (jcontInfoArr != null) {
                    for (int i = 0; i < jcontInfoArr.length(); i++) {
                        try{
                            jo = (JSONObject) jcontInfoArr.get(i);
                            if( jo == null) continue;
                            String valu = jo.optString("number");
                            String labl = jo.optString("label");
                            if( TextUtils.isEmpty (valu)) continue;
                            labl = TextUtils.isDigitsOnly (labl)? "" : "(" + labl + ")";
                            labl = String.format("Phone %s : %s", labl, valu);
                            resultData.put (resultData.length(), labl);
                            isAdd = true;
                        }catch (Exception e){}
                    }
                }

                // Without an addresses array, whatever lines were gathered so far are committed.
                jcontInfoArr = contInfo.optJSONArray("addresses");
                if( jcontInfoArr == null) {
                    if( isAdd) {
                        result.put (DataProvider.JA_ABOUT_COMPANY, resultData);
                        result.put (DataProvider.JSON_FILLED, true);
                    }
                    return;
                }

                // only the first usable address is added
                boolean isLocData;
                // Parts are joined as line1, a space, line2, then comma-separated postal code,
                // locality, region name and country name. Example: "1 Main St Suite 2, 12345,
                // Town, Region, Land". An element that fails to parse counts as unusable, and the
                // loop tries the next one.
                for(int ii=0; ii< jcontInfoArr.length(); ii++) {
                    isLocData = false;
                    String locData = "";
                    try {

                        jo = (JSONObject) jcontInfoArr.get(ii);
                        if( jo == null) continue;

                        String lineAdr = jo.optString("addressLine1");
                        if( ! TextUtils.isEmpty (lineAdr)) {
                            locData = lineAdr;
                            isLocData = true;
                        }
                        lineAdr = jo.optString("addressLine2");
                        if( ! TextUtils.isEmpty (lineAdr)) {
                            locData = locData + " " + lineAdr;
                            isLocData = true;
                        }

                        lineAdr = jo.optString("postalCode");
                        if( ! TextUtils.isEmpty (lineAdr)) {
                            locData = TextUtils.isEmpty (locData) ? lineAdr : locData + ", " + lineAdr;
                            isLocData = true;
                        }
                        lineAdr = jo.optString("locality");
                        if( ! TextUtils.isEmpty (lineAdr)) {
                            locData = TextUtils.isEmpty (locData) ? lineAdr : locData + ", " + lineAdr;
                            isLocData = true;
                        }
                        JSONObject jReg = jo.optJSONObject("region");
                        if( jReg != null) {
                            lineAdr = jReg.optString ("name");
                            if( ! TextUtils.isEmpty (lineAdr)) {
                                locData = TextUtils.isEmpty (locData) ? lineAdr : locData + ", " + lineAdr;
                                isLocData = true;
                            }
                        }
                        JSONObject jCountry = jo.optJSONObject("country");
                        if( jCountry != null) {
                            lineAdr = jCountry.optString ("name");
                            if (!TextUtils.isEmpty (lineAdr)) {
                                locData = TextUtils.isEmpty (locData) ? lineAdr : locData + ", " + lineAdr;
                                isLocData = true;
                            }
                        }
                    }catch (Exception e){
                        isLocData = false;
                    }
                    if( isLocData) {
                        resultData.put (resultData.length(), "Address : " + locData);
                        result.put (DataProvider.JA_ABOUT_COMPANY, resultData);
                        result.put (DataProvider.JSON_FILLED, true);
                        // Returning here commits every earlier line plus this single address.
                        return;
                    }
                }
                // Reached only when no address was usable.
                if( isAdd) {
                    result.put (DataProvider.JA_ABOUT_COMPANY, resultData);
                    result.put (DataProvider.JSON_FILLED, true);
                }
            }catch (Exception e) {
                Log.e(TAG, "fcExeContactInfoComp E " + e.getMessage ());
            }
        }

        /**
         * Fills firstname, lastname, skype and webs from the contactInfo section of a person
         * response. Each field found also sets filled true.
         */
        private void fcExeContactInfo(JSONObject giveData, JSONObject result) {

            Log.d(TAG, "fcExeContactInfo " + idd, 5);

            JSONObject contInfo = giveData.optJSONObject("contactInfo");
            if (contInfo == null) return;

            try {
                String sgiven = contInfo.optString("givenName");
                if( ! TextUtils.isEmpty (sgiven)) {
                    result.put (DataProvider.JSON_FILLED, true);
                    result.put (DataProvider.J_FIRSTNAME, sgiven);
                }
                String sfamily = contInfo.optString("familyName");
                if( ! TextUtils.isEmpty (sfamily)) {
                    result.put (DataProvider.JSON_FILLED, true);
                    result.put (DataProvider.J_LASTNAME, sfamily);
                }
                JSONArray jcontInfoArr = contInfo.optJSONArray("chats");
                if( jcontInfoArr != null) {
                    // The first chat entry whose client is "skype", ignoring case, supplies the
                    // handle.
                    String skype = getStrValueFromJSONArray(jcontInfoArr, "client", "skype", "handle");
                    if (!TextUtils.isEmpty(skype)) {
                        result.put(DataProvider.J_SKYPE, skype);
                        result.put (DataProvider.JSON_FILLED, true);
                    }
                }
                jcontInfoArr = contInfo.optJSONArray("websites");
                if( jcontInfoArr != null) {
                    JSONArray webs = result.optJSONArray (DataProvider.JA_WEB);
                    if( webs == null) webs = new JSONArray();
                    JSONObject jo;
                    boolean isAddWebs = false;
                    String val;
                    // URLs go through Utils.corectWithClearHttp, and entries for which it returns
                    // empty are skipped. webs is stored as a plain string array.
                    for(int i = 0; i< jcontInfoArr.length(); i++) {

                        jo = jcontInfoArr.optJSONObject (i);
                        if( jo == null) continue;

                        val = jo.optString("url");
                        if( ! TextUtils.isEmpty (val)) {
                            val = Utils.corectWithClearHttp (val);
                            if( ! TextUtils.isEmpty (val)) {
                                webs.put(webs.length (), val);
                                isAddWebs = true;
                            }
                        }
                    }
                    if( ! isAddWebs) return;
                    result.put (DataProvider.JA_WEB, webs);
                    result.put (DataProvider.JSON_FILLED, true);
                }
            }catch (Exception e){
                Log.e( TAG, "exeContactInfo contInfodata error" + e.getMessage ());
            }
        }

        /**
         * Chooses one company and title from organizations. The first entry with a non-blank name
         * is the default, a later "current" entry replaces it, and the first "isPrimary" entry
         * wins and stops the scan. Example: [A, B current, C isPrimary, D current] gives C; [A, B
         * current, D current] gives D.
         */
        private void fcExeOrganisation(JSONObject giveData, JSONObject result) {

            Log.d(TAG, "fcExeOrganisation " + idd, 5);
            try {
                JSONArray jOrganis = giveData.optJSONArray("organizations");
                if( jOrganis == null) return;

                JSONObject jo;
                String orgC="";
                String orgT="";
                String orgN;
                String title;

                for(int i = 0; i<jOrganis.length(); i++) {

                    jo = jOrganis.optJSONObject(i);
                    title = jo.optString("title");
                    title = title == null? "": title;
                    orgN = jo.optString("name");
                    orgN = orgN == null? "": orgN;
                    orgN = orgN.trim();

                    if(TextUtils.isEmpty(orgN)) continue;

                    // The title always comes from the same entry as the chosen company.
                    if(TextUtils.isEmpty(orgC)) { orgC = orgN; orgT = title; }
                    if(jo.optBoolean ("current")){
                        orgC = orgN;
                        orgT = title;
                    }
                    if(jo.optBoolean ("isPrimary")){
                        orgC = orgN;
                        orgT = title;
                        break;
                    }
                }
                // If no entry has a name, result is left untouched.
                if( TextUtils.isEmpty (orgC))return;

                result.put (DataProvider.J_COMPANY, orgC);
                if( ! TextUtils.isEmpty (orgT))
                    result.put (DataProvider.J_TITLE, orgT);
                result.put (DataProvider.JSON_FILLED, true);

            }catch (Exception e) {
                Log.e (TAG, "fcExeOrganisation E1: "+ e.getMessage());
            }
        }

        /**
         * Reads the facebook, twitter and linkedin profiles. In a person lookup each one becomes
         * its own field. In a company lookup the type sits under typeName, and each profile
         * becomes a line such as "twitter : acme" in about_company. The username is preferred;
         * otherwise the cleaned URL is used.
         */
        private void fcExeSocialProfile(JSONObject giveData, JSONObject result, boolean forCompanyLookup) {

            Log.d(TAG, "fcExeSocialProfile " + idd, 1);

            String typeStr = "type";
            JSONArray aboutCompan = null;
            if( forCompanyLookup) {
                typeStr = "typeName";
                aboutCompan = result.optJSONArray (DataProvider.JA_ABOUT_COMPANY);
                if( aboutCompan == null) aboutCompan = new JSONArray();
            }

            JSONArray socialProf = giveData.optJSONArray("socialProfiles");
            if (socialProf == null) return;
            try {
                boolean isAddToMulltyValueJsonArray = false;
                String profileUrl = "";
                String re     = "";
                String userNam= "";
                // These names serve both as the expected type values and as result keys.
                String [] asn = new String [] { J_FB, J_TWITTER, J_LINKED};

                for(int i = 0; i < asn.length; i++) {

                    profileUrl = getStrValueFromJSONArray (socialProf, typeStr, asn [i], "url");
                    userNam = getStrValueFromJSONArray (socialProf, typeStr, asn [i], "username");
                    // A profile without a url is skipped even when it has a username.
                    if (TextUtils.isEmpty (profileUrl)) continue;

                    re = Utils.corectWithClearHttp (profileUrl);

                    // Proceeds when either the cleaned URL or the username is non-empty.
                    if( ! (TextUtils.isEmpty (re) && TextUtils.isEmpty (userNam) )) {
                        re = TextUtils.isEmpty (userNam) ? re : userNam;
                        if (forCompanyLookup) {
                            aboutCompan.put (aboutCompan.length(), asn [i] + " : " + re);
                            isAddToMulltyValueJsonArray = true;
                        } else {
                            result.put (asn [i], re);
                            result.put (DataProvider.JSON_FILLED, true);
                        }
                    }
                }
                // about_company is written only when at least one profile line was added.
                if( forCompanyLookup && isAddToMulltyValueJsonArray) {
                    result.put (DataProvider.JA_ABOUT_COMPANY, aboutCompan);
                    result.put (DataProvider.JSON_FILLED, true);
                }
            }catch (Exception e) {
                Log.e (TAG, "fcExeSocialProfile E1 "+ e.getMessage(),1);
            }
        }

        /**
         * Copies city, state, country and postal code from demographics.locationDeduced. The
         * result keys double as response keys, and each is read as an object with a name field.
         * Example: {"city":{"name":"Town"}} sets city to "Town".
         */
        private void fcExeDemographics(JSONObject giveData, JSONObject result) {

            Log.d(TAG, "fcExeDemographics " + idd, 5);
            JSONObject demographic = giveData.optJSONObject("demographics");
            if (demographic == null) return;
            try{
                JSONObject loc = demographic.optJSONObject("locationDeduced");
                if(loc == null) return;

                JSONObject ell;
                String s;
                String cs [] = new String [] {
                        J_CITY, J_STATE, J_COUNTRY, J_POSTALCODE
                };
                for(int k = 0; k< cs.length; k++) {
                    // A failure on one key is logged, and the remaining keys are still tried.
                    try {
                        ell = loc.optJSONObject(cs[k]);
                        if (ell == null) continue;
                        s = ell.optString("name");

                        if( ! TextUtils.isEmpty (s)) {
                            result.put (cs [k], s);
                            result.put (DataProvider.JSON_FILLED, true);
                        }
                    }catch(Exception e){
                        Log.e( TAG, "fcExeDemographics E1: "+ e.getMessage());
                    }
                }
            }catch (Exception e) {
                Log.e( TAG, "fcExeDemographics E2: "+ e.getMessage());
            }
        }
    }

    /**
     * Looks up a caller name for one phone number through RestClient and turns it into a per-item
     * result with firstname and lastname. numberThread is the task's index from run and is passed
     * on to processingItemResult.
     */
    private class TrCallerTask extends AsyncTask<Void, Void, String> {

        private final String TAG1 = "DataProvider TrCallerTask";
        private Map<String, String> country2phone;
        String auth = "";
        String url  = "";
        boolean canRun = false;
        String number;
        Context context;
        int numberThread;

        /**
         * params must be JSON with a non-empty auth and may carry a url that replaces the default
         * endpoint. Any parse failure leaves canRun false, so doInBackground returns null and the
         * item ends with filled false.
         */
        public TrCallerTask(Context context, String number, int numberThread) {

            country2phone       = new HashMap<>();
            this.context        = context;
            this.number         = number;
            this.numberThread   = numberThread;
            try {
                JSONObject jo = new JSONObject(params);
                auth = jo.getString ("auth");
                url  = jo.optString ("url");
                if (!TextUtils.isEmpty (auth))
                    canRun = true;
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(Void... strings) {

            Log.d(TAG1, "doInBackground;", 5);

            if (!canRun) {
                Log.e(TAG1, "doInBackground TrCallerTask; canRun = false");
                return null;
            }

            String res = null;
            try {
                res = getCallerInfo(number);
            } catch (Exception e) {
                Log.e(TAG1, "doInBackground TrCallerTask; object" + e.getMessage());
            }
            // An empty name becomes null, so onPostExecute takes the not-found branch.
            return TextUtils.isEmpty(res) ? null : res;
        }

        /**
         * Splits the number into a country code and national digits, then sends a GET with an
         * Authorization header and the query parameters type, countryCode and q. For HTTP 200 it
         * returns the name of the first entry in the data array. It returns null for an unknown
         * prefix, a non-200 status or an empty name. A step that throws (a missing data array, for
         * example) also ends in the catch and returns null.
         */
        public String getCallerInfo(String pnone) throws JSONException {

            JSONObject jo = new JSONObject();
            String[] codeAndNumber = getCountryCode(pnone);
            if (codeAndNumber == null) return null;

            // Without a url in params, a default search URL is composed with String.format.
            if( TextUtils.isEmpty (this.url))
                this.url = String.format("https://%s.true%s.com/api/search", "www", "caller");

            RestClient httpClient = new RestClient(this.url);
            httpClient.addHeader("Authorization", auth);
            httpClient.addParam("type", "4");
            httpClient.addParam("countryCode", codeAndNumber[0]);
            httpClient.addParam("q", codeAndNumber[1]);
            httpClient.setUsedSelfSignedCertificat(false);
            httpClient.setConnectTimeout(connectTimeoutMilisec);
            try {
                httpClient.execute(RestClient.GET_METHOD);

                String response = httpClient.getResponse();
                Log.d(TAG1, "getCallerInfo response; " + httpClient.getResponse(), 5);
                if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    JSONObject jRes = new JSONObject(response);
                    JSONArray ja = jRes.optJSONArray("data");
                    jo = ja.optJSONObject(0);
                    String nam = jo.optString("name");
                    if( TextUtils.isEmpty (nam)) return null;
                    return nam;
                }
            } catch (Exception e) {
                Log.e(TAG1, "getCallerInfo; " + e.getMessage());
            }
            return null;
        }

        /**
         * Rebuilds the prefix-to-country map on every call, then matches the number's digits
         * against it. A later put replaces an earlier one for the same key, so "1" ends as US and
         * "7" as RU.
         */
        private String [] getCountryCode(String pnone) {

            country2phone.put("93", "AF");
            country2phone.put("355", "AL");
            country2phone.put("213", "DZ");
            country2phone.put("376", "AD");
            country2phone.put("244", "AO");
            country2phone.put("1268", "AG");
            country2phone.put("54", "AR");
            country2phone.put("374", "AM");
            country2phone.put("61", "AU");
            country2phone.put("43", "AT");
            country2phone.put("994", "AZ");
            country2phone.put("1242", "BS");
            country2phone.put("973", "BH");
            country2phone.put("880", "BD");
            country2phone.put("1246", "BB");
            country2phone.put("375", "BY");
            country2phone.put("32", "BE");
            country2phone.put("501", "BZ");
            country2phone.put("229", "BJ");
            country2phone.put("975", "BT");
            country2phone.put("591", "BO");
            country2phone.put("387", "BA");
            country2phone.put("267", "BW");
            country2phone.put("55", "BR");
            country2phone.put("673", "BN");
            country2phone.put("359", "BG");
            country2phone.put("226", "BF");
            country2phone.put("257", "BI");
            country2phone.put("855", "KH");
            country2phone.put("237", "CM");
            country2phone.put("1", "CA");
            country2phone.put("238", "CV");
            country2phone.put("236", "CF");
            country2phone.put("235", "TD");
            country2phone.put("56", "CL");
            country2phone.put("86", "CN");
            country2phone.put("57", "CO");
            country2phone.put("269", "KM");
            country2phone.put("243", "CD");
            country2phone.put("242", "CG");
            country2phone.put("506", "CR");
            country2phone.put("225", "CI");
            country2phone.put("385", "HR");
            country2phone.put("53", "CU");
            country2phone.put("357", "CY");
            country2phone.put("420", "CZ");
            country2phone.put("45", "DK");
            country2phone.put("253", "DJ");
            country2phone.put("1767", "DM");
            country2phone.put("1809", "DO");
            country2phone.put("1829", "DO");
            country2phone.put("593", "EC");
            country2phone.put("20", "EG");
            country2phone.put("503", "SV");
            country2phone.put("240", "GQ");
            country2phone.put("291", "ER");
            country2phone.put("372", "EE");
            country2phone.put("251", "ET");
            country2phone.put("679", "FJ");
            country2phone.put("358", "FI");
            country2phone.put("33", "FR");
            country2phone.put("241", "GA");
            country2phone.put("220", "GM");
            country2phone.put("995", "GE");
            country2phone.put("49", "DE");
            country2phone.put("233", "GH");
            country2phone.put("30", "GR");
            country2phone.put("1473", "GD");
            country2phone.put("502", "GT");
            country2phone.put("224", "GN");
            country2phone.put("245", "GW");
            country2phone.put("592", "GY");
            country2phone.put("509", "HT");
            country2phone.put("504", "HN");
            country2phone.put("36", "HU");
            country2phone.put("354", "IS");
            country2phone.put("91", "IN");
            country2phone.put("62", "ID");
            country2phone.put("98", "IR");
            country2phone.put("964", "IQ");
            country2phone.put("353", "IE");
            country2phone.put("972", "IL");
            country2phone.put("39", "IT");
            country2phone.put("1876", "JM");
            country2phone.put("81", "JP");
            country2phone.put("962", "JO");
            country2phone.put("7", "KZ");
            country2phone.put("254", "KE");
            country2phone.put("686", "KI");
            country2phone.put("850", "KP");
            country2phone.put("82", "KR");
            country2phone.put("965", "KW");
            country2phone.put("996", "KG");
            country2phone.put("856", "LA");
            country2phone.put("371", "LV");
            country2phone.put("961", "LB");
            country2phone.put("266", "LS");
            country2phone.put("231", "LR");
            country2phone.put("218", "LY");
            country2phone.put("423", "LI");
            country2phone.put("370", "LT");
            country2phone.put("352", "LU");
            country2phone.put("389", "MK");
            country2phone.put("261", "MG");
            country2phone.put("265", "MW");
            country2phone.put("60", "MY");
            country2phone.put("960", "MV");
            country2phone.put("223", "ML");
            country2phone.put("356", "MT");
            country2phone.put("692", "MH");
            country2phone.put("222", "MR");
            country2phone.put("230", "MU");
            country2phone.put("52", "MX");
            country2phone.put("691", "FM");
            country2phone.put("373", "MD");
            country2phone.put("377", "MC");
            country2phone.put("976", "MN");
            country2phone.put("382", "ME");
            country2phone.put("212", "MA");
            country2phone.put("258", "MZ");
            country2phone.put("95", "MM");
            country2phone.put("264", "NA");
            country2phone.put("674", "NR");
            country2phone.put("977", "NP");
            country2phone.put("31", "NL");
            country2phone.put("64", "NZ");
            country2phone.put("505", "NI");
            country2phone.put("227", "NE");
            country2phone.put("234", "NG");
            country2phone.put("47", "NO");
            country2phone.put("968", "OM");
            country2phone.put("92", "PK");
            country2phone.put("680", "PW");
            country2phone.put("507", "PA");
            country2phone.put("675", "PG");
            country2phone.put("595", "PY");
            country2phone.put("51", "PE");
            country2phone.put("63", "PH");
            country2phone.put("48", "PL");
            country2phone.put("351", "PT");
            country2phone.put("974", "QA");
            country2phone.put("40", "RO");
            country2phone.put("7", "RU");
            country2phone.put("250", "RW");
            country2phone.put("1869", "KN");
            country2phone.put("1758", "LC");
            country2phone.put("1784", "VC");
            country2phone.put("685", "WS");
            country2phone.put("378", "SM");
            country2phone.put("239", "ST");
            country2phone.put("966", "SA");
            country2phone.put("221", "SN");
            country2phone.put("381", "RS");
            country2phone.put("248", "SC");
            country2phone.put("232", "SL");
            country2phone.put("65", "SG");
            country2phone.put("421", "SK");
            country2phone.put("386", "SI");
            country2phone.put("677", "SB");
            country2phone.put("252", "SO");
            country2phone.put("27", "ZA");
            country2phone.put("34", "ES");
            country2phone.put("94", "LK");
            country2phone.put("249", "SD");
            country2phone.put("597", "SR");
            country2phone.put("268", "SZ");
            country2phone.put("46", "SE");
            country2phone.put("41", "CH");
            country2phone.put("963", "SY");
            country2phone.put("992", "TJ");
            country2phone.put("255", "TZ");
            country2phone.put("66", "TH");
            country2phone.put("670", "TL");
            country2phone.put("228", "TG");
            country2phone.put("676", "TO");
            country2phone.put("1868", "TT");
            country2phone.put("216", "TN");
            country2phone.put("90", "TR");
            country2phone.put("993", "TM");
            country2phone.put("688", "TV");
            country2phone.put("256", "UG");
            country2phone.put("380", "UA");
            country2phone.put("971", "AE");
            country2phone.put("44", "GB");
            country2phone.put("1", "US");
            country2phone.put("598", "UY");
            country2phone.put("998", "UZ");
            country2phone.put("678", "VU");
            country2phone.put("379", "VA");
            country2phone.put("58", "VE");
            country2phone.put("84", "VN");
            country2phone.put("967", "YE");
            country2phone.put("260", "ZM");
            country2phone.put("263", "ZW");
            country2phone.put("995", "GE");
            country2phone.put("886", "TW");
            country2phone.put("37497", "AZ");
            country2phone.put("90392", "CY");
            country2phone.put("373533", "MD");
            country2phone.put("252", "SO");
            country2phone.put("995", "GE");
            country2phone.put("6189164", "CX");
            country2phone.put("6189162", "CC");
            country2phone.put("672", "NF");
            country2phone.put("687", "NC");
            country2phone.put("689", "PF");
            country2phone.put("262", "YT");
            country2phone.put("590", "GP");
            country2phone.put("590", "GP");
            country2phone.put("508", "PM");
            country2phone.put("681", "WF");
            country2phone.put("682", "CK");
            country2phone.put("683", "NU");
            country2phone.put("690", "TK");
            country2phone.put("441481", "GG");
            country2phone.put("441624", "IM");
            country2phone.put("441534", "JE");
            country2phone.put("1264", "AI");
            country2phone.put("1441", "BM");
            country2phone.put("246", "IO");
            country2phone.put("357", "CY");
            country2phone.put("1284", "VG");
            country2phone.put("1345", "KY");
            country2phone.put("500", "FK");
            country2phone.put("350", "GI");
            country2phone.put("1664", "MS");
            country2phone.put("290", "SH");
            country2phone.put("1649", "TC");
            country2phone.put("1670", "MP");
            country2phone.put("1787", "PR");
            country2phone.put("1939", "PR");
            country2phone.put("1684", "AS");
            country2phone.put("1671", "GU");
            country2phone.put("1340", "VI");
            country2phone.put("852", "HK");
            country2phone.put("853", "MO");
            country2phone.put("298", "FO");
            country2phone.put("299", "GL");
            country2phone.put("594", "GF");
            country2phone.put("590", "GP");
            country2phone.put("596", "MQ");
            country2phone.put("262", "RE");
            country2phone.put("35818", "AX");
            country2phone.put("297", "AW");
            country2phone.put("599", "AN");
            country2phone.put("4779", "SJ");
            country2phone.put("247", "AC");
            country2phone.put("2908", "TA");
            country2phone.put("381", "RS");
            country2phone.put("970", "PS");
            country2phone.put("2125288", "EH");

            // the shortest digit prefix found in the map is taken as the country calling code
            pnone = pnone.replaceAll ("\\D", "");
            // Example: "+44 20 7946" becomes "44207946". "4" is not a key but "44" is, so the
            // result is {"GB", "207946"}.
            String testDaig = "";
            boolean isFound = false;
            for (char c : pnone.toCharArray()) {
                 testDaig = testDaig + c;
                 if( country2phone.containsKey (testDaig)) {
                     isFound = true;
                     break;
                 }
            }
            // With no matching prefix, including input that has no digits, the method returns null
            // and getCallerInfo skips the request.
            if( !isFound) return null;

            Log.d(TAG1, String.format("getCountryCode code %s; phone %s", country2phone.get (testDaig), pnone.substring (testDaig.length ())), 5);
            return new String[] { country2phone.get (testDaig), pnone.substring (testDaig.length ())};
        }

        /**
         * Runs on the UI thread and ends in exactly one processingItemResult call: filled false
         * when no name came back, the split name otherwise, or null if building the JSON throws.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jo = new JSONObject();

                if( TextUtils.isEmpty (result)) {
                    jo.put (DataProvider.JSON_FILLED, false);
                    processingItemResult (numberThread, jo.toString ());
                }else {
                    // "Anna Maria Lee" gives firstname "Anna Maria" and lastname "Lee". A single
                    // word, or a name whose only space is at index 0, goes entirely into lastname.
                    int spacePos = result.lastIndexOf (" ");
                    if( spacePos > 0) {
                        jo.put(DataProvider.J_FIRSTNAME, result.substring (0, spacePos));
                        jo.put(DataProvider.J_LASTNAME, result.substring (spacePos + 1));
                    }else {
                        jo.put (DataProvider.J_LASTNAME, result);
                    }
                    jo.put (DataProvider.JSON_FILLED, true);
                    Log.d(TAG1, "onPostExecute  jo " + jo.toString (), 5);
                    processingItemResult (numberThread, jo.toString ());
                }
            }catch (Exception e) {
                Log.e(TAG1, "onPostExecute  E " + e.getMessage ());
                // A null item still counts as finished, so the run's task count keeps moving
                // toward zero.
                processingItemResult (numberThread, null);
            }
        }
    }

}
