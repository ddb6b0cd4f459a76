/*
 * Pushes the fields of one card record to three CRM services and uploads the card's attached
 * files. Every value is read through getField(name, 0). The Highrise path logs in, builds a person
 * XML document with the DOM API from paired field-name tables, serializes it and posts it. The
 * Insightly path creates a lead or a contact, retries once on one specific country error, and then
 * uploads each file listed in the Attach field. The Hubspot helpers upload a file, update a
 * contact profile and create a note that links uploaded file ids to a contact vid, choosing bearer
 * or query-key auth from the stored Crm credentials.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {
	/**
	 * Set to false by sendToHighriseCrm when it rejects an email and has already written its own
	 * user-facing ErrorLog entry. Nothing in this class sets it back to true.
	 */
	public static boolean NEED_SEND_ERROR = true;
	
	/**
	 * Parallel tables: the app field at index i is written to the Highrise element at the same
	 * index, so each pair must keep the same length and order. sendToHighriseCrm refuses to send
	 * if any pair's lengths differ.
	 */
	private static final String [] bcrFieldsForHighriseCrmMain = { "FirstName", "LastName", "JobPosition", "Company", "linkedin", "Description" };
	private static final String [] crmFieldsForHighriseCrmMain = { "first-name", "last-name", "title", "company-name", "linkedin_url", "background" };
	
	/**
	 * Labels in the crm tables of the contact-data groups are sent as each item's location value,
	 * not as element names.
	 */
	private static final String [] bcrFieldsForHighriseEmailsCrm = { "Email" };
	private static final String [] crmFieldsForHighriseEmailsCrm = { "Work" }; 
	
	private static final String [] bcrFieldsForHighrisePhonesCrm = { "Work", "Mobile", "Fax", "Home" };
	private static final String [] crmFieldsForHighrisePhonesCrm = { "Work", "Mobile", "Fax", "Home" };
	
	private static final String [] bcrFieldsForHighriseWebCrm = { "Web" };
	private static final String [] crmFieldsForHighriseWebCrm = { "Work" };
	
	/**
	 * The app field name is also sent as the messenger's protocol value, so Skype goes out as the
	 * protocol text.
	 */
	private static final String [] bcrFieldsForHighriseMessengersCrm = { "Skype" };
	private static final String [] crmFieldsForHighriseMessengersCrm = { "Work" };
	
	private static final String [] bcrFieldsForHighriseTwitterCrm = { "twitter" };
	private static final String [] crmFieldsForHighriseTwitterCrm = { "Personal" };
	
	/**
	 * All address parts go into a single address element that gets a Work location.
	 */
	private static final String [] bcrFieldsForHighriseAddressesCrm = { "StreetAddress", "City", "Region", "ZipCode", "Country" };
	private static final String [] crmFieldsForHighriseAddressesCrm = { "street", "city", "state", "zip", "country" };
	
	/**
	 * These fields never become elements of their own; they are folded into the background text as
	 * "Label: value; " followed by a carriage return.
	 */
	private static final String [] bcrFieldsForHighriseCustomCrm = { "JobDepartment", "facebook", "LeadSource", "Status" };
	private static final String [] crmFieldsForHighriseCustomCrm = { "Department", "Facebook", "Source", "Status" };
	
	
	/**
	 * Returns the raw response body only on HTTP 200. It returns null for an empty path, for any
	 * other status code, or when the request throws. partName becomes the multipart part name.
	 */
	private String hubspotAddFile(Context context, String filePath, String partName) {
		String token = Crm.getCrmPassword(context);
		String apikey = Crm.getCrmSecurityKey(context);

		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		try {
			Log.d("CardData", new StringBuilder().append("hubspotAddFile; url: ")
					.append("https://api.hubapi.com/filemanager/api/v2/files").toString(), 5);
			String url2=null;
			// With no security key, the stored password goes into the hapikey query parameter.
			// Otherwise the key is sent as a bearer token and the URL carries no key.
			if (TextUtils.isEmpty(apikey)) {
				url2 = "https://api.hubapi.com/filemanager/api/v2/files?hapikey="+token;
			} else {
				url2 = "https://api.hubapi.com/filemanager/api/v2/files";
			}
			RestClient restClient = new RestClient(url2);
			if (!TextUtils.isEmpty(apikey)) {
				restClient.addHeader("Authorization", "Bearer " + apikey);
			}
			restClient.addMultipartFilePart(partName, filePath);
			try{
				restClient.execute(7);
				String response = restClient.getResponse();
				int errcode = restClient.getResponseCode();
				Log.d("CardData", String.format("hubspotAddFile; code - %d   responce - %s ", errcode, response), 5);
				
				switch (errcode) {
					case 200:
						return response;
				}
			} catch (Exception e) {
				Log.e("CardData",  String.format("hubspotAddFile; E0 %s", e.getMessage()));
			}

		} catch (Exception e) {
			Log.e("CardData", "hubspotAddFile; E: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Sends jsonObject to the profile of contact vid and returns true only on HTTP 204. An empty
	 * password returns false before any request, even when a security key is set.
	 */
	private boolean hubspotUpdadeDescr(Context context, int vid, JSONObject jsonObject) throws Exception {
		String token = Crm.getCrmPassword(context);
		String apikey = Crm.getCrmSecurityKey(context);
		if(TextUtils.isEmpty(token)) return false;
		
		boolean isOath = !TextUtils.isEmpty(apikey);
		String url = "https://api.hubapi.com/contacts/v1/contact/vid/" + vid + "/profile" ;
		RestClient restClient = new RestClient(url);
		Log.d("CardData", "hubspotUpdadeDescr()  url = " + url);
		restClient.addHeader("Content-Type", "application/json;charset=UTF-8");
		// The same auth choice as hubspotAddFile: a bearer header when a security key exists,
		// otherwise the password as the hapikey parameter.
		if(isOath) 
		{
			restClient.addHeader("Authorization", "Bearer " + apikey);
			restClient.addHeader("Content-Type", "application/json");
		}
		else restClient.addParam("hapikey", token);
		
		restClient.setJSON(jsonObject);
		Log.d("CardData", "hubspotUpdadeDescr; json = " + jsonObject.toString());
		try {
			restClient.execute(3);
			String response = restClient.getResponse();
			int errcode = restClient.getResponseCode();
			Log.d("CardData", "hubspotUpdadeDescr;  code: " + errcode + ";  response = " + response, 5);
			switch (errcode) {
				case 204: 
					Log.d("CardData", "sendCallToHubspotCrm;  Ok ", 5);
					return true;
			}
		} catch (Exception e) {
			Log.e("CardData", "hubspotUpdadeDescr; E: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Creates a NOTE engagement tied to contact vid and lists the uploaded files as attachments.
	 * Returns true only when the status is 200 and the body parses as JSON. Any failure is logged
	 * and gives false.
	 */
	private boolean hubspotAddNote(Context context, int vid, JSONArray jsonAttach) throws Exception {
		String token = Crm.getCrmPassword(context);
		String apikey = Crm.getCrmSecurityKey(context);
		if(TextUtils.isEmpty(token)) return false;
		
		boolean isOath = !TextUtils.isEmpty(apikey);
		try {
			JSONObject jsonEvent = new JSONObject();
			JSONObject albumobj = null;
			// The current time in epoch milliseconds, sent as a string in the engagement's
			// timestamp.
			long timestamp = Calendar.getInstance().getTimeInMillis();

			JSONArray attachmentIds = new JSONArray();
			JSONObject engagementObj = new JSONObject();
			engagementObj.put("active", "false");
			engagementObj.put("type", "NOTE");
			engagementObj.put("timestamp", String.valueOf(timestamp));

			jsonEvent.put("engagement", engagementObj);

			JSONArray vids = new JSONArray();
			vids.put(vid);
			JSONObject associationsObj = new JSONObject();
			associationsObj.put("contactIds", vids);
			jsonEvent.put("associations", associationsObj);

			JSONObject metaDataObj = new JSONObject();
			metaDataObj.put("body", "Business Card Reader Files");

			jsonEvent.put("metadata", metaDataObj);

			albumobj = new JSONObject();
			// Reset here, so only the ids collected by the loop below are sent.
			attachmentIds = new JSONArray();
			// Entries without a usable file_id fall back to -1 and are skipped. For example,
			// [{"file_id":17},{"name":"x"}] gives attachments [{"id":17}].
			for (int i = 0; i < jsonAttach.length(); i++) {
				long fileID = jsonAttach.getJSONObject(i).optLong("file_id", -1);
				if (fileID != -1) {
					albumobj = new JSONObject().put("id", fileID);
					// Putting at index length() appends, so the attachment ids stay in input order
					// with no gaps.
					attachmentIds.put(attachmentIds.length(), albumobj);
				}
			}
			jsonEvent.put("attachments", attachmentIds);
			String addURL = "https://api.hubapi.com/engagements/v1/engagements";
			
			RestClient rs = new RestClient(addURL);

			rs.addHeader("Content-Type", "application/json;charset=UTF-8");
			if(isOath) 
			{
				rs.addHeader("Authorization", "Bearer " + apikey);
				rs.addHeader("Content-Type", "application/json");
			}
			else rs.addParam("hapikey", token);
			
			rs.setJSON(jsonEvent);
			Log.d("CardData", "hubspotAddNote; json = " + jsonEvent.toString());
				
			try {
				rs.execute(3);
				String response = rs.getResponse();
				int errcode = rs.getResponseCode();
				Log.d("CardData", "hubspotAddNote;  code: " + errcode + ";  response = " + response);
				
				// throws if the response is not valid JSON
				new JSONObject(response);
				switch(errcode)
				{
				// A 200 whose body is not JSON never gets here, because the parse above throws
				// into the catch and the method returns false.
				case 200:
					if (response != null) {						
						Log.d("CardData", "hubspotAddNote;  Note added ", 5);
						return true;
					}
				}
			} catch (Exception e) {
				Log.e("CardData", "hubspotAddNote; E: " + e.getMessage());
			}
			
		} catch (Exception e) {
			Log.e("CardData", "hubspotAddNote; E0: " + e.getMessage());
		}

		return false;
	}
	
	/**
	 * result[0] holds the status code as a string and result[1] holds the response body.
	 * Crm.isLeadNeedSave decides whether a lead or a contact is created.
	 */
	private boolean sendToInsightlyCrm(Context context, String apikey) throws Exception {
		String[] result = null;
		try
		{
			boolean isLead = Crm.isLeadNeedSave(context);
			result = isLead ? addLeadToInsightlyCrm(context, apikey, true) : addContactToInsightlyCrm(context, apikey, true);
			if (result == null) return false;
	
			// Files are attached only after a 201, and the 201 body is passed on so the new
			// record's id can be read from it.
			if("201".equalsIgnoreCase(result[0])) {
				Log.d("CardData", "sendToInsightlyCrm;  SUCCESS: " + result[1], 5);
				insightlyAttachAllFiles(context, apikey, result[1], isLead);
				return true;
			} else if ("400".equalsIgnoreCase(result[0]) && result[1].contains("COUNTRY' contains an invalid country")) {
				result = isLead ? addLeadToInsightlyCrm(context, apikey, false) : addContactToInsightlyCrm(context, apikey, false);
				if (result == null) return false;
	
				if("201".equalsIgnoreCase(result[0])) {
					Log.d("CardData", "sendToInsightlyCrm; SUCC: " + result[1], 5);
					insightlyAttachAllFiles(context, apikey, result[1], isLead);
					return true;
				}
			}
	
			// Reached after any outcome that is not a success. The code recorded comes from
			// whichever attempt ran last, and a non-numeric code throws into the catch.
			int code = Integer.parseInt(result[0]);
			ErrorLog.set(code, "", result[1], false, ErrorLog.TypeTask.SAVE);
		}catch (Exception e)
		{
			Log.e("CardData", "sendToInsightlyCrm; Error code: " + result[0] + "; message: " + result[1]);
		}
		return false;
	}

	/**
	 * The Attach field holds a JSON array of objects with filePath and cardNote. Each file is
	 * uploaded on its own to the lead or contact whose id is read from the create response. Upload
	 * results are ignored, and a parse error ends the loop through the catch.
	 */
	private void insightlyAttachAllFiles(Context context, String apikey, String json, boolean isLead) {
		try {
			String filePaths = getField("Attach", 0);
			if (TextUtils.isEmpty(filePaths)) {
				return;
			}
			JSONObject jsonObject = new JSONObject(json);
			// LEAD_ID or CONTACT_ID is read according to isLead. If it is missing, -1 is returned
			// and nothing is uploaded.
			long contact_id = isLead ? jsonObject.optLong("LEAD_ID", -1) : jsonObject.optLong("CONTACT_ID", -1);
			if (contact_id == -1)	return;

			String id = contact_id + "";

			JSONArray jsonAttachArr = new JSONArray(filePaths);

			String fileName = null;
			if (jsonAttachArr.length() > 0) {
				for (int i = 0; i < jsonAttachArr.length(); i++) {
					JSONObject jsonItem = jsonAttachArr.getJSONObject(i);
					if (jsonItem == null) {
						Log.e("CardData", "insightlyAttachAllFiles; attach file null json: item " + i);
						continue;
					}

					// optString gives an empty string when the key is absent, so the upload is
					// still attempted with that value.
					String filePath = jsonItem.optString("filePath");
					String cardNote = jsonItem.optString("cardNote");

					fileName = String.format("%s_%d.", cardNote, i);
					insightlyAttachFiles(context, apikey, filePath, id,  isLead);
				}
			}

		} catch(Exception e) {
			Log.e("CardData", "insightlyAttachAllFiles; E56: " + e.getMessage());
		}
	}

	/**
	 * Uploads one file as the multipart part "file" to the FileAttachments list of a lead or
	 * contact. Returns true only on HTTP 201.
	 */
	private boolean insightlyAttachFiles(Context context, String apikey, String filePath, String id, boolean isLead) throws Exception {
		String url = "https://api.insight.ly/v2.2/" + (isLead ? "Leads/" : "Contacts/") + id + "/FileAttachments";
		Log.d("CardData", "insightlyAttachFiles; url = " + url, 5);

		try {
			RestClient restClient = new RestClient(url);
			restClient.addHeader("Content-Type", "application/json;charset=UTF-8");
			// Basic auth carries the API key Base64-encoded. NO_WRAP keeps the encoded value on
			// one line so the header is not split.
			restClient.addHeader("Authorization", "Basic " + Base64.encodeToString(apikey.getBytes(), Base64.NO_WRAP));

			restClient.addMultipartFilePart("file", filePath);

			restClient.execute(7);

			String response = restClient.getResponse();
			int code = restClient.getResponseCode();

			Log.d("CardData", "insightlyAttachFiles; response = " + response + " code = " + code, 5);

			switch (code) {
				case 201:
					return true;
			}
		} catch (Exception e) {
			Log.e("CardData", "insightlyAttachFiles; E: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Always appends the element, but gives it a text node only for a non-empty value. A null or
	 * empty value therefore yields an empty element.
	 */
	private void addItemToXmlForHighriseCrm(Document doc, Element elRoot, String node, String value) throws Exception {
		Element elItem = doc.createElement(node);
		if(!TextUtils.isEmpty(value)) elItem.appendChild(doc.createTextNode(value));
		elRoot.appendChild(elItem);
	}

	private void addItemExToXmlForHighriseCrm(Document doc, Element elRoot, String node, String attr1, String val1, String attr2, String val2) throws Exception {
		Element eTemp = doc.createElement(node);
		elRoot.appendChild(eTemp);
		
		addItemToXmlForHighriseCrm(doc, eTemp, attr1, val1);
		addItemToXmlForHighriseCrm(doc, eTemp, attr2, val2);
	}
	
	/**
	 * The three-child variant of the helper above, used for messengers so that protocol can be
	 * added.
	 */
	private void addItemEx2ToXmlForHighriseCrm(Document doc, Element elRoot, String node, String attr1, String val1, String attr2, String val2, String attr3, String val3) throws Exception {
		Element eTemp = doc.createElement(node);
		elRoot.appendChild(eTemp);
		
		addItemToXmlForHighriseCrm(doc, eTemp, attr1, val1);
		addItemToXmlForHighriseCrm(doc, eTemp, attr2, val2);
		addItemToXmlForHighriseCrm(doc, eTemp, attr3, val3);
	}

	/**
	 * Returns true only when the people endpoint answers 201. The steps are: check the table
	 * pairs, log in, build the XML, post it with basic auth. A rejected email stops the send
	 * before any request is made.
	 */
	private boolean sendToHighriseCrm(Context context, String user, String password, String url) throws Exception {
		if(bcrFieldsForHighriseCrmMain.length!=crmFieldsForHighriseCrmMain.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length");
			return false;
		}
		if(bcrFieldsForHighriseEmailsCrm.length!=crmFieldsForHighriseEmailsCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length");
			return false;
		}
		if(bcrFieldsForHighrisePhonesCrm.length!=crmFieldsForHighrisePhonesCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length");
			return false;
		}
		if(bcrFieldsForHighriseWebCrm.length!=crmFieldsForHighriseWebCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length");
			return false;
		}
		if(bcrFieldsForHighriseMessengersCrm.length!=crmFieldsForHighriseMessengersCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length");
			return false;
		}
		if(bcrFieldsForHighriseTwitterCrm.length!=crmFieldsForHighriseTwitterCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length");
			return false;
		}
		if(bcrFieldsForHighriseAddressesCrm.length!=crmFieldsForHighriseAddressesCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length");
			return false;
		}
		if(bcrFieldsForHighriseCustomCrm.length!=crmFieldsForHighriseCustomCrm.length) {
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length");
			return false;
		}
		
		// The login result serves as the basic-auth user together with the password when posting
		// below. An empty result aborts the send.
		String session_id = Crm.highriseCrmLogin(context, user, password, url, false);
		if(TextUtils.isEmpty(session_id)) return false;
		Log.d("CardData", "sendToHighriseCrm; sessionid received", 5);
		
		String strRequestXML = "";
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			
			Element elRoot = doc.createElement("person");
			doc.appendChild(elRoot);
			
			// Walks the main table in order, so the order of elements follows the order of the
			// array.
			for(int i=0; i<bcrFieldsForHighriseCrmMain.length; i++) {
				String sOut = getField(bcrFieldsForHighriseCrmMain[i], 0);
				
				// Custom fields are appended straight after the description text with no
				// separator. For example, "Met at fair" with JobDepartment Sales and Status Hot
				// gives "Met at fairDepartment: Sales; \rStatus: Hot; \r".
				if(bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase("Description")) {
					for(int sub=0; sub<bcrFieldsForHighriseCustomCrm.length; sub++) {
						String sTemp = getField(bcrFieldsForHighriseCustomCrm[sub], 0);
						if(!TextUtils.isEmpty(sTemp)) 
							sOut += crmFieldsForHighriseCustomCrm[sub] + ": " + sTemp + "; \r";
					}
				} else if(bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase("linkedin")) {
					// A bare handle such as jdoe gets the profile URL prefix. A value that already
					// contains linkedin.com is left unchanged.
					if(!TextUtils.isEmpty(sOut) && !sOut.contains("linkedin.com")) sOut = "http://www.linkedin.com/in/" + sOut;
				}
				
				// Empty values are skipped, so the main section has no empty elements.
				if(TextUtils.isEmpty(sOut))
					continue;
				
				addItemToXmlForHighriseCrm(doc, elRoot, crmFieldsForHighriseCrmMain[i], sOut);
			}
			
			// contact-data is always appended, even if no group below adds anything to it.
			Element eRoot = doc.createElement("contact-data");
			elRoot.appendChild(eRoot);
			Element eEmails = null;
			for(int i=0; i<bcrFieldsForHighriseEmailsCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighriseEmailsCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				// Each group element is created on its first non-empty value, so groups without
				// data never appear.
				if(eEmails==null) {
					eEmails = doc.createElement("email-addresses");
					eRoot.appendChild(eEmails);
				}
				if (!Utils.isEmailValid(sOut)) {
					String[] emails = sOut.split(" ");
					if(emails.length > 1) {
						if(Utils.isEmailValid(emails[0])) {
							sOut = emails[0];
						} else {
							NEED_SEND_ERROR = false;
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "", true, ErrorLog.TypeTask.SAVE);
							return false;
						} 
					} else {
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + sOut, "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				}
					
				
				addItemExToXmlForHighriseCrm(doc, eEmails, "email-address", "location", crmFieldsForHighriseEmailsCrm[i], "address", sOut);
			}
			
			Element ePhones = null;
			for(int i=0; i<bcrFieldsForHighrisePhonesCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighrisePhonesCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				if(ePhones==null) {
					ePhones = doc.createElement("phone-numbers");
					eRoot.appendChild(ePhones);
				}
				
				addItemExToXmlForHighriseCrm(doc, ePhones, "phone-number", "location", crmFieldsForHighrisePhonesCrm[i], "number", sOut);
			}
			
			Element eWeb = null;
			for(int i=0; i<bcrFieldsForHighriseWebCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighriseWebCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				if(eWeb==null) {
					eWeb= doc.createElement("web-addresses");
					eRoot.appendChild(eWeb);
				}
				
				addItemExToXmlForHighriseCrm(doc, eWeb, "web-address", "location", crmFieldsForHighriseWebCrm[i], "url", sOut);
			}
			
			Element eMessengers = null;
			for(int i=0; i<bcrFieldsForHighriseMessengersCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighriseMessengersCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				if(eMessengers==null) {
					eMessengers= doc.createElement("instant-messengers");
					eRoot.appendChild(eMessengers);
				}
				
				addItemEx2ToXmlForHighriseCrm(doc, eMessengers, "instant-messenger", "location", crmFieldsForHighriseMessengersCrm[i], "address", sOut, "protocol", bcrFieldsForHighriseMessengersCrm[i]);
			}
			
			Element eTwitter = null;
			for(int i=0; i<bcrFieldsForHighriseTwitterCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighriseTwitterCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				if(eTwitter==null) {
					eTwitter = doc.createElement("twitter-accounts");
					eRoot.appendChild(eTwitter);
				}
				
				addItemExToXmlForHighriseCrm(doc, eTwitter, "twitter-account", "location", crmFieldsForHighriseTwitterCrm[i], "username", sOut);
			}
			
			Element eAddress = null;
			Element eAddr = null;
			// Address parts share the single address element created with the first non-empty
			// part.
			for(int i=0; i<bcrFieldsForHighriseAddressesCrm.length; i++) {
				String sOut = getField(bcrFieldsForHighriseAddressesCrm[i], 0);
				if(TextUtils.isEmpty(sOut))
					continue;

				if(eAddress==null) {
					eAddress = doc.createElement("addresses");
					eRoot.appendChild(eAddress);
					
					eAddr = doc.createElement("address");
					eAddress.appendChild(eAddr);
				}
				
				addItemToXmlForHighriseCrm(doc, eAddr, crmFieldsForHighriseAddressesCrm[i], sOut);
			}
			// The Work location is added last, and only if at least one address part was written.
			if(eAddr != null)
				addItemToXmlForHighriseCrm(doc, eAddr, "location", "Work");
			
			// An identity Transformer serializes the DOM tree into the request body string.
			DOMSource source = new DOMSource(doc);
			StringWriter strResult = new StringWriter();
			StreamResult result =  new StreamResult(strResult);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(source, result);
			strRequestXML = strResult.toString();
			Log.d("CardData", "sendToHighriseCrm; XML = " + strRequestXML, 7);
		} catch (ParserConfigurationException pce)
        {
        	Log.e("CardData", "sendToHighriseCrm; E1: " + pce.getMessage());
        } catch(TransformerException tfe)
        {
        	Log.e("CardData", "sendToHighriseCrm; E2: " + tfe.getMessage());
        }
		
		// The endpoint is derived from the account URL and people.xml through a Crm helper.
		String strUrl = Crm.getHighriseCrmApiUrl(url, "people.xml");
		RestClient restClient = new RestClient(strUrl);
		restClient.addBaseAuthorization(session_id, password);
		restClient.addHeader("Content-Type", "application/xml");
		restClient.setXML(strRequestXML);
		try
		{
			// A request that throws ends the send with false and leaves no ErrorLog entry.
			restClient.execute(4);
		} catch (Exception ex)
		{
			Log.e("CardData", "sendToHighriseCrm; E: " + ex.getMessage() + "; code - " + restClient.getResponseCode(), 1);
			return false;
		}

		// Removes the first U+FEFF byte-order mark from the body before it is logged or stored.
		String sResp = restClient.getResponse().replaceFirst("\uFEFF", ""); 
		Log.d("CardData", "sendToHighriseCrm; response = " + sResp + "; code - " + restClient.getResponseCode(), 5);
		
		int errcode = restClient.getResponseCode();

		switch (errcode)
		{
			// Only 201 counts as success. Every other code is recorded with the cleaned response
			// body.
			case 201:
				return true;
			default:
				ErrorLog.set(restClient.getResponseCode(), "", "", sResp, false, ErrorLog.TypeTask.SAVE);
				break;
		}
		
		return false;
	}
}
