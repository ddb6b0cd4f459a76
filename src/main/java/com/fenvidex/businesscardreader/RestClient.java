/*
 * Builds and sends HTTP requests through HttpURLConnection, or through OkHttp for PATCH, and keeps
 * the outcome for the caller to read back. A caller creates RestClient with a URL, queues query or
 * form parameters, headers, cookies, a JSON or XML body or multipart parts, then calls execute
 * with one of the request codes. Each execute branch applies the queued headers and defaults,
 * writes the body, reads the status and the whole reply text into response and responseCode, and
 * records failures in errorMessage instead of throwing. Set-Cookie values gathered from replies
 * pile up in cookieList across calls and are searched with getCookies(String).
 */
package com.fenvidex.businesscardreader;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvidex.ui.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds one request's setup and the last request's result, so an instance carries state between
 * calls and is not shared by concurrent callers in the shown code. Queued params, headers and
 * cookies are never cleared, so each later execute sends them again.
 */
public class RestClient {

	/**
	 * Request codes for execute; a value matching no case only resets response and responseCode,
	 * adds the key header when the URL needs it and resets the default socket factory.
	 */
	public static final int GET_METHOD = 1;
	public static final int POST_METHOD = 2;
	public static final int POST_JSON_METHOD = 3;
	public static final int POST_XML_METHOD = 4;
	public static final int DELETE_METHOD = 5;
	public static final int PUT_METHOD = 6;
	public static final int POST_MULTIPART_METHOD = 7;
	public static final int PUT_JSON_METHOD = 8;
	public static final int PATCH_JSON_METHOD = 9;
	public static final int PUT_MULTIPART_METHOD = 10;


	/**
	 * Content-Type values used when the caller has not queued a Content-Type header of its own:
	 * form encoding for POST, PUT and PATCH, JSON and XML for the matching body branches.
	 */
	public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";
	public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
	public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";

	public static final String USER_AGENT_HEADER = "User-Agent";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	/**
	 * Sent as User-Agent by every branch unless a queued header with that name, compared ignoring
	 * case, replaces it.
	 */
	public static final String USER_AGENT_DEFAULT =
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";

	/**
	 * Name/value pairs that become the query string for GET, DELETE, POST_JSON, POST_XML and
	 * PUT_JSON, the form body for POST and PUT, and a raw prefix before the first boundary in the
	 * multipart branches.
	 */
	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;
	/**
	 * Outgoing cookies, joined into one Cookie header as name=value pairs separated by semicolons.
	 */
	private ArrayList<NameValuePair> cookies;
	/**
	 * Text fields written as separate form-data parts by the two multipart branches.
	 */
	private ArrayList<NameValuePair> multipleParams;

	/**
	 * Header map of the last reply read by getCookies(HttpURLConnection); branches that do not
	 * call it leave the map from an earlier request.
	 */
	private Map<String, List<String>> headerFieldsMap;

	private String url;
	/**
	 * Only one upload file is kept: addMultipartFilePart overwrites both the field name and the
	 * path on each call.
	 */
	private String multipartMethodFieldName;
	private String multipartMethodUploadFileName;
	private int responseCode;
	private String errorMessage;
	private String response;
	/**
	 * Passed to setInstanceFollowRedirects; true lets HttpURLConnection follow redirects itself.
	 */
	private boolean bAllowRedirect = true;

	/**
	 * Incoming cookies in name=value form, appended on every reply and never removed, so
	 * duplicates can occur.
	 */
	private List<String> cookieList = new ArrayList<>();

	private boolean usedSelfSignedCertificat = false;

	/**
	 * Connect timeout in milliseconds; zero or negative leaves the connection's own default in
	 * place.
	 */
	private int connectTimeout = 0;

	/**
	 * JSON body text; null makes POST_JSON and PUT_JSON stop early, while an empty string is sent
	 * as an empty body.
	 */
	private String jsonData = null;

	private String xmlData = null;

	/**
	 * When true, branches that support it call setDefaultProtocolTLS_1_X on each new connection.
	 */
	private boolean isEnableTLS_1_1 = false;

	private String mashapeKey;

	private final static String LOG_TAG = "RestClient";

	/**
	 * Multipart lines end in CR LF, so this is written instead of the platform line separator.
	 */
	private static final String LINE_FEED = "\r\n";

	/**
	 * Returns the live list, so changes a caller makes here are sent by the next execute.
	 */
	public ArrayList<NameValuePair> getParams() {
		return this.params;
	}

	/**
	 * Starts with empty queues; the URL may be replaced later with setUrl before execute.
	 */
	public RestClient(String url) {
		this.url = url;
		params = new ArrayList<>();
		headers = new ArrayList<>();
		cookies = new ArrayList<>();
		multipleParams = new ArrayList<>();
	}

	public void setEnableTLS_1_1(boolean enableTLS_1_1) {
		isEnableTLS_1_1 = enableTLS_1_1;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getheaderFieldsMap() {
		return headerFieldsMap;
	}

	/**
	 * Duplicate names are kept and sent in order; the value is URL-encoded at send time but the
	 * name is not.
	 */
	public void addParam(String name, String value) {
		params.add(new NameValuePair(name, value));
	}

	/**
	 * Headers are applied with setRequestProperty or OkHttp's header(), which replace earlier
	 * values, so for a repeated name the last queued value wins.
	 */
	public void addHeader(String name, String value) {
		headers.add(new NameValuePair(name, value));
	}

	public void addCookies(String name, String value) {
		cookies.add(new NameValuePair(name, value));
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the first stored cookie whose text contains match, so the earliest one received
	 * wins; returns an empty string when none matches.
	 */
	public String getCookies(String match) {
		for (String cookie : cookieList) {
			if (cookie.contains(match)) {
				return cookie;
			}
		}
		return "";
	}

	/**
	 * NO_WRAP keeps the Base64 text on one line, which a header value needs; for example "user"
	 * and "pass" give "user:pass" and the header "Basic dXNlcjpwYXNz".
	 */
	public void addBaseAuthorization(String userName, String password) {
		String authString = userName + ":" + password;
		String authStringEnc = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
		addHeader("Authorization", "Basic " + authStringEnc);
	}

	/**
	 * A null object makes toString throw, which is caught and leaves jsonData as an empty string,
	 * so POST_JSON will send an empty body rather than stop at its null check.
	 */
	public void setJSON(JSONObject objectJSON) {
		try {
			this.jsonData = objectJSON.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "setJSON; E1: " + e.getMessage(), 1);
			this.jsonData = "";
		}
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Swaps in a socket factory for HTTPS connections only on API levels below 21; on newer levels
	 * the platform factory already in place is left alone, and any failure is only logged.
	 */
	private void setDefaultProtocolTLS_1_X(HttpURLConnection connection) {
		try {
			// A plain http URL has no TLS layer, and the cast to HttpsURLConnection further down
			// would fail for it.
			if (url.startsWith("http:"))
				return;

			//фабрика сокетов задаётся только до API LEVEL - 21
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				return;

			// Initialising with null key managers, trust managers and random source makes the
			// context use the platform defaults.
			SSLContext sslcontext = SSLContext.getInstance("TLS");

			sslcontext.init(null, null, null);

			SSLSocketFactory NoSSLv3Factory;

			//до KITKAT включительно используем свой класс TLSSocketFactory
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				// API 19 and older use the project's TLSSocketFactory; only API 20 reaches the
				// else branch and uses the default context's factory.
				NoSSLv3Factory = new TLSSocketFactory();
			} else {
				NoSSLv3Factory = sslcontext.getSocketFactory();
			}

			((HttpsURLConnection) connection).setSSLSocketFactory(NoSSLv3Factory);

		} catch (Exception e) {
			Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + e.getMessage());
		}
	}

	/**
	 * Add a String parameter that will be added to the multipart request
	 *
	 * @param name parameter name
	 * @param value parameter value
	 */
	public void addMultipleParam(String name, String value) {
		multipleParams.add(new NameValuePair(name, value));
	}

	/**
	 * Add file parameter to the multiPart request
	 *
	 * @param name parameter name
	 * @param filePath file to upload path
	 */
	public void addMultipartFilePart(String name, String filePath) {
		// Calling this again replaces the earlier file, since only one file part is kept.
		this.multipartMethodFieldName = name;
		this.multipartMethodUploadFileName = filePath;
	}

	public void setJSON(String objectJSON) {
		this.jsonData = objectJSON;
	}

	public void setXML(String xmlData) {
		this.xmlData = xmlData;
	}

	public void setAllowRedirect(boolean allowRedirect) {
		bAllowRedirect = allowRedirect;
	}

	public void setMashapeKey(String mashapeKey) {
		this.mashapeKey = mashapeKey;
	}

	/**
	 * Matches the marker substring anywhere in the lower-cased URL; a null URL throws inside the
	 * try and yields false.
	 */
	private boolean isMashapeUrl() {
		boolean resulr = false;
		try {
			resulr = this.url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) >= 0;
		} catch (Exception e) {
			Log.e(LOG_TAG, "isMashapeUrl; E: " + e.getMessage(), 1);
		}
		return resulr;
	}

	/**
	 * Runs on every execute, so repeated calls queue the header again; setRequestProperty keeps
	 * only the last value, so just one is sent. An empty or null key falls back to the fixed
	 * literal.
	 */
	private void mashapeUpdateIfNeed() {
		if (isMashapeUrl()) {
			String key = TextUtils.isEmpty(this.mashapeKey) ? "YOUR_MASHAPE_KEY" : this.mashapeKey;
			addHeader("X-Mashape-Authorization", key);
		}
	}

	/**
	 * Sends one request of the given kind and stores the result in response and responseCode.
	 * Except for PATCH, failures are caught, logged and put into errorMessage, so a caller must
	 * inspect responseCode and response rather than rely on exceptions.
	 */
	public void execute(int request) throws Exception {

		// Cleared first so a failed request does not leave the previous reply visible;
		// errorMessage is not cleared and may still hold text from an earlier call.
		this.response = null;
		this.responseCode = 0;

		mashapeUpdateIfNeed();

		// Replaces the process-wide default HTTPS socket factory before every request.
		trustEveryone();

		switch (request) {
			case GET_METHOD: {

				String combinedParams = "";
				StringBuilder tmpResponseStringBuilder = null;

				// Builds the query string; for a=1 and b=x y it yields "?a=1&b=x+y", since the
				// leading "?" makes the first pair skip the ampersand.
				if (!params.isEmpty()) {
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}
				}

				if (GlobalVariables.testMode) {
					Log.d(LOG_TAG, "GET params: " + combinedParams, 1);
				}

				HttpURLConnection conn = null;
				try {
					// The query is appended straight to the URL, so url must not already carry a
					// query string.
					conn = (HttpURLConnection) new URL(url + combinedParams).openConnection();
					conn.setInstanceFollowRedirects(bAllowRedirect);
					// set timeout
					if (this.connectTimeout > 0) {
						// Only the connect timeout is set; reading the reply has no explicit
						// timeout here.
						try {
							conn.setConnectTimeout(this.connectTimeout);
						} catch (Exception e5) {
						}
					}
					conn.setRequestMethod("GET");
					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					// The default User-Agent is added only after the loop, once it is known that
					// no queued header already set one.
					boolean isSetUserAgent = true;
					//add headers
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}

					// Two cookies sid=1 and lang=en become the header "sid=1;lang=en".
					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					// getHeaderFields makes HttpURLConnection send the request and read the reply
					// headers, so the request goes out here, before getResponseCode.
					getCookies(conn);

					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;

					// Only status 200 reads the normal stream; for any other code the error stream
					// is tried, and if it is null the reader constructor throws, so the normal
					// stream is opened, which for error statuses throws to the outer catch.
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					// readLine drops line endings and each line gets "\n" back, so the stored text
					// always ends in a newline unless the body is empty.
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e1) {
					// Errors are reported to ErrorLog with whatever code was read; it is still 0
					// when the failure came before getResponseCode.
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; GET_METHOD", 3);
				} finally {
					try {
						// When openConnection itself failed conn is null, and the resulting
						// NullPointerException is caught and reported like a disconnect error.
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; GET_METHOD", 3);
					}
				}

				break;
			}
			case POST_JSON_METHOD:
			case POST_XML_METHOD: {

				String methodStr = "POST_JSON_METHOD";
				String contentTypeStr = CONTENT_TYPE_JSON_DEFAULT;

				// JSON only needs non-null data, while XML must be non-empty; either early return
				// leaves responseCode at 0 and response holding the error text.
				if(request == POST_JSON_METHOD){
					if (jsonData == null) {
						this.response = "Error; objectJSON == null";
						return;
					}
				} else {
					methodStr = "POST_XML_METHOD";
					contentTypeStr = CONTENT_TYPE_XML_DEFAULT;

					if(TextUtils.isEmpty(xmlData)){
						this.response = "Error; xmlData is empty";
						return;
					}
				}

				StringBuilder tmpResponseStringBuilder = null;

				String combinedParams = "";
				// Here the "?" is added with the first pair: a=1 then b=2 gives "?a=1", then
				// "?a=1&b=2", and no params leave the URL unchanged.
				for (NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams = "?" + paramString;
					}
				}

				// Parameters are logged only in debug mode, as they may hold request values.
				if (CrmData.isDebugMode() && !TextUtils.isEmpty(combinedParams)) {
					Log.d(LOG_TAG, "exeq POST; paran : " + combinedParams, 5);
				}

				HttpURLConnection conn = null;

				try {
					conn = (HttpURLConnection) new URL(url + combinedParams).openConnection();
					// set timeout
					if (this.connectTimeout > 0) {
						try {
							conn.setConnectTimeout(this.connectTimeout);
						} catch (Exception e5) {
						}
					}
					conn.setInstanceFollowRedirects(bAllowRedirect);
					// Asks the server to answer in UTF-8, matching the charset used to encode the
					// body below.
					conn.setRequestProperty("accept-charset", "UTF-8");
					conn.setRequestMethod("POST");

					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					boolean isSetUserAgent = true;
					boolean isSetContentType = true;
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							isSetContentType = false;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}
					// A queued Content-Type header replaces the JSON or XML default, set only when
					// none was given.
					if (isSetContentType) {
						conn.setRequestProperty(CONTENT_TYPE_HEADER, contentTypeStr);
					}

					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					// setDoOutput(true) must come before getOutputStream, which is what opens the
					// request body.
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// The body is encoded as UTF-8 bytes and written in one call; closing the
					// stream finishes the body before the reply is read.
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					byte[] buff;
					if (request == POST_JSON_METHOD)
						buff = jsonData.getBytes("UTF-8");
					else
						buff = xmlData.getBytes("UTF-8");
					wr.write(buff);
					wr.flush();
					wr.close();

					// Read only after the body is closed, since fetching headers completes the
					// request.
					getCookies(conn);

					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + this.errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; " + methodStr, 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + this.errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; " + methodStr, 3);
					}
				}

				break;
			}
			case POST_METHOD: {

				StringBuilder tmpResponseStringBuilder = null;

				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Form POST: params go in the body, not the URL.
					conn.setRequestMethod("POST");
					conn.setInstanceFollowRedirects(bAllowRedirect);
					// set timeout
					if (this.connectTimeout > 0) {
						try {
							conn.setConnectTimeout(this.connectTimeout);
						} catch (Exception e5) {
						}
					}
					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					boolean isSetUserAgent = true;
					boolean isSetContentType = true;
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							isSetContentType = false;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}
					if (isSetContentType) {
						conn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
					}

					// Form body for name=Ann and city=New York is "name=Ann&city=New+York"; no
					// leading "?" here.
					String combinedParams = "";
					for (NameValuePair p : params) {
						String paramString =
								p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}

					if (CrmData.isDebugMode()) {
						Log.d(LOG_TAG, "param = " + combinedParams);
					}

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					// writeBytes keeps only the low eight bits of each char, which is enough for
					// the URL-encoded values.
					wr.writeBytes(combinedParams);
					wr.flush();
					wr.close();

					getCookies(conn);

					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + this.errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; POST_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + this.errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; POST_METHOD", 3);
					}
				}

				break;
			}
			case POST_MULTIPART_METHOD: {
				// Boundary from the current time, for example 1000 gives fourteen dashes then
				// "1000"; each part line then starts with two more dashes.
				String boundary = "--------------" + System.currentTimeMillis();
				HttpURLConnection conn = null;

				StringBuilder tmpResponseStringBuilder = null;

				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// No request method is set here; HttpURLConnection sends a POST when output is
					// enabled on a GET connection.
					conn.setUseCaches(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					// The multipart type with its boundary must win, so queued Content-Type
					// headers are skipped in the loop below.
					conn.setRequestProperty("Content-Type",
											"multipart/form-data; boundary=" + boundary);

					boolean isSetUserAgent = true;
					for (NameValuePair h : headers) {
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							continue;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
						conn.setRequestProperty(h.getName(), h.getValue());
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}

					// These encoded params are written as raw bytes ahead of the first boundary,
					// not as a separate part.
					String combinedParams = "";
					for (NameValuePair p : params) {
						String paramString =
								p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}

					DataOutputStream wrString = new DataOutputStream(conn.getOutputStream());
					// The PrintWriter buffers text inside its OutputStreamWriter, while raw bytes
					// go straight to wrString. So writer must be flushed before any direct write to
					// wrString, or the two outputs reach the stream out of order.
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(wrString, "UTF-8"),
													 true);
					// Direct write on the underlying stream, done before the writer has buffered
					// anything, so ordering holds.
					wrString.writeBytes(combinedParams);

					// Each text field becomes one part: boundary line, Content-Disposition with
					// the name, a blank line, then the value and CR LF.
					for (NameValuePair p : multipleParams) {
						writer.append("--" + boundary).append(LINE_FEED);
						writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"")
						  .append(LINE_FEED);
						writer.append(LINE_FEED);
						writer.append(p.getValue()).append(LINE_FEED);
						writer.flush();
					}

					// The file part header carries the file's short name and a content type
					// guessed from its extension.
					File uploadFile = new File(multipartMethodUploadFileName);
					String fileName = uploadFile.getName();
					writer.append("--" + boundary).append(LINE_FEED);
					writer.append(
							"Content-Disposition: form-data; name=\"" + multipartMethodFieldName +
							"\"; filename=\"" + fileName + "\"").append(LINE_FEED);
					writer.append(
							"Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
					  .append(LINE_FEED);
					writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
					writer.append(LINE_FEED);
					writer.flush();

					// The file is copied in 4096-byte chunks straight to the byte stream, after
					// the writer was flushed above so its header text is already ahead of the
					// data.
					FileInputStream inputStream = new FileInputStream(uploadFile);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					try {
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							wrString.write(buffer, 0, bytesRead);
						}
					} finally {
						inputStream.close();
					}
					wrString.flush();

					// CR LF ends the file data, and the boundary followed by two dashes closes the
					// whole body.
					writer.append(LINE_FEED);
					writer.append("--" + boundary + "--").append(LINE_FEED);
					writer.flush();
					writer.close();
					wrString.close();

					// Reading the status completes the request now that the body stream is closed.
					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e) {
					ErrorLog.set(this.responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; POST_MULTIPART_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e) {
						ErrorLog.set(this.responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; POST_MULTIPART_METHOD", 3);
					}
				}
				break;
			}
			case PUT_MULTIPART_METHOD: {
				String boundary = "--------------" + System.currentTimeMillis();
				HttpURLConnection conn = null;

				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setUseCaches(false);
					// PUT multipart: same layout as the POST branch, but queued cookies are also
					// sent.
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestProperty("Content-Type",
											"multipart/form-data; boundary=" + boundary);

					boolean isSetUserAgent = true;
					for (NameValuePair h : headers) {
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							continue;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
						conn.setRequestProperty(h.getName(), h.getValue());
					}

					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}

					String combinedParams = "";
					for (NameValuePair p : params) {
						String paramString =
								p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}

					DataOutputStream wrString = new DataOutputStream(conn.getOutputStream());
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(wrString, "UTF-8"),
													 true);
					// Params again go out as raw bytes before the first part.
					wrString.writeBytes(combinedParams);

					for (NameValuePair p : multipleParams) {
						writer.append("--" + boundary).append(LINE_FEED);
						writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"")
						  .append(LINE_FEED);
						writer.append(LINE_FEED);
						writer.append(p.getValue()).append(LINE_FEED);
						writer.flush();
					}

					// the file content is sent raw, without its own part headers
					File uploadFile = new File(multipartMethodUploadFileName);
					String fileName = uploadFile.getName();
					writer.flush();

					FileInputStream inputStream = new FileInputStream(uploadFile);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					try {
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							wrString.write(buffer, 0, bytesRead);
						}
					} finally {
						inputStream.close();
					}
					wrString.flush();

					writer.append(LINE_FEED);
					writer.append("--" + boundary + "--").append(LINE_FEED);
					writer.flush();
					writer.close();
					wrString.close();

					// When the first read of the status throws IOException it is read once more; a
					// second failure goes to the outer catch.
					try {
						this.responseCode = conn.getResponseCode();
					} catch (IOException ex) {
						this.responseCode = conn.getResponseCode();
					}


					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					StringBuilder tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();

				} catch (Exception e1) {
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; PUT_MULTIPART_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; PUT_MULTIPART_METHOD", 3);
					}
				}
				break;
            }
			// Form PUT: same flow as POST_METHOD with the PUT verb.
			case PUT_METHOD: {

				StringBuilder tmpResponseStringBuilder = null;

				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("PUT");
					// set timeout
					if (this.connectTimeout > 0) {
						try {
							conn.setConnectTimeout(this.connectTimeout);
						} catch (Exception e5) {
						}
					}
					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					boolean isSetUserAgent = true;
					boolean isSetContentType = true;
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							isSetContentType = false;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}
					if (isSetContentType) {
						conn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
					}

					String combinedParams = "";
					for (NameValuePair p : params) {
						String paramString =
								p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}

					if (CrmData.isDebugMode()) {
						Log.d(LOG_TAG, "param = " + combinedParams);
					}

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(combinedParams);
					wr.flush();
					wr.close();

					getCookies(conn);

					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; PUT_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; PUT_METHOD", 3);
					}
				}

				break;
            }
			// DELETE adds no cookies, timeout or redirect setting and does not read Set-Cookie
			// headers.
			case DELETE_METHOD: {
				String combinedParams = "";
				StringBuilder tmpResponseStringBuilder = null;

				// Same query building as GET: "?" first, then pairs joined by ampersands.
				if (!params.isEmpty()) {
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}
				}

				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url + combinedParams).openConnection();
					conn.setRequestMethod("DELETE");
					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					boolean isSetUserAgent = true;
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}

					// With no body, getResponseCode is what sends the request.
					this.responseCode = conn.getResponseCode();

					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(this.responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					this.errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; DELETE_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						ErrorLog.set(this.responseCode, e2.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; DELETE_METHOD", 3);
					}
				}

				break;
			}
			case PUT_JSON_METHOD: {

				// A null body stops here; an empty string is still sent.
				if (jsonData == null) {
					this.response = "Error; objectJSON == null";
					return;
				}

				String combinedParams = "";
				StringBuilder tmpResponseStringBuilder = null;

				// Query string built as in POST_JSON, with "?" added to the first pair.
				for (NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams = "?" + paramString;
					}
				}

				HttpURLConnection conn = null;

				try {
					conn = (HttpURLConnection) new URL(url + combinedParams).openConnection();
					conn.setRequestProperty("accept-charset", "UTF-8");
					conn.setRequestMethod("PUT");
					if (isEnableTLS_1_1)
						setDefaultProtocolTLS_1_X(conn);

					boolean isSetUserAgent = true;
					boolean isSetContentType = true;
					for (NameValuePair h : headers) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
							isSetContentType = false;
						}
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
							isSetUserAgent = false;
						}
					}

					if (!cookies.isEmpty()) {
						String cookiesString = "";
						for (NameValuePair p : cookies) {
							String cookiesChunk = p.getName() + "=" + p.getValue();
							if (cookiesString.length() > 1) {
								cookiesString += ";" + cookiesChunk;
							} else {
								cookiesString += cookiesChunk;
							}
						}
						if (!TextUtils.isEmpty(cookiesString)) {
							conn.setRequestProperty("Cookie", cookiesString);
						}
					}

					//set UserAgent
					if (isSetUserAgent) {
						conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					}
					//set ContentType
					if (isSetContentType) {
						conn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON_DEFAULT);
					}

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					byte[] buff = jsonData.getBytes("UTF-8");
					wr.write(buff);
					wr.flush();
					wr.close();

					// Set-Cookie handling is done inline here, so headerFieldsMap is not updated
					// by this branch.
					Map<String, List<String>> headerFields = conn.getHeaderFields();
					for (String headerName : headerFields.keySet()) {
						if ("Set-Cookie".equalsIgnoreCase(headerName)) {
							for (String header : headerFields.get(headerName)) {
								// "sid=1; Path=/; Secure" splits into three fields, and only
								// "sid=1" is stored in cookieList.
								String[] fields = header.split(";\\s*");
								String valueCookie = fields[0];
								String cookVal = "";
								String cookName = "";
								int ind = 1;
								for (; ind < fields.length; ind++) {
									if (!"secure".equalsIgnoreCase(fields[ind]) &&
										fields[ind].indexOf('=') > 0) {
										String[] f = fields[ind].split("=");
										if ("expires".equalsIgnoreCase(f[0])) {
											cookName = "expires";
											cookVal = f[1];
										} else if ("domain".equalsIgnoreCase(f[0])) {
											cookName = "domain";
											cookVal = f[1];
										} else if ("path".equalsIgnoreCase(f[0])) {
											cookName = "path";
											cookVal = f[1];
										}
									}
								}
								cookieList.add(valueCookie);
							}
						}
					}

					// The request was already completed by getHeaderFields above; this just reads
					// the stored status.
					this.responseCode = conn.getResponseCode();
					this.response = null;
					BufferedReader in;
					if (this.responseCode == 200) {
						in =
								new BufferedReader(new
										InputStreamReader(conn.getInputStream()));
					} else {
						try {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
					}

					tmpResponseStringBuilder = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						tmpResponseStringBuilder.append(line + "\n");
					}
					in.close();

					this.response = tmpResponseStringBuilder.toString();

				} catch (Exception e1) {
					// Unlike the other branches, failures here are not sent to ErrorLog.
					this.errorMessage = e1.getLocalizedMessage();
					// This call throws again when conn is null or the connection failed; that is
					// caught, so execute returns as the other branches do.
					try {
						this.responseCode = conn.getResponseCode();
					} catch (Exception e3) {
					}
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; " +
								   "PUT_JSON_METHOD", 3);
				} finally {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						this.errorMessage = e2.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + this.responseCode + "; " +
									   "PUT_JSON_METHOD", 3);
					}
				}

				break;
			}
			// PATCH goes through OkHttp, as HttpURLConnection does not accept that method name.
			case PATCH_JSON_METHOD: {
				OkHttpClient client = new OkHttpClient();
				Response resp;
				// The body carries the JSON media type with UTF-8, and jsonData is not checked for
				// null here.
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData);
				Request.Builder b = new Request.Builder().url(url).patch(body);

				boolean isSetUserAgent = true;
				boolean isSetContentType = true;
				for (NameValuePair n : headers) {
					Log.d(LOG_TAG, "Configure_headers:: " + n.getName());
					// header() replaces an earlier value of the same name, so the last queued
					// value for a name is sent.
					b.header(n.getName(), n.getValue());
					if (n.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
						isSetContentType = false;
					}
					if (n.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
						isSetUserAgent = false;
					}
				}

				if (isSetUserAgent) {
					b.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				}
				if (isSetContentType) {
					// Form encoding is the default Content-Type unless the caller queued one.
					b.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
				}

				if (!cookies.isEmpty()) {
					String cookiesString = "";
					for (NameValuePair p : cookies) {
						String cookiesChunk = p.getName() + "=" + p.getValue();
						if (cookiesString.length() > 1) {
							cookiesString += ";" + cookiesChunk;
						} else {
							cookiesString += cookiesChunk;
						}
					}
					Log.d(LOG_TAG, "Configure_cookies");
					if (!TextUtils.isEmpty(cookiesString)) {
						b.header("Cookie", cookiesString);
					}
				}

				Request r = b.build();
				// Unlike the other branches, I/O errors from this call are not caught and
				// propagate out of execute.
				resp = client.newCall(r).execute();

				// now handle the response
				this.responseCode = resp.code();
				// The whole body is read as a string; response keeps it for any status code, not
				// just 200.
				this.response = resp.body().string();
				break;
			}
		}
	}

	/**
	 * Stores the reply's header map and adds the name=value part of each Set-Cookie value to
	 * cookieList; calling getHeaderFields makes the connection send the request and read the reply
	 * headers.
	 */
	private void getCookies(HttpURLConnection conn) {
		headerFieldsMap = conn.getHeaderFields();
		if (null != headerFieldsMap) {
			try {
				for (String headerName : headerFieldsMap.keySet()) {
					if ("Set-Cookie".equalsIgnoreCase(headerName)) {
						for (String header : headerFieldsMap.get(headerName)) {
							// Splitting on a semicolon plus any spaces leaves name=value first,
							// e.g. "id=7; Domain=x" stores "id=7".
							String[] fields = header.split(";\\s*");
							String valueCookie = fields[0];
							String cookVal = "";
							String cookName = "";
							int ind = 1;
							for (; ind < fields.length; ind++) {
								if (!"secure".equalsIgnoreCase(fields[ind]) &&
									fields[ind].indexOf('=') > 0) {
									String[] f = fields[ind].split("=");
									if ("expires".equalsIgnoreCase(f[0])) {
										cookName = "expires";
										cookVal = f[1];
									} else if ("domain".equalsIgnoreCase(f[0])) {
										cookName = "domain";
										cookVal = f[1];
									} else if ("path".equalsIgnoreCase(f[0])) {
										cookName = "path";
										cookVal = f[1];
									}
								}
							}
							cookieList.add(valueCookie);
						}
					}
				}
			} catch (Exception e2) {
				// Header parsing errors are only logged; cookies read before the error stay in
				// cookieList.
				Log.e(LOG_TAG, "Read Cookies; R5: " + e2.getMessage());
			}
		}
	}

	/**
	 * Reads the stream line by line, putting "\n" after each line, and closes it in every case; a
	 * read error is logged and the text gathered so far is returned.
	 */
	private String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the live list, so changes made by the caller affect the next request.
	 */
	public ArrayList<NameValuePair> getHeaders() {
		return headers;
	}

	public void setUsedSelfSignedCertificat(boolean value) {
		this.usedSelfSignedCertificat = value;
	}

	/*
	 Check every server certificate with the platform's default trust managers
	*/
	public static void trustEveryone(){
		Log.d(LOG_TAG, "trustEveryone", 1);
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the platform defaults; the
			// resulting factory becomes the default for HTTPS connections created afterwards,
			// while a factory set on a single connection by setDefaultProtocolTLS_1_X takes
			// precedence for that connection.
			context.init(null, null, new SecureRandom());
			
			HttpsURLConnection.setDefaultSSLSocketFactory(
					context.getSocketFactory());
		} 	catch (Exception e) {
			Log.e(LOG_TAG, "trustEveryone - " + e.getMessage(), 1);
		}
	}
}
