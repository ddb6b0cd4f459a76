/*
 * Keeps one business card's data: contact fields, location and custom-data state, and static
 * tables that pair card field names with CRM field names by index. Tagged text enters through
 * setDataFromText and a MeCard through setdataFromMeCard. Both hand each value to setData under
 * one of the field-name constants, while the Validate helpers clean phone numbers, emails and
 * messenger or social names. storageDataTime records when input was last taken, and
 * clear empties the contact fields and custom data but keeps the location and settings fields. The
 * validation flags and countryDef decide how ValidatePhoneNumber formats numbers.
 */
package com.fenvidex.businesscardreader;

import android.location.Location;
import android.text.TextUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fenvidex.meCard.MeCard;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.fenvidex.meCard.MeCardParser;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import com.fenvidex.businesscardreader.billing.Billing;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import java.util.Iterator;
import org.json.JSONArray;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.io.File;
import java.io.UnsupportedEncodingException;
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
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import android.content.Intent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.transform.TransformerFactoryConfigurationError;
import org.json.XML;

/**
 * Holds the data of one business card: contact fields, location info, custom data
 * and the field-mapping tables used for CRM exports.
 */
public class CardData {

	/**
	 * Field-name keys passed as the first argument to setData; _Work, _Mobile and _Fax are also
	 * the three phone slots filled in order by setdataFromMeCard.
	 */
	public static final String _FirstName = "FirstName";
	public static final String _MiddleName = "MiddleName";
	public static final String _LastName = "LastName";
	public static final String _Fax = "Fax";
	public static final String _Mobile = "Mobile";
	public static final String _Work = "Work";
	public static final String _Company = "Company";
	public static final String _JobDepartment = "JobDepartment";
	public static final String _JobPosition = "JobPosition";
	public static final String _Web = "Web";
	public static final String _Email = "Email";
	public static final String _StreetAddress = "StreetAddress";
	public static final String _City = "City";
	public static final String _Region = "Region";
	public static final String _ZipCode = "ZipCode";
	public static final String _Country = "Country";
	public static final String _Description = "Description";
	public static final String _DescrWithoutUrls = "DescrWithoutUrls";
	public static final String _Note = "Note";

	public static final String ABOUT_COMPANY_NOTE = "AboutCompany";
	public static final String IMG_NOTE = "ImgNote";
	public static final String VOICE_NOTE = "VoiceNote";
	/**
	 * These lowercase keys match the lowercase entries of instantMessengers, so setDataFromText
	 * can pass a found messenger name such as "skype" straight to setData as the key.
	 */
	public static final String _facebook = "facebook";
	public static final String _twitter = "twitter";
	public static final String _linkedin = "linkedin";
	public static final String _skype = "skype";


	public static boolean NEED_SEND_ERROR = true;

	private final static String LOG_TAG = "CardData";
	/**
	 * Matched against source lines after they are lowercased with Locale.US, so every entry must
	 * be lowercase to be found.
	 */
	private static final String[] instantMessengers = new String[] {
			"skype"};
	/**
	 * Parallel by index with socialNetworksShort: both hold the same three networks in the same
	 * order.
	 */
	private static final String[] socialNetworks = new String[] {
			"facebook.com", "twitter.com", "linkedin.com"};
	private static final String[] socialNetworksShort = new String[] {
			"facebook", "twitter", "linkedin"};

	/**
	 * 1000 * 60 * 10 = 600000 milliseconds.
	 */
	private static final long LOCATION_TIME_DIFF_MILSEC = 1000 * 60 * 10; // 10 min

	private final static String CST_FIELD_DELIM = "!#!"; // CustomField delimiter

	private static final String CAPSULE_ADR = "address";
	private static final String CAPSULE_EMAIL = "email";
	private static final String CAPSULE_PH = "ph";
	private static final String CAPSULE_WEB = "website";

	private static final String FIELD_COMPONENT_TAG = "fieldComponent";
	private static final String FIELD_TAG = "field";
	private static final String TYPE_TAG = "type";
	private static final String VALUE_TAG = "value";

	// Field mappings: card field names and the matching CRM field names
	private static final String[] bcrFieldsForBpmCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
			"Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};
	/**
	 * Pairs by index with both crmFieldsForLeadOroCrm and crmFieldsForContactOroCrm; all three
	 * hold 20 entries, so an entry added here must be added to both at the same position.
	 */
	private static final String[] bcrFieldsForOroCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
			"skype", "twitter", "facebook", "linkedin", "Description"};
	/**
	 * Several card fields share one CRM name: Work, Mobile and Fax all map to phoneNumber, and the
	 * four social fields at indexes 15 to 18 all map to soc.
	 */
	private static final String[] crmFieldsForLeadOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
			"phoneNumber", "phoneNumber", "JobDepartment", "jobTitle", "companyName", "website", "email",
			"address street", "address city", "address region", "address postalCode", "soc", "soc", "soc", "soc",
			"notes"};
	/**
	 * Unlike the lead table, Fax maps to fax here and each social field keeps its own name; at
	 * index 18 linkedin becomes linkedIn.
	 */
	private static final String[] crmFieldsForContactOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
			"phoneNumber", "fax", "JobDepartment", "jobTitle", "companyName", "website", "email", "address street",
			"address city", "address region", "address postalCode", "skype", "twitter", "facebook", "linkedIn",
			"description"};
	private static final String[] bcrFieldsForPipelineDealsCrm = {"MiddleName", "FirstName", "LastName", "Work",
			"Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
			"Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
	/**
	 * Both PipelineDeals tables hold 21 entries; for example index 16 maps the card field skype to
	 * instant_message.
	 */
	private static final String[] crmFieldsForPipelineDealsCrm = {"MiddleName", "first_name", "last_name", "phone",
			"mobile", "fax", "JobDepartment", "position", "company_name", "website", "email", "work_address_1",
			"work_city", "work_state", "work_postal_code", "work_country", "instant_message", "twitter", "facebook_url",
			"linked_in_url", "summary"};
	private static final String[] bcrFieldsForSolveCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
			"Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
	/**
	 * All five address parts, StreetAddress through Country at indexes 11 to 15, map to the single
	 * name address.
	 */
	private static final String[] crmFieldsForSolveCrm = {"MiddleName", "firstname", "lastname", "businessphonemain",
			"cellularphone", "businessfax", "JobDepartment", "jobtitle", "company_name", "website", "businessemail",
			"address", "address", "address", "address", "address", "skype", "twitter", "facebook", "linked",
			"background"};
	private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
			"Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
	/**
	 * Card order differs from most tables here: Home sits between Mobile and Fax, and Company
	 * comes before JobPosition; crmFieldsForSuiteCrm follows the same order, 19 entries each.
	 */
	private static final String[] bcrFieldsForSuiteCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
			"Home", "Fax", "Company", "JobPosition", "JobDepartment", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "LeadSource", "DescrWithoutUrls"};
	private static final String[] crmFieldsForSuiteCrm = {"MiddleName", "first_name", "last_name", "phone_work",
			"phone_mobile", "phone_home", "phone_fax", "account_name", "title", "department", "website", "email1",
			"primary_address_street", "primary_address_city", "primary_address_state", "primary_address_postalcode",
			"primary_address_country", "lead_source", "description"};
	private static final String[] bcrFieldsForVtigerCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
			"Fax", "Company", "JobPosition", "JobDepartment", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "Description"};
	/**
	 * 17 entries matching bcrFieldsForVtigerCrm by index; for example StreetAddress at index 11
	 * maps to lane.
	 */
	private static final String[] crmFieldsForVtigerCrm = {"MiddleName", "firstname", "lastname", "phone", "mobile",
			"fax", "company", "title", "department", "website", "email", "lane", "city", "state", "code", "country",
			"description"};
	/**
	 * Highrise is split into groups (main, emails, phones, web, messengers, twitter, addresses,
	 * custom), each with its own card and CRM arrays of equal length.
	 */
	private static final String[] bcrFieldsForHighriseCrmMain = {"FirstName", "LastName", "JobPosition", "Company",
			"linkedin", "Description"};
	private static final String[] crmFieldsForHighriseCrmMain = {"first-name", "last-name", "title", "company-name",
			"linkedin_url", "background"};
	private static final String[] bcrFieldsForHighriseEmailsCrm = {"Email"};
	private static final String[] crmFieldsForHighriseEmailsCrm = {"Work"};
	private static final String[] bcrFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};
	/**
	 * The phones group uses the same four names on both sides.
	 */
	private static final String[] crmFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};
	private static final String[] bcrFieldsForHighriseWebCrm = {"Web"};
	private static final String[] crmFieldsForHighriseWebCrm = {"Work"};
	private static final String[] bcrFieldsForHighriseMessengersCrm = {"Skype"};
	private static final String[] crmFieldsForHighriseMessengersCrm = {"Work"};
	private static final String[] bcrFieldsForHighriseTwitterCrm = {"twitter"};
	private static final String[] crmFieldsForHighriseTwitterCrm = {"Personal"};
	private static final String[] bcrFieldsForHighriseAddressesCrm = {"StreetAddress", "City", "Region", "ZipCode",
			"Country"};
	private static final String[] crmFieldsForHighriseAddressesCrm = {"street", "city", "state", "zip", "country"};
	/**
	 * Four entries each; for example JobDepartment maps to Department and LeadSource to Source.
	 */
	private static final String[] bcrFieldsForHighriseCustomCrm = {"JobDepartment", "facebook", "LeadSource", "Status"};
	private static final String[] crmFieldsForHighriseCustomCrm = {"Department", "Facebook", "Source", "Status"};
	private static final String[] bcrFieldsForBaseCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"Company", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
			"twitter", "facebook", "linkedin", "Description"};
	/**
	 * 20 entries each; this pair has no JobDepartment, so Company maps to organization_name at
	 * index 6.
	 */
	private static final String[] crmFieldsForBaseCrm = {"MiddleName", "first_name", "last_name", "phone", "mobile",
			"fax", "organization_name", "title", "website", "email", "line1", "city", "state", "postal_code", "country",
			"skype", "twitter", "facebook", "linkedin", "description"};
	private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
			"Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};
	private static final String[] bcrFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Work",
			"Mobile", "Fax", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region",
			"ZipCode", "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"};
	/**
	 * 20 entries matching bcrFieldsForSalesForceCrm by index; for example DescrWithoutUrls maps to
	 * Description and LeadStatus to Status.
	 */
	private static final String[] crmFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company",
			"Phone", "MobilePhone", "Fax", "Department", "Title", "Website", "Email", "Street", "City", "State",
			"PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"};
	private static final String[] bcrFieldsForMegaplanCrm = {"FirstName", "LastName", "MiddleName", "Company",
			"JobDepartment", "JobPosition", "Work", "Mobile", "Fax", "Email", "Skype", "Facebook", "Twitter", "Web",
			"StreetAddress", "City", "Region", "ZipCode", "Country", "Description"};
	/**
	 * Work, Mobile and Fax all map to Phones, and the five address parts map to adr.
	 */
	private static final String[] crmFieldsForMegaplanCrm = {"FirstName", "LastName", "MiddleName", "ParentCompany",
			"JobDepartment", "Position", "Phones", "Phones", "Phones", "Email", "Skype", "Facebook", "Twitter", "Site",
			"adr", "adr", "adr", "adr", "adr", "Description"};
	private static final String[] bcrFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName", "Work",
			"Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City",
			"Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
	/**
	 * 21 entries; the four social fields at indexes 16 to 19 all map to soc.
	 */
	private static final String[] crmFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName", "Phone1 Work",
			"Phone2 Mobile", "Fax1 Work", "CompanyID", "department", "JobTitle", "Website", "Email", "StreetAddress1",
			"City", "State", "PostalCode", "Country", "soc", "soc", "soc", "soc", "ContactNotes"};

	private String locationStr = "";
	private String locationUrlStr = "";
	private String locationFullAddress = "";
	private boolean isSeekLocationFullAddress = false;
	private String timeStamp = "";
	/**
	 * Default region handed to PhoneNumberUtil.parse; it only matters for numbers that do not
	 * start with a plus sign.
	 */
	private String countryDef = "";
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";
	private boolean bValidatePhoneNumber = true;
	private boolean bValideteWebSite = true;
	/**
	 * When true, every number is parsed and put in international form, not only those that started
	 * with a plus marker.
	 */
	private boolean bAddCountryCodeToPhoneNumber = true;
	private String[] arrExcludeSalesForceFld = null;

	/**
	 * Set together with cstmFieldItem by setCstmFieldsItemsList; the list reference is stored as
	 * given, not copied, and clear sets it to null.
	 */
	private List<Object> cstmItemsList;
	private int cstmFieldItem = 0;
	private Location locationGPS = null;
	private Location locationNetwork = null;


	/**
	 * The suffix spells the i as U+0456, so it never equals a key written with a plain ASCII i.
	 */
	private static final String CST_SERVICE_ARR_SUFFIX = "_serv\u0456ce"; // special symbol /"\u0456"

	// Fields data
	private long storageDataTime = 0;
	private String AuthorInfo = "";
	private String FullName = "";
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	private String Attach = "";
	/**
	 * Phone fields are package-private while the other contact fields are private.
	 */
	String Work = "";
	String Home = "";
	String Mobile = "";
	String Fax = "";
	private String Company = "";
	private String Job = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String Address = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";
	private String Email = "";
	private String Web = "";
	private String Note = "";

	private String  VoiceNote = "";
	private String  ImgNote = "";
	private String  ImgNote1 = "";
	private String  AboutCompanyNote = "";

	private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";
	private String Sourse = ""; // BCR first recognize text
	/**
	 * Holds the custom name-value pairs; clear empties it through clearCustomData.
	 */
	private ArrayList<NameValuePair> customDataArray = new ArrayList<>();

	/**
	 * Always returns false; a null string returns at once, any other string only updates
	 * storageDataTime.
	 */
	public boolean setDataFromJson(String jsonStr) {
		boolean isUpd = false;
		if (jsonStr == null) {
			return isUpd;
		}
		storageDataTime = (new Date()).getTime();

		return isUpd;
	}

	/**
	 * Returns the number unchanged when validation is off and "" for null or empty input;
	 * otherwise it maps look-alike letters to digits, keeps only digits and plus signs, and
	 * formats through libphonenumber.
	 */
	private String ValidatePhoneNumber(String phoneNumber) {
		if (!bValidatePhoneNumber) {
			return phoneNumber;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			return "";
		}
		String strPhoneNumberFirstSymb = phoneNumber.trim().substring(0, 1);
		boolean isPlus = false;
		// A leading minus, asterisk or caret is taken as a plus sign; a real leading plus does not
		// set isPlus but survives the digit filter below.
		if (strPhoneNumberFirstSymb.matches("[-*^]")) {
			isPlus = true;
		}

		// Letters that look like digits become digits, e.g. "5O5-l23" becomes "505-123" and then
		// "505123" after the filter.
		String phNumner = phoneNumber.replaceAll("[oO]", "0");
		phNumner = phNumner.replaceAll("[liI]", "1");
		// Trace: "-44 2O7" gives "-44 207", then "44207", then "+44207" because of the minus
		// marker.
		String newPhNumner = phNumner.replaceAll("[^\\d+]", "");

		if (isPlus) {
			newPhNumner = "+" + newPhNumner;
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			String phoneNumFormat = newPhNumner;
			// the number is formatted in international form (with country code) when it starts with a
			// marker symbol or when adding the country code is enabled
			if (isPlus || bAddCountryCodeToPhoneNumber) {
				// Parsing uses countryDef as the region for numbers without a leading plus; when
				// neither condition holds, the digits are returned unformatted.
				phoneNumFormat = phoneUtil.format(phoneUtil.parse(phoneNumFormat, countryDef),
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			}
			newPhNumner = phoneNumFormat;
		} catch (NumberParseException e) {
			Log.e(LOG_TAG, "ValidatePhoneNumber; E: " + e.getMessage());
		}

		Log.d(LOG_TAG, "ValidatePhNumber; phNumner=" + phNumner + "; newPhNumner=" + newPhNumner + "; isPlus - " + isPlus, 8);
		return newPhNumner;
	}

	public boolean isLocationStrEmpty() {
		// True for both null and "".
		return TextUtils.isEmpty(locationStr);
	}

	private String ValidateEmail(String emailAddress) {
		if (TextUtils.isEmpty(emailAddress)) {
			return "";
		}
		String newEmail = emailAddress;
		newEmail = newEmail.replaceAll("[^A-Za-z0-9._@\\-]", "");
		Log.d(LOG_TAG, "ValidateEmail; email=" + emailAddress + "; newEmail=" + newEmail + ";", 8);
		return newEmail;
	}

	/**
	 * Same character filter as ValidateEmail; setDataFromText feeds it the text after the
	 * messenger name, e.g. ": jdoe.work" trimmed gives "jdoe.work".
	 */
	private String ValidateInstantMessenger(String instantMessenger) {
		if (TextUtils.isEmpty(instantMessenger)) {
			return "";
		}
		String newEmail = instantMessenger;
		newEmail = newEmail.replaceAll("[^A-Za-z0-9._@\\-]", "");
		Log.d(LOG_TAG, "ValidateInstantMessenger; instantMessenger=" + instantMessenger + "; newEmail=" + newEmail + ";", 8);
		return newEmail;
	}

	/**
	 * Keeps ASCII letters and digits only, so dots, underscores and hyphens are dropped as well.
	 */
	private String ValidateSocialNetworksName(String instantMessenger) {
		if (TextUtils.isEmpty(instantMessenger)) {
			return "";
		}
		String newEmail = instantMessenger;
		newEmail = newEmail.replaceAll("[^A-Za-z0-9]", "");
		Log.d(LOG_TAG, "ValidateSocialNetworksName; instantMessenger=" + newEmail + "; newEmail=" + newEmail + ";", 8);
		return newEmail;
	}

	/**
	 * Resets contact fields, locationFullAddress, custom data and the custom items list; location
	 * strings, validation flags, timestamps, ImgNote1, AuthorInfo and cstmFieldItem keep their
	 * values.
	 */
	public void clear() {
		FullName = "";
		FirstName = "";
		LastName = "";
		MiddleName = "";
		ExtraName = "";
		Attach = "";
		Work = "";
		Home = "";
		Mobile = "";
		Fax = "";

		Company = "";
		Job = "";
		JobPosition = "";
		JobDepartment = "";
		Address = "";
		ZipCode = "";
		Country = "";
		Region = "";
		City = "";
		StreetAddress = "";
		Email = "";
		Web = "";
		Note = "";
		VoiceNote = "";
		ImgNote = "";
		AboutCompanyNote = "";
		skype = "";
		facebook = "";
		twitter = "";
		linkedin = "";
		Sourse = "";
		locationFullAddress = "";

		clearCustomData();

		cstmItemsList = null;
	}

	public void setCstmFieldsItemsList(List<Object> cstmFieldsItemsList, int cstmFieldItem) {
		this.cstmItemsList = cstmFieldsItemsList;
		this.cstmFieldItem = cstmFieldItem;
	}

	/**
	 * Parses "Tag: value" text into the card fields; values that are not accepted are tried as Web
	 * or social networks, and messengers are searched in the source text.
	 *
	 * return false only if the text is null, else true
	 */
	public boolean setDataFromText(String currentLineTxt) {
		if (currentLineTxt == null) {
			return false;
		}

		// Every later step works on these lines; a value may span several lines until the next
		// colon line or a blank separator.
		String[] lines = currentLineTxt.split("\\r?\\n");
		ArrayList<String> webList = new ArrayList<>();

		String currValue = "";

		String currTag = "";

		for (String currLine : lines) {
			currLine = currLine.replaceAll("\n", "").replaceAll("\r", "").trim();

			// An empty or whitespace-only line flushes the pending section.
			if (TextUtils.isEmpty(currLine)) {
				if (!TextUtils.isEmpty(currTag) && !TextUtils.isEmpty(currValue)) {
					boolean isDataAccepted = setDataCheckWeb(currTag, currValue);
					if (!isDataAccepted) {
						webList.add(currValue); // will try to save as Web in the future
					}
				}

				currTag = "";
				currValue = "";
				continue;
			}

			if (currLine.contains(":")) { // new Delim
				// save previous section
				if (!TextUtils.isEmpty(currTag) && !TextUtils.isEmpty(currValue)) {
					boolean isDataAccepted = setDataCheckWeb(currTag, currValue);
					if (!isDataAccepted) {
						webList.add(currValue); // will try to save as Web in the future
					}
				}

				int pos = currLine.indexOf(":");
				currTag = currLine.substring(0, pos).trim();
				currValue = currLine.substring(pos + 1, currLine.length()).trim();
				continue;
			}

			// Continuation lines join the value with a space; lines before the first tag are
			// dropped.
			if (!TextUtils.isEmpty(currTag)) {
				currValue += " " + currLine;
				continue;
			}
		}

		// last lines;
		if (!TextUtils.isEmpty(currTag) && !TextUtils.isEmpty(currValue)) {
			boolean isDataAccepted = setDataCheckWeb(currTag, currValue);
			if (!isDataAccepted) {
				webList.add(currValue); // will try to save as Web in the future
			}
		}
		// Try to save web
		if (webList.size() == 1) {
			setData(_Web, webList.get(0), true);
		} else {
			int countWeb = 0;
			// if it will be just URL-s
			for (int i = 0; i < webList.size(); i++) {
				boolean isSocialNetworkAdded = seekSocialNetwork(webList.get(i));
				if (!isSocialNetworkAdded) {
					countWeb++;
					setData(_Web, webList.get(i), true);
				}
			}

			// if no one data was acceptrd
			if (countWeb == 0 && webList.size() > 0) {
				setData(_Web, webList.get(0), true);
			}
		}

		storageDataTime = (new Date()).getTime();

		// the text after the "Text:" key replaces Sourse
		String keyStr = "Text:";
		int indTexr = currentLineTxt.indexOf(keyStr);
		// Everything after the first "Text:", later lines included, replaces Sourse; without one
		// Sourse keeps its earlier value.
		if (indTexr >= 0) {
			String textPart = currentLineTxt.substring(indTexr + keyStr.length());

			Sourse = textPart;
			Log.i(LOG_TAG, "setDataFromText; text = " + Utils.subStr(Sourse, 10, true), 7);
		}

		// seek instant messengers and social networks in the source text
		if (!TextUtils.isEmpty(Sourse)) {
			for (String srcLine : Sourse.split("\\r?\\n")) {
				if (srcLine == null) {
					continue;
				}
				// Lowercasing lets the lowercase messenger names match "Skype" or "SKYPE" in the
				// text.
				String line = srcLine.replaceAll("\n", "").replaceAll("\r", "").trim().toLowerCase(Locale.US);
				if (TextUtils.isEmpty(line)) {
					continue;
				}
				for (String messenger : instantMessengers) {
					if (line.contains(messenger)) {
						// The messenger value is whatever follows the messenger name on that line,
						// trimmed and filtered.
						setData(messenger, ValidateInstantMessenger(line.substring(line.indexOf(messenger) + messenger.length()).trim()), true);
						break;
					}
					// Runs inside the messenger loop, so it is tried once for each messenger name
					// the line lacks.
					if (seekSocialNetwork(line)) {
						break;
					}
				}
			}
		}

		fixAbyErr();
		return true;
	}

	/**
	 * Returns true when at least one MeCard field was counted; a null meCard throws at the first
	 * getter, is caught, and gives false.
	 */
	private boolean setdataFromMeCard(MeCard meCard) {
		boolean isdataSet = true;
		int dataSetCount = 0;
		boolean isFullNameSet = false;
		try {
			// Surname Might not be
			if (!TextUtils.isEmpty(meCard.getSurname())) {
				dataSetCount ++;
				setData(_LastName, Utils.trimAllW(meCard.getSurname()), false);
				isFullNameSet = true;
			}

			if (!TextUtils.isEmpty(meCard.getName())) {
				dataSetCount ++;
				String MeCradFullName = meCard.getName().trim();
				if (!isFullNameSet) {
					// Without a surname the name splits at its last space: "Anna Maria Lopez"
					// gives FirstName "Anna Maria" and LastName "Lopez"; a one-word name is
					// counted but not stored.
					int pos = MeCradFullName.lastIndexOf(" ");
					if (MeCradFullName.contains(" ")) {
						setData(_FirstName, Utils.trimAllW(MeCradFullName.substring(0, pos)), false);
						setData(_LastName, Utils.trimAllW(MeCradFullName.substring(pos + 1, MeCradFullName.length())), false);
					}
				} else {
					setData(_FirstName, Utils.trimAllW(MeCradFullName), false);
				}
			}
			if (!TextUtils.isEmpty(meCard.getAddress())) {
				dataSetCount ++;
				setData(_StreetAddress, Utils.trimAllW(meCard.getAddress()), false);
			}
			if (!TextUtils.isEmpty(meCard.getEmail())) {
				dataSetCount ++;
				setData(_Email, Utils.trimAllW(meCard.getEmail()), false);
			}
			if (!TextUtils.isEmpty(meCard.getOrg())) {
				dataSetCount ++;
				// Org, Url and Note are passed without trimAllW, unlike the name, address and
				// email fields.
				setData(_Company, meCard.getOrg(), false);
			}
			if (!TextUtils.isEmpty(meCard.getUrl())) {
				dataSetCount ++;
				setData(_Web, meCard.getUrl(), false);
			}
			if (!TextUtils.isEmpty(meCard.getNote())) {
				dataSetCount ++;
				setData(_Note, meCard.getNote(), false);
			}
			List<String> phoneNumbers = meCard.getTelephones();
			if (phoneNumbers != null && phoneNumbers.size() > 0) {
				// Numbers fill Work, Mobile and Fax in order; with four numbers the fourth is
				// dropped.
				String[] fileds = new String[] {_Work, _Mobile, _Fax};
				for (int i = 0; i < Math.min(fileds.length, phoneNumbers.size()); i++) {
					dataSetCount ++;
					setData(fileds[i], phoneNumbers.get(i), false);
				}
			}
		} catch (Exception e) {
			// Any exception stops the remaining fields, but the fields counted before it still
			// make the result true.
			Log.e(LOG_TAG, "setdataFromMeCard; E " + e.getMessage());
		}

		isdataSet = dataSetCount <= 0 ? false : true;
		return isdataSet;
	}

    /*
     * Collects one business card's contact details into string fields, filled from either vCard/MeCard
     * text or an XML document of typed fields. Both entry points pass every value through setData,
     * which maps a case-insensitive key to a field and applies the merge rules for phones, emails and
     * web addresses. After loading the fields, the XML path scans the raw text field line by line for
     * messenger and social network handles, and records a timestamp only on success. Free-form
     * key/value pairs are kept in a separate list and can be written into a JSONObject, and helpers
     * join the name and address parts.
     */

	/**
	 * Returns true if at least one field was stored; a null input returns false with nothing
	 * changed.
	 */
	public boolean setDataFromVCard(String vCardData){
		
		if (vCardData == null){
			return false;
		}
		storageDataTime = (new Date()).getTime();
		// MeCard text is tried first, and a successful parse hands the whole job to the MeCard
		// path, so none of the vCard steps below run.
		MeCard meCard = MeCardParser.parse(vCardData);
		if (meCard != null) {
			return setdataFromMeCard(meCard);
		}

		boolean dataFound = false;

		VCard vcard;
		// An exception in this first block ends the method, returning whether any name or phone
		// had already been stored.
		try{
			vcard = Ezvcard.parse(vCardData).first();

			
			if (!TextUtils.isEmpty(vcard.getStructuredName().getGiven())) {
				dataFound = true;
				setData("FirstName", Utils.trimAllW(vcard.getStructuredName().getGiven()), false);
			}
			if (!TextUtils.isEmpty(vcard.getStructuredName().getFamily())) {
				dataFound = true;
				setData("LastName", Utils.trimAllW(vcard.getStructuredName().getFamily()), false);
			}
			String midName = "";
			// Additional names are joined with leading spaces, e.g. ["J", "R"] becomes " J R"
			// before trimming.
			if (vcard.getStructuredName().getAdditionalNames() != null && vcard.getStructuredName().getAdditionalNames().size()>0){
				for (String str: vcard.getStructuredName().getAdditionalNames()) {
					midName+=" "+str;
				}
			}
			if (!TextUtils.isEmpty(midName.trim())) {
				dataFound = true;
				setData("MiddleName", Utils.trimAllW(midName), false);
			}
			
			if (vCardPhoneParser(vcard.getTelephoneNumbers())) {
				dataFound = true;
			}
		}catch(Exception e){
			Log.e("CardData", "handleSendFile; E "+e.getMessage());
			if (dataFound) {
				return true;
			}
			return false;
		}
		
		

		// Each block below catches its own exceptions, so a missing property only skips that field
		// and the later ones still run.
		try{
			Email addr = null;
			List<Email> emailList = vcard.getEmails();
			if(emailList!=null){
				// With more than one address, the first one typed WORK wins; otherwise the first
				// entry is used. An empty list throws at get(0), and that exception is swallowed.
				if (emailList.size()>1) for(Email email: emailList){
					if(email.getTypes().contains(EmailType.WORK)){
						addr = email;
						break;
					}
				}
				if(addr==null) addr = emailList.get(0);
				
				if (!TextUtils.isEmpty(addr.getValue())) {
					dataFound = true;
					setData("email", addr.getValue(), false);
				}
			}
		}catch(Exception e){

		}

		try{
			if(vcard.getUrls()!= null && !TextUtils.isEmpty(vcard.getUrls().get(0).getValue())){
				dataFound = true;
				setData("web", vcard.getUrls().get(0).getValue(), false);
			}
		}catch(Exception e){


		}

		
		try {

			if (!TextUtils.isEmpty(vcard.getOrganization().getValues().get(0))) {
				dataFound = true;
				setData("Company", Utils.trimAllW(vcard.getOrganization().getValues().get(0)), false);
			}
		} catch (Exception e) {

		}

		try {

			if (!TextUtils.isEmpty(vcard.getTitles().get(0).getValue())) {
				dataFound = true;
				setData("JOB_POSITION", Utils.trimAllW(vcard.getTitles().get(0).getValue()), false);
			}
		} catch (Exception e) {

		}
		try {
			Address addr = null;
			List<Address> addrList = vcard.getAddresses();
			if(addrList!=null){
				// The same WORK-first choice as for emails, applied to postal addresses.
				if (addrList.size()>1) for(Address a: addrList){
					if(a.getTypes().contains(AddressType.WORK)){
						addr = a;
						break;
					}
				}
				if(addr==null) addr = addrList.get(0);
				
				if (!TextUtils.isEmpty(addr.getStreetAddressFull())) {
					dataFound = true;
					String fullStreetAddress = addr.getStreetAddressFull();
					setData("StreetAddress", Utils.trimAllW(fullStreetAddress), false);
				
				}
				
				if (!TextUtils.isEmpty(addr.getCountry())) {
					dataFound = true;
					setData("Country", Utils.trimAllW(addr.getCountry()), false);
				}
				if (!TextUtils.isEmpty(addr.getRegion())) {
					dataFound = true;
					setData("Region", Utils.trimAllW(addr.getRegion()), false);
				}
				// A PO box, stored untrimmed, takes the ZipCode slot; the postal code is used only
				// when there is no PO box.
				if (!TextUtils.isEmpty(addr.getPoBox())) {
					dataFound = true;
					setData("ZipCode", addr.getPoBox(), false);
				}else if (!TextUtils.isEmpty(addr.getPostalCode())) {
					dataFound = true;
					setData("ZipCode", Utils.trimAllW(addr.getPostalCode()), false);
				}
				if (!TextUtils.isEmpty(addr.getLocality())) {
					dataFound = true;
					setData("City", Utils.trimAllW(addr.getLocality()), false);
				}
				
			}
			
		
		} catch (Exception e) {

		}


		if (dataFound) {
			return true;
		}
		return false;
	}
	

	/**
	 * Removes the phones it assigns from the passed list, which is the card's own telephone list,
	 * so later matches and fallbacks only see numbers still unassigned.
	 */
	private boolean vCardPhoneParser(List<Telephone> phones) {
		
		if(phones==null){
			return false;
		}
		if (phones.size()==0) {
			return false;
		}
		// A single number goes to Work whatever its type.
		if (phones.size()==1) {
			setData("Work", phones.get(0).getText(), false);
			return true;
		}
		String strs[] = {"FAX","MOBILE","WORK","HOME"};
		String tmpTele[] = {"","","","",};
		TelephoneType types[] = {TelephoneType.FAX,TelephoneType.CELL,TelephoneType.WORK,TelephoneType.HOME};
		
		//check types
		for(int i=0; i<strs.length; i++){
			String tmp = strs[i];
			String tele = "";
			int rem = -1;
			for(int j=0; j<phones.size(); j++){
				Telephone t = phones.get(j);
				if(t.getTypes().contains(types[i])){
					if(i==0 && t.getTypes().contains(TelephoneType.WORK)){
						tmpTele[i] = t.getText();
						phones.remove(j);
						break;
					}
					tele = t.getText();
					rem = j;
				}
			}
			if(TextUtils.isEmpty(tmpTele[i])){
				if(!TextUtils.isEmpty(tele)){
					tmpTele[i] = tele;
					phones.remove(rem);
				}
			}
		}
		//check empty
		for(int i=0; i<strs.length-1; i++){
			if (TextUtils.isEmpty(tmpTele[i])) {
				if(!TextUtils.isEmpty(tmpTele[strs.length-1])){
					tmpTele[i] = tmpTele[strs.length-1];
					tmpTele[strs.length-1] = "";
				}else if (phones.size()>0) {
					tmpTele[i] = phones.get(0).getText();
					phones.remove(0);
				}
			}
		}
		// Only the FAX, MOBILE and WORK slots are passed to setData.
		for(int i=0; i<strs.length-1; i++){
			if(TextUtils.isEmpty(tmpTele[i])) continue;
			setData(strs[i], tmpTele[i], false);
		}
		return true;
	}



	private boolean seekSocialNetwork(String str){

		boolean founded = false;
		String value = "";
		for (int i = 0; i < socialNetworks.length; i++) {
			if(str.contains(socialNetworks[i]) || str.contains(socialNetworksShort[i])){
				founded = true;
				if(str.contains(socialNetworks[i])){//have www. and another
					int index = str.indexOf(socialNetworks[i]);
					value = "www."+str.substring(index).trim();
					value = Utils.validAndFixURL(value);
				}else{
					int index = str.indexOf(socialNetworksShort[i]);
					int toEnd = index + socialNetworksShort[i].length();
					String name = str.substring(toEnd).trim();
					name = ValidateSocialNetworksName(name);
					value = "www."+socialNetworks[i]+"/"+name;
				}
				setData(socialNetworksShort[i], value, true);
				break;
			}
		}
		return founded;
	}
	
	/**
	 * Refuses the web key without storing anything; any other key is stored with URL handling on.
	 */
	private boolean setDataCheckWeb(String key, String value){
		if (key.equalsIgnoreCase("web")) {
			return false;
		}
		setData(key, value, true);
		return true;
	}

	

	private void fixAbyErr(){
		if (!Company.contains("_ABBYY_")) {
			return;
		}
		Log.i("CardData", "fixAbyErr have found _bla-bla_ , Company is - "+Company);
		Company = "";
		try{
			if(!TextUtils.isEmpty(Email)){
				int ind = Email.indexOf("@");
				if(ind>=0){ //remove / replace  _ABBYY_
					Company =Email.substring(ind+1);
					ind = Company.indexOf(".");
					if(ind>=0){
						Company =Company.substring(0,ind);
					}
				}
			}
		}catch(Exception e){
			Log.e("CardData", "fixAbyErr; E: "+e.getMessage());
			Company = "";
		}
	}
	
	
	/**
	 * Reads every nested fieldComponent below this field at any depth and stores each by its type
	 * attribute, without URL handling.
	 */
	private void readExtraFields(Element fe){
		NodeList childrenNode = fe.getElementsByTagName("fieldComponent");
		
		for (int j = 0; j < childrenNode.getLength(); j++) {
			Element e = (Element) childrenNode.item(j);
			String fieldName = e.getAttribute("type");
			String fieldValue = Utils.getXmlValue(e, "value");
			setData(fieldName, fieldValue, false);
			Log.i("CardData", "field name = "+fieldName+"; fieldValue = "+fieldValue, 7);
		}
	}

	/**
	 * Returns false on null input or a parsing exception; fields stored before the exception keep
	 * their values.
	 */
	public boolean setDataFromXML(String s){
		if (s == null){
			return false;
		}
		
		// strip the byte order mark
		s = s.replaceFirst("\ufeff", "");
		
		Document doc;
		try {
			doc = Utils.getDocument(s);
			if (doc != null) {
				NodeList childrenNode = doc.getElementsByTagName("field");
				for (int i = 0; i < childrenNode.getLength(); i++) {
					Element fe = (Element) childrenNode.item(i);
					String fieldName = fe.getAttribute("type");
					String fieldValue = Utils.getXmlValue(fe, "value");
					setData(fieldName, fieldValue, true);
					Log.i("CardData", "field name = "+fieldName+"; fieldValue = "+fieldValue, 7);
					// Name, Job and Address fields carry their parts as nested components, which
					// are stored as separate keys.
					if(isNeedExtansionForType(fieldName)){
						readExtraFields(fe);
					}
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "setDataFromXML; E: " + e.getMessage());
			
			return false;
		}
		

		if (!TextUtils.isEmpty(Sourse)) {
			String textLines[] = Sourse.split("\\r?\\n");
			for (String curLine : textLines) {
				if (curLine==null) {
					continue;
				}
				// Each line is lowercased with Locale.US, so the keyword searches are
				// case-insensitive. Messengers are checked before social networks, and the first
				// messenger found ends the search for that line.
				curLine = curLine.replaceAll("\n", "").replaceAll("\r", "");
				curLine = curLine.trim().toLowerCase(Locale.US);
				if (TextUtils.isEmpty(curLine)) {
					continue;
				}
				boolean founded = false;
				for (String mess : instantMessengers) {
					if(curLine.contains(mess)){
						founded = true;
						int index = curLine.indexOf(mess);
						int toEnd = index + mess.length();
						String name = curLine.substring(toEnd).trim();
						name = ValidateInstantMessenger(name);
						setData(mess, name, true);
						break;
					}
				}
				if(!founded){
					founded = seekSocialNetwork(curLine);
				}
				
			}

		}

		storageDataTime = new Date().getTime();
		return true;
	}

	private boolean isNeedExtansionForType(String type){
		if(type.equalsIgnoreCase("Name")
				|| type.equalsIgnoreCase("Job")
				|| type.equalsIgnoreCase("Address")){
			return true;
		}
		return false;
	}


	/**
	 * Dispatches by case-insensitive key and returns false for an unknown key. Most keys overwrite
	 * their field, while the phone, email and web keys merge as noted on their branches.
	 */
	private boolean setData(String key, String value, boolean isUrl) {
		Log.d("CardData", "NAME=" + key+"; VALUE = "+value);
		boolean b = true;
		if (key.equalsIgnoreCase("Name")) {
			FullName = value;
		} else if (key.equalsIgnoreCase("FirstName") || key.equalsIgnoreCase("FIRST_NAME")) {
			FirstName = value;
		} else if (key.equalsIgnoreCase("LastName") || key.equalsIgnoreCase("LAST_NAME")) {
			LastName = value;
		} else if (key.equalsIgnoreCase("MiddleName") || key.equalsIgnoreCase("MIDDLE_NAME")) {
			MiddleName = value;
		} else if (key.equalsIgnoreCase("ExtraName") || key.equalsIgnoreCase("EXTRA_NAME")) {
			ExtraName = value;
		} else if (key.equalsIgnoreCase("Attach")) {
			Attach = value;
		} else if (key.equalsIgnoreCase("Work")) {
			Work = value;
		} else if (key.equalsIgnoreCase("Home")) {
			Home = value;
		} else if (key.equalsIgnoreCase("Phone")) {
			if (TextUtils.isEmpty(Work)) {
				Work = value;
			}else {
				Home = value;
			}
		} else if (key.equalsIgnoreCase("Mobile")) {
			if (TextUtils.isEmpty(Mobile)) {
				Mobile = value;
			} else if (TextUtils.isEmpty(Work)) {
				Work = value;
			} else if (TextUtils.isEmpty(Home)) {
				Home = value;
			}
		} else if (key.equalsIgnoreCase("Fax")) {
			if (TextUtils.isEmpty(Fax)) {
				Fax = value;
			} else if (TextUtils.isEmpty(Home)) {
				Home = value;
			}
		}else if (key.equalsIgnoreCase("Company")) {
			Company = value;
		}else if (key.equalsIgnoreCase("Job")) {
			Job = value;
		}else if (key.equalsIgnoreCase("JobPosition") || key.equalsIgnoreCase("JOB_POSITION")) {
			JobPosition = value;
		}else if (key.equalsIgnoreCase("JobDepartment") || key.equalsIgnoreCase("JOB_DEPARTMENT")) {
			JobDepartment = value;
		}else if (key.equalsIgnoreCase("Address")) {
			Address = value;
		}else if (key.equalsIgnoreCase("ZipCode") || key.equalsIgnoreCase("ZIP_CODE")) {
			ZipCode = value;
		}else if (key.equalsIgnoreCase("Region") || key.equalsIgnoreCase("REGION")) {
			Region = value;
		}else if (key.equalsIgnoreCase("Country") || key.equalsIgnoreCase("COUNTRY")) {
			Country = value;
		}else if (key.equalsIgnoreCase("City") || key.equalsIgnoreCase("CITY")) {
			City = value;
		}else if (key.equalsIgnoreCase("StreetAddress") || key.equalsIgnoreCase("STREET_ADDRESS")) {
			StreetAddress = value;
		}
        else if (key.equalsIgnoreCase("Email")) {
            if (isUrl) {
                value = ValidateEmail(value);
            }
			if(TextUtils.isEmpty(Email)){
                Email = value;
            } else {
                // Emails, and web addresses below, accumulate space-separated; a value already
                // contained as a substring is not added again.
                if(!Email.contains(value)){
                    Email = Email+" "+value;
                }
            }
		} else if (key.equalsIgnoreCase("Web")) {
			if (isUrl) {
				value = Utils.validAndFixURL(value);
			}
			if(TextUtils.isEmpty(Web)){
		    	Web = value;
			}else{
				if(!Web.contains(value)){
					Web = Web+" "+value;
				}
			}
		}else if (key.equalsIgnoreCase("Note")) { 
			Note = value;
		}else if (key.equalsIgnoreCase("VoiceNote")) {
 			VoiceNote = value;
		}else if (key.equalsIgnoreCase("AboutCompany")) {
			AboutCompanyNote = value;
		}else if (key.equalsIgnoreCase("ImgNote")) {
 			ImgNote = value;
		}else if (key.equalsIgnoreCase("Text")) { 
			Sourse = value;
		}
		else if (key.equalsIgnoreCase(instantMessengers[0])) {
			skype = value;
		}
		else if (key.equalsIgnoreCase(socialNetworks[0]) || key.equalsIgnoreCase(socialNetworksShort[0])) {
			facebook = value;
		}
		else if (key.equalsIgnoreCase(socialNetworks[1]) || key.equalsIgnoreCase(socialNetworksShort[1])) {
			twitter = value;
		}
		else if (key.equalsIgnoreCase(socialNetworks[2]) || key.equalsIgnoreCase(socialNetworksShort[2])) {
			linkedin = value;
		}else {
			b = false;
		}
		return b;
	}

    public void clearCustomData(){
        customDataArray.clear();
    }

    public boolean setCustomData(String key, String value){
        customDataArray.add(new NameValuePair(key,value));
        return true;
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getCustomData(String key){
        for (NameValuePair element : customDataArray) {
            if (element.getName().equals(key)) {
                return element.getValue();
            }
        }
        return "";
    }

	/**
	 * Pairs with empty values are skipped; for duplicate keys the later value replaces the earlier
	 * one, because put overwrites.
	 */
	private void addCustomFieldsToJson(JSONObject jobj){
		for (NameValuePair element : customDataArray) {
			if(!TextUtils.isEmpty(element.getValue()))
				try {
					jobj.put(element.getName(), element.getValue());
				} catch (JSONException e) {
					Log.e("CardData", "addCustomFieldsToJson; E: "+e.getMessage(), 1);
				}
		}
	}
	
	/**
	 * Trimming after each step keeps empty parts from leaving double spaces: "Ann", "", "Lee", ""
	 * gives "Ann Lee".
	 */
	private String getFullName(){
		String str = "";
		str = FirstName+" ";
		str = (str+MiddleName).trim()+" ";
		str = (str+LastName).trim()+" ";
		str = (str+ExtraName).trim().trim();
		return str;
	}

	/**
	 * Joins the parts the same way as getFullName, in the order street, city, region, zip code,
	 * country.
	 */
	private String getFullAddress(){
		String str = "";
		str = StreetAddress+" ";
		str = (str+City).trim()+" ";
		str = (str+Region).trim()+" ";
		str = (str+ZipCode).trim()+" ";
		str = (str+Country).trim().trim();
		return str;
	}

    /*
     * Holds one scanned business card's contact fields and publishes them to other parts of the app.
     * getField hands out single values by case-insensitive name, with composite values such as the
     * description built on the fly. SaveDataToLocalDbForSycn writes the card to a local SQLite schema
     * of one contact row plus child rows, and saveContactPersonal writes it to the system contacts
     * provider as a single batch. updateAllValues fills the derived state (timestamp text, location,
     * country, validation flags) from a Context, so it should run before the fields are read or saved.
     * getLocation picks between the GPS and network fixes for both the latitude/longitude fields and
     * the description.
     */
		
	public boolean setDataFromXML(Activity ma){
		// Reads the bundled asset data.txt and passes its whole text to the String overload; a
		// read failure hands that overload null.
		return setDataFromXML(loadAssetTextAsString(ma, "data.txt"));		
	}	

    /**
	 * Return the contents of an asset as a simple string.
	 */
    private String loadAssetTextAsString(Context context, final String name) {
        // Kept outside the try so the finally block can close the reader whether the reads
        // succeeded or threw.
        BufferedReader in = null;

        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            // A newline is added before every line except the first, so lines are joined without a
            // trailing separator: an asset "a\nb\n" yields "a\nb".
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append('\n');
                }
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            // The exception is logged and swallowed, so control falls through to the null return
            // below instead of propagating.
            Log.e("CardData", "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("CardData", "Error closing asset " + name);
                }
            }
        }

        // Reached only after an IOException; callers get null, not an empty string.
        return null;
    }    
	
	/**
	 * Dispatches on a case-insensitive field name through a chain of comparisons, so the first
	 * matching branch wins; an unknown name returns an empty string, while Latitude and Longitude
	 * can return null.
	 */
	public String getField(String fieldName, int j){
		if(fieldName.equalsIgnoreCase("Name") || fieldName.equalsIgnoreCase("FullName"))
			return getFullName();
		else if(fieldName.equalsIgnoreCase("CompanyPlusFullName")){
			// Starts from the company name and adds a comma separator only when a company exists,
			// so an empty company gives just the full name, e.g. "Acme" and "Jo Doe" give "Acme,
			// Jo Doe".
			String newV = Company;
			
			if(!TextUtils.isEmpty(newV) && !TextUtils.isEmpty(Company) )
				newV+=", ";
			
			
			return newV+getFullName();
		}else if(fieldName.equalsIgnoreCase("FirstName"))
			return FirstName;
		else if(fieldName.equalsIgnoreCase("LastName"))
			return LastName;
		else if(fieldName.equalsIgnoreCase("MiddleName"))
			return MiddleName;
		else if(fieldName.equalsIgnoreCase("ExtraName"))
			return ExtraName;
		else if(fieldName.equalsIgnoreCase("Attach"))
			return Attach;
		else if(fieldName.equalsIgnoreCase("Work"))
			return ValidatePhoneNumber(Work);
		else if(fieldName.equalsIgnoreCase("Home"))
			return ValidatePhoneNumber(Home);
		else if(fieldName.equalsIgnoreCase("Mobile"))
			return ValidatePhoneNumber(Mobile);
		else if(fieldName.equalsIgnoreCase("Fax"))
			return ValidatePhoneNumber(Fax);
		else if(fieldName.equalsIgnoreCase("Company"))
			return Company;
		else if(fieldName.equalsIgnoreCase("Job"))
			return Job;
		else if(fieldName.equalsIgnoreCase("JobPosition"))
			return JobPosition;
		else if(fieldName.equalsIgnoreCase("JobDepartment"))
			return JobDepartment;
		else if(fieldName.equalsIgnoreCase("Address"))
			return Address;
		else if(fieldName.equalsIgnoreCase("ZipCode"))
			return ZipCode;
		else if(fieldName.equalsIgnoreCase("Region"))
			return Region;
		else if(fieldName.equalsIgnoreCase("Country"))
			return Country;
		else if(fieldName.equalsIgnoreCase("City"))
			return City;
		else if(fieldName.equalsIgnoreCase("FullAddress"))
			return getFullAddress();
		else if(fieldName.equalsIgnoreCase("StreetAddress"))
			return StreetAddress;
		else if(fieldName.equalsIgnoreCase("Email"))
			return Email;
		else if(fieldName.equalsIgnoreCase("Web"))
			return Web;
		else if(fieldName.equalsIgnoreCase("Text")){
			// The field named "Text" is served from Sourse.
			return Sourse;
		}else if(fieldName.equalsIgnoreCase("skype")){
			return skype;
		}else if(fieldName.equalsIgnoreCase("facebook")){
			return facebook;
		} else if(fieldName.equalsIgnoreCase("twitter")){
			return twitter;
		}else if(fieldName.equalsIgnoreCase("linkedin")){
			return linkedin;
		}else if(fieldName.equalsIgnoreCase("LeadSource")){
			// Lead values come from Crm and not from this card, so every card reports the same
			// current settings.
			return Crm.getLeadSource();
		}else if(fieldName.equalsIgnoreCase("LeadStatus")){
			return Crm.getLeadStatus();
		}else if(fieldName.equalsIgnoreCase("Latitude")){
			return getLatitude();
		}else if(fieldName.equalsIgnoreCase("Longitude")){
			return getLongitude();
		}else if(fieldName.equalsIgnoreCase("Description")){
			// Joins each non-empty note, then the timestamp, author info and optionally the
			// location, each followed by a separator and a carriage return; e.g. Note "met at
			// fair" and timeStamp "T" give "met at fair; \rT; \r".
			String strDesc = "";
			
			if(!TextUtils.isEmpty(Note))
				strDesc+=Note+"; "+"\r";
			if(!TextUtils.isEmpty(ImgNote))
				strDesc+=ImgNote+" ; "+"\r";
			if(!TextUtils.isEmpty(ImgNote1))
				strDesc+=ImgNote1+" ; "+"\r";
			if(!TextUtils.isEmpty(VoiceNote))
				strDesc+=VoiceNote+" ; "+"\r";
			if(!TextUtils.isEmpty(AboutCompanyNote))
				strDesc+=AboutCompanyNote+" ; "+"\r";
			
			if(!TextUtils.isEmpty(timeStamp))
				strDesc+=timeStamp+"; "+"\r";
			if(!TextUtils.isEmpty(AuthorInfo))
				strDesc+=AuthorInfo+"; "+"\r";
			// The location text is included only when isSaveLocation allows it for the billing
			// Context.
			if(!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext()))
				strDesc+=locationStr+"; "+"\r";
			
			
			// A promotional line naming the current CRM is appended when the user is neither
			// corporate nor in multi mode and the billing total count is below 25.
			if(!CrmData.isCorpUser() && !CrmData.isMultiMode() && Billing.getBillingPtr().getTotalCount() < 25L){
				strDesc+=String.format(BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version), CrmData.getFullNameCurrentCrm())+"; "+"\r";
			}
			
			return strDesc;			
		}else if(fieldName.equalsIgnoreCase("DescrWithoutUrls")){
			// Same layout as Description but leaves out the image and voice notes, keeping note,
			// company note, timestamp, author, location and the promotional line in that order.
			String strDesc = "";			
			if(!TextUtils.isEmpty(Note))
				strDesc+=Note+"; "+"\r";			
			if(!TextUtils.isEmpty(AboutCompanyNote))
				strDesc+=AboutCompanyNote+" ; "+"\r";			
			if(!TextUtils.isEmpty(timeStamp))
				strDesc+=timeStamp+"; "+"\r";
			if(!TextUtils.isEmpty(AuthorInfo))
				strDesc+=AuthorInfo+"; "+"\r";
			if(!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext()))
				strDesc+=locationStr+"; "+"\r";			
			
			if(!CrmData.isCorpUser() && !CrmData.isMultiMode() && Billing.getBillingPtr().getTotalCount() < 25L){
				strDesc+=String.format(BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version), CrmData.getFullNameCurrentCrm())+"; "+"\r";
			}
			
			return strDesc;			
		}

		return "";
	}
	
	public boolean setField(String fieldName, String strValue, int j){
		// Every named field is routed through setData with a false third argument.
		return setData(fieldName, strValue, false);
	}
		
	public void SaveDataToLocalDbForSycn(Context cont){
		// The trailing 7 and the 1 used elsewhere are level arguments of the app's own Log helper.
		Log.d("CardData","SaveDataToLocalDbForSycn; locationNetwork - "+locationNetwork+"; locationGPS - "+locationGPS, 7);
		// Marked true up front; the value is rewritten below only when the contact row is
		// inserted, and set false only when an image path row gets written.
		Crm.savePrefsByKey(cont, "img_loc_path_insert", true);
				
		SQLiteDatabase db;		
		try {			
			db = DBManager.getInstance().openDatabase();			
			
			ContentValues dataValues = new ContentValues();
			if(db!=null){
				
				// The contact row is written first because every child row below needs its
				// generated id in contact_id; both sync flags start at 0.
				dataValues.put("date_time", storageDataTime);
				dataValues.put("first_name", FirstName);
				dataValues.put("last_name", LastName);
				dataValues.put("middle_name", MiddleName);
				dataValues.put("extra_name", ExtraName);
				dataValues.put("company", Company);
				dataValues.put("job_position", JobPosition);
				dataValues.put("job_department", JobDepartment);
				dataValues.put("note", Note);
				dataValues.put("sycn_enrichment", 0);
				dataValues.put("sycn_crm", 0);
				
				// SQLiteDatabase.insert returns -1 on failure, and that value is still saved to
				// the preference below, so readers of loc_db_save_cont_id must check it is
				// positive.
				long c_id = db.insert("contact", null, dataValues);
				
				Crm.savePrefsByKey(cont, "loc_db_save_cont_id",c_id);
				
				// Child rows are written only under a valid contact id; one ContentValues object
				// is reused, so each block clears it first to keep columns from the previous table
				// out of the next insert.
				if(c_id>0) {
					// Each non-empty phone becomes its own phone row, told apart only by its
					// integer type code.
					if(!TextUtils.isEmpty(Work)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("number", Work);
						dataValues.put("type", 3);
						db.insert("phone", null, dataValues);
					}				
					
					if(!TextUtils.isEmpty(Home)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("number", Home);
						dataValues.put("type", 1);
						db.insert("phone", null, dataValues);
					}
					
					if(!TextUtils.isEmpty(Mobile)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("number", Mobile);
						dataValues.put("type", 2);
						db.insert("phone", null, dataValues);				
					}
					
					if(!TextUtils.isEmpty(Fax)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("number", Fax);
						dataValues.put("type", 4);
						db.insert("phone", null, dataValues);
					}
					
					// A single address row is written when any one address part is set; empty
					// parts are stored as empty strings.
					if(!TextUtils.isEmpty(ZipCode) || !TextUtils.isEmpty(Country) || !TextUtils.isEmpty(Region) || !TextUtils.isEmpty(City) || !TextUtils.isEmpty(StreetAddress)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("type", 2);
						dataValues.put("address", StreetAddress);
						dataValues.put("country", Country);
						dataValues.put("region", Region);
						dataValues.put("city", City);
						dataValues.put("zip_code", ZipCode);
						db.insert("address", null, dataValues);
					}
					if(!TextUtils.isEmpty(Email)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("email", Email);
						dataValues.put("type", 2);
						db.insert("email", null, dataValues);
					}
					if(!TextUtils.isEmpty(Web)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("url", Web);
						dataValues.put("type", 5);
						db.insert("web", null, dataValues);
					}				
					
					// Skype goes to the messenger table, while facebook, twitter and linkedin
					// share social_network and differ only by type code.
					if(!TextUtils.isEmpty(skype)){						
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("user_name", skype);
						dataValues.put("type", 1);
						db.insert("messenger", null, dataValues);
					}
					
					if(!TextUtils.isEmpty(facebook)){						
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("user_name", facebook);
						dataValues.put("type", 1);
						db.insert("social_network", null, dataValues);
					}
					
					if(!TextUtils.isEmpty(twitter)){						
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("user_name", twitter);
						dataValues.put("type", 2);
						db.insert("social_network", null, dataValues);
					} 
					
					if(!TextUtils.isEmpty(linkedin)){						
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("user_name", linkedin);
						dataValues.put("type", 3);
						db.insert("social_network", null, dataValues);
					}
					
					// Both fixes are stored when present, with provider 1 for GPS and 2 for
					// network, so the choice made by getLocation is not applied here.
					if(locationGPS!=null){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("date_time", locationGPS.getTime());
						dataValues.put("provider", 1);
						dataValues.put("latitude", locationGPS.getLatitude());
						dataValues.put("longitude", locationGPS.getLongitude());
						dataValues.put("altitude", locationGPS.getAltitude());
						dataValues.put("accuracy", locationGPS.getAccuracy());
						db.insert("location", null, dataValues);				
					}
					if(locationNetwork!=null){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("date_time", locationNetwork.getTime());
						dataValues.put("provider", 2);
						dataValues.put("latitude", locationNetwork.getLatitude());
						dataValues.put("longitude", locationNetwork.getLongitude());
						dataValues.put("altitude", locationNetwork.getAltitude());
						dataValues.put("accuracy", locationNetwork.getAccuracy());				
						db.insert("location", null, dataValues);				
					}
					// The image path comes from preferences rather than from this object; when one
					// exists it is linked to the new contact and the flag below turns false.
					String strFileUrl = Crm.getPrefsByKey(cont, "path_image_uri_fs");
					boolean isImgPathInseted = true;
					if(!TextUtils.isEmpty(strFileUrl)){
						dataValues.clear();
						dataValues.put("contact_id", c_id);
						dataValues.put("img", strFileUrl);
						db.insert("urls", null, dataValues);
						Log.d("CardData","SaveDataToLocalDbForSycn; insert local urls "+strFileUrl, 1);
						isImgPathInseted = false;
					}
					
					Crm.savePrefsByKey(cont, "img_loc_path_insert", isImgPathInseted);
				}
				// The database is closed through DBManager on the normal path; any exception in
				// the block is logged and not rethrown, so callers get no failure signal.
				DBManager.getInstance().closeDatabase();
			}
		} catch (Exception e) {
			Log.e("CardData","SaveDataToLocalDbForSycn; E: "+e.getMessage());
		}	

		
	}
	
	public void saveContactPersonal(Context cont, String mAccountType, String mAccountName) {
		// The group title comes from preferences, with a fixed default; its id is looked up and
		// the group is created when the lookup gives an empty id.
		String group = PreferenceUtils.getStringValue(cont, cont.getString(R.string.prefs_contact_group_key), "Business Card Reader Contacts");
		String groupId = getGroupId(group, cont);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		Log.d("CardData","saveContactPersonal; groupId - "+groupId, 7);
		if(TextUtils.isEmpty(groupId))
			groupId = createGroup(group, cont);

		// Index 0 is the position of the raw-contact insert in ops; every data row uses it as a
		// back reference so the provider fills in the new raw contact id when the batch runs.
		int rawContactInsertIndex = 0;
		Log.i("CardData", "saveContact; rawContactInsertIndex - "+rawContactInsertIndex);
		
		// Aggregation is disabled so the provider does not merge this raw contact into an existing
		// contact.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mAccountName)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.build());
		
		// A structured-name row is added only when at least one name part is set, with ExtraName
		// stored as the suffix.
		if(!TextUtils.isEmpty(FirstName) || !TextUtils.isEmpty(LastName) || !TextUtils.isEmpty(MiddleName) || !TextUtils.isEmpty(ExtraName)){
			ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,rawContactInsertIndex)						
				.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)						
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, FirstName)							
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, LastName)									
				.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, MiddleName)														
				.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, ExtraName)									
				.build());
		}
		
		// Only one phone is written: the first non-empty of Work, Mobile and Fax in that order, so
		// with Work set a Mobile number is dropped; Home is never written here.
		if(!TextUtils.isEmpty(Work)){
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Work)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
					.build());
		}else if(!TextUtils.isEmpty(Mobile)){
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Mobile)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
		}else if(!TextUtils.isEmpty(Fax)){
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Fax)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
					.build());
		}		

		// Group membership is added only when a group id exists after the lookup and possible
		// creation above.
		if(!TextUtils.isEmpty(groupId)){
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
					.build());
		}
		
		try {
			// The whole list runs as one batch; an exception is logged under an "addContact" tag
			// and swallowed, so the caller cannot tell whether the contact was saved.
			cont.getContentResolver().applyBatch(ContactsContract.AUTHORITY,	ops);
		} catch (Exception e) {	
			Log.e("CardData","addContact; E1: "+e.getMessage());
		}
	}	
	
	
	private void saveResSendToCrm(Context cont, boolean isSuccess)
	{
		// Counting is skipped entirely when more than one CRM is logged in under multi mode.
		if(CrmData.isMultiMode() && CrmData.getCountLoggedCrm()>1)
			return;		
		
		int succCrm = Crm.getIntPrefsByKey(cont, "succ_crm");
		int failCrm = Crm.getIntPrefsByKey(cont, "fail_crm");
		
		// Success resets the failure count, clears the failure-log date and adds one to the
		// success count.
		if (isSuccess) {			
			if(failCrm>0){
				Crm.savePrefsByKey(cont, "fail_crm", 0);
			}
			
			Crm.savePrefsByKey(cont, "dt_send_fail_log","");
			
			Crm.savePrefsByKey(cont,"succ_crm",succCrm+1);
		} else {
			//We  set error in 2 cases
			//1)  it was success send and now fail
			//2)  we have described many errors and need check
			if(succCrm==0){
				//if it was not one success send
				return;
			}	
			
			if(NEED_SEND_ERROR==false){
				//Ignore this error
				return;
			}else{
				// Failures count only after at least one success; e.g. succ_crm 2 and fail_crm 1
				// become fail_crm 2 and return, and the next failure reaches 3 and goes on.
				failCrm++;
				Crm.savePrefsByKey(cont, "fail_crm", failCrm);
				if(failCrm<3)  //check if needs check (3 sends with error)
					return;
			}
			
			String DtSendFailLog = Crm.getPrefsByKey(cont, "dt_send_fail_log");
			
			// The error log is sent only when no failure-log date is stored; a success clears that
			// date, which allows another send.
			if(TextUtils.isEmpty(DtSendFailLog)){
				Utils.sendLogError(cont, "log_err_save_crm");			
			}
		}
	}
	
	public  void updateAllValues(Context cont){
		// Each step writes fields that getField and the save methods read later, so this should
		// run after storageDataTime is set and before those calls.
		updateTimeStampValue(cont);
		updateLocationValue(cont);
		updateAuthorInfoValue(cont);
		updateCountryValue(cont);
		bValidatePhoneNumber = isValidatePhoneNumber(cont);
		bValideteWebSite = isValideteWebSite(cont);
		bAddCountryCodeToPhoneNumber = isAddCountryCodeToPhoneNumber(cont);
	}
	
	private void updateTimeStampValue(Context ma){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ma);
		// Uses the device's locale date and time formats; the date goes through the timestamp
		// label resource and the time is appended after a space.
		timeStamp = String.format(ma.getResources().getString(R.string.contact_timestamp_label), dateFormat.format(new Date(storageDataTime)));
		
		
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ma);
		timeStamp = timeStamp+" "+timeFormat.format(new Date(storageDataTime));	
	}
	
	private void updateCountryValue(Context ma){
		// Takes the country of the current configuration locale.
		countryDef = ma.getResources().getConfiguration().locale.getCountry();
	}
	
	private void updateAuthorInfoValue(Context ma){
		// Each lookup has its own try so a failure getting the account email does not prevent the
		// owner-name lookup.
		try{
		AuthorInfo = GoogleHelper.getInstance().getTokenMail();
		if(TextUtils.isEmpty(AuthorInfo))
			AuthorInfo = Utils.getFirstAccountName(ma);
		} catch (Exception e){
			Log.e("CardData",	"updateAuthorInfoValue; E: (can't get E-mail) "+e.getMessage(), 1);
		}
		
		try{
		// The owner-name lookup runs only on API level 14 (ICE_CREAM_SANDWICH) or newer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			AuthorInfo = String.format("%s %s", Utils.getOwnerName(ma), AuthorInfo).trim();
		} catch (Exception e){
			Log.e("CardData",	"updateAuthorInfoValue; E: (can't get Name) "+e.getMessage(), 1);
		}
	}
	
	
	/**
	 * Returns null when there is no fix, the only fix when there is one, and chooses between two
	 * as described below.
	 */
	private Location getLocation(){
		Location loc = null;
		if(locationGPS!=null || locationNetwork!=null){
			if(locationGPS!=null && locationNetwork!=null){					
				// The absolute age gap decides the rule; e.g. GPS at 1,000,000 ms with accuracy 20
				// and network at 1,300,000 ms with accuracy 50 differ by 300,000, within the
				// window, so GPS wins on accuracy.
				long deltaTime = locationGPS.getTime() - locationNetwork.getTime();
				
                if (deltaTime < 0)
                	deltaTime = -1*deltaTime;
                // fixes close in time (10 minutes): take the more accurate one, otherwise the newer one
                if (deltaTime <= LOCATION_TIME_DIFF_MILSEC) {
               	 // A smaller accuracy value is the tighter fix; on a tie the network fix is taken.
               	 if(locationGPS.getAccuracy()<locationNetwork.getAccuracy())
               		 loc = locationGPS;
               	 else
               		 loc = locationNetwork;
                } else {
               	 // Beyond ten minutes apart the newer fix wins regardless of accuracy; on equal
               	 // times the network fix is taken.
               	 if(locationGPS.getTime() > locationNetwork.getTime())
               		 loc = locationGPS;
               	 else
               		 loc = locationNetwork;
                }				
			}else{
				if(locationGPS!=null)
	               	 loc = locationGPS;
	               else
	            	   loc = locationNetwork;
			}
		}
		
		return loc;
	}
	
	private String getLatitude(){
		// Stays null when no fix exists, so getField("Latitude") can return null instead of an
		// empty string.
		String strLatitude = null;
		
		Location loc = getLocation();
		
		// Uses Java's default double-to-string conversion, not a fixed decimal format.
		if(loc!=null)
			strLatitude = loc.getLatitude()+"";		
		
		return strLatitude;
	}
	
	private String getLongitude(){
		// Mirrors getLatitude and uses the same getLocation choice, so the two coordinates always
		// come from the same fix.
		String strLongitude = null;
		
		Location loc = getLocation();
		
		if(loc!=null)
			strLongitude = loc.getLongitude()+"";
		
		return strLongitude;
	}
	
	public void setAddress(Context ma, String city, String region, String country){
		// Stores the location-derived city, region and country, then calls UpdateAddress with the
		// Context to apply them.
		locationRegion = region;
		locationCity = city;
		locationCountry = country;
		UpdateAddress(ma);
	}

    /*
     * Holds one scanned business card's contact fields and capture location, and turns them into
     * either an Android contact or a CRM upload. The location work runs as a chain:
     * updateLocationValue builds a map link and a geocoding URL, GetAddressTask fetches the address
     * off the main thread, and UpdateAddress combines the address or the city, region and country with
     * the link into locationStr. saveContact takes the card fields, may override them from a JSON
     * field map, and writes one raw contact with its data rows, notes and group membership in a single
     * batch. sendToCrm picks a per-CRM sender from the configured type, and each wrapper records the
     * outcome.
     */

    /**
     * Instances are mutable and not synchronized. GetAddressTask writes the location fields from its
     * callbacks, and saveContact reads them, so a save made before a lookup finishes uses whatever
     * locationStr holds at that moment.
     */
	
	// Resolves the full address of the current location in the background
	private class GetAddressTask extends AsyncTask<Void, Void, String> {
		/**
		 * doInBackground runs the HTTP lookup on a worker thread, while onPreExecute and
		 * onPostExecute run on the main thread, so the outer fields are only changed from the main
		 * thread. The context is kept so the location label can be formatted when the result
		 * arrives.
		 */
		String res;
		Context context;
		String url;
		
		public GetAddressTask(String url, Context context){
			this.context = context;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Set before the background work starts, so that a call to updateLocationValue during
			// the lookup falls back to UpdateAddress instead of starting another task.
			CardData.this.isSeekLocationFullAddress = true;
		}
		
		@Override
		protected String doInBackground(Void... params){
			// The result is also kept in res. An empty or null result leaves the outer address
			// untouched in onPostExecute.
			res = Utils.httpAddressLocation(url);
			return res;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// Cleared whether or not the lookup succeeded, so a later updateLocationValue can try
			// again.
			CardData.this.isSeekLocationFullAddress = false;
			// A non-empty address is kept; on an empty result UpdateAddress falls back to city,
			// region and country with the map link.
			if(!TextUtils.isEmpty(result)){
				CardData.this.locationFullAddress = result;
			}
			CardData.this.UpdateAddress(context);
			Log.d("CardData", "GetAddressTask result = " + result, 1);
		}
	}
	
	/**
	 * Builds locationStr from the fetched address or, when there is none, from city, region and
	 * country, plus the map link. For example, city "Paris", region null and country "France"
	 * concatenate to "Paris null France", and the replace step leaves "Paris  France" with a
	 * double space inside. When both the address and the link are empty, locationStr keeps its
	 * previous value.
	 */
	private void UpdateAddress(Context context){
		String separator = "";
		String address;
		
		if(TextUtils.isEmpty(locationFullAddress))
			address = (locationCity + " " + locationRegion + " " + locationCountry).trim().replace("null", "").trim();
		else
			address = locationFullAddress;
		
		// The comma goes in only when both parts exist, so an address alone or a link alone gets
		// no dangling comma. The trim afterwards removes the spaces around the link at the ends.
		if(!TextUtils.isEmpty(address) && !TextUtils.isEmpty(locationUrlStr))
			separator = ", ";
		
		if(!TextUtils.isEmpty(address) || !TextUtils.isEmpty(locationUrlStr)){
			// The label resource is a format string that takes the combined text as its one
			// argument.
			locationStr = String.format(context.getResources().getString(R.string.contact_location_label),
					(address + separator + locationUrlStr).trim());
			Log.d("CardData", "UpdateAddress " + locationStr, 1);
		}
	}
	
	/**
	 * This reader and the two below all return true when the flag was never stored.
	 */
	public boolean isValidatePhoneNumber(Context context){
		return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_phone_number_key), true);
	}
	
	private boolean isAddCountryCodeToPhoneNumber(Context context){
		return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_add_country_code_to_phone_number_key), true);
	}
	
	public boolean isValideteWebSite(Context context){
		return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_web_site_key), true);
	}
	
	/**
	 * Public entry point for the geocoding lookup. The task's onPreExecute raises
	 * isSeekLocationFullAddress before the request runs. AsyncTask requires execute to be called
	 * from the main thread.
	 */
	public void startFullAddressLocation(String url, Context context){
		Log.d("CardData", "getFullAddressLocation", 1);
		new GetAddressTask(url, context).execute(new Void[0]);
	}
	
	/**
	 * Returns the country-detection preference, which is false when unset. When detection is off,
	 * it also empties locationUrlStr, so a link from an earlier call cannot reach the note.
	 */
	private boolean isSaveLocation(Context context){
		boolean isDetectCountry = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
		
		if(!isDetectCountry && !TextUtils.isEmpty(locationUrlStr))
			locationUrlStr = "";
		
		return isDetectCountry;
	}
	
	/**
	 * Resets locationStr, then takes one of two paths. It either starts an async lookup and
	 * returns, leaving locationStr empty until the task finishes, or it builds
	 * locationStr at once through UpdateAddress. The immediate path runs when there is no
	 * location, detection is off, a lookup is already running, or building the URLs throws.
	 */
	private void updateLocationValue(Context context){
		locationStr = "";
		Location location = getLocation();
		
		// Because of short-circuiting, isSaveLocation runs only when a location exists, so its
		// clearing of locationUrlStr happens only in that case.
		if(location != null && isSaveLocation(context) && !isSeekLocationFullAddress){
			try{
				locationUrlStr = " http://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude() + " ";
				// The coordinates are formatted in the default locale, which may use a decimal
				// comma. Replacing the comma turns 48,856600 into 48.856600 so the query keeps
				// dotted numbers. The language parameter comes from the device locale.
				String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s,%s&sensor=false&language=%s",
						String.format("%f", Double.valueOf(location.getLatitude())).replace(',', '.'),
						String.format("%f", Double.valueOf(location.getLongitude())).replace(',', '.'),
						Locale.getDefault().getLanguage());
				Log.d("CardData", "updateLocationValue; locationUrlStr - " + locationUrlStr, 7);
				startFullAddressLocation(url, context);
				// Returning here skips UpdateAddress, because the task calls it when the result
				// arrives.
				return;
			}
			catch(Exception e){
				Log.e("CardData", "updateLocationValue; GeoCoder E: " + e.getMessage(), 1);
			}
		}
		UpdateAddress(context);
	}
	
	/**
	 * Writes the card as a new raw contact in the given account, with all its data rows, in one
	 * applyBatch call. An exception from the batch is only logged, so callers get no signal that
	 * the save failed. The contact group is looked up by title first and created when it is
	 * missing.
	 */
	public void saveContact(Context context, String accountType, String accountName){
		// The group title comes from preferences, with a fixed name as the default.
		String groupName = PreferenceUtils.getStringValue(context, context.getString(R.string.prefs_contact_group_key), "Business Card Reader Contacts");
		String groupId = getGroupId(groupName, context);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		Log.i("CardData", "saveContact; groupId - " + groupId, 5);
		// The group is created before any contact rows are built. If the field map later turns out
		// null, the method returns and the new group is left without members.
		if(TextUtils.isEmpty(groupId))
			groupId = createGroup(groupName, context);
		
		// The list is still empty here, so this index is 0. Every data row below back-references
		// the result of operation 0 to get the new raw contact id, which is why the raw contact
		// insert must stay first.
		int rawContactInsertIndex = ops.size();
		Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);
		
		// aggregation mode 3 = disabled
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED).build());
			
			
			// The locals start from the card fields, so the mapping loop can override single
			// values without changing the object's own state.
			String _FirstName = FirstName;
			String _LastName = LastName;
			String _MiddleName = MiddleName;
			String _Work = Work;
			String _Mobile = Mobile;
			String _Home = Home;
			String _Fax = Fax;
			String _Company = Company;
			String _JobPosition = JobPosition;
			String _JobDepartment = JobDepartment;
			String _Email = Email;
			String _StreetAddress = StreetAddress;
			String _City = City;
			String _Region = Region;
			String _Country = Country;
			String _ZipCode = ZipCode;
			String _Web = Web;
			if(cstmItemsList != null){
    			// The map pairs each value key with a second key that carries the service suffix.
    			// The first object in that second key's array names the target field.
    			JSONObject json = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
    			if(json == null){
    				Log.d("CardData", "saveContact; Err nothing to save ", 5);
    				return;
    			}
    				
    				// Example: key "Line1" with value "John!#!Smith", where "Line1" plus the
    				// suffix maps to [{"field":"FirstName"}], sets _FirstName to "John Smith".
    				// Keys that carry the suffix are skipped as values. Keys with no mapping or an
    				// empty field name are ignored. When two keys name the same field, the one
    				// iterated last wins.
    				Iterator<String> iterator = json.keys(); 
    			    while(iterator.hasNext()){
   			              String key = iterator.next(); 
   			              
   			              if(!key.contains("_serv\u0456ce")){
   			            	  String servicekey = key + "_serv\u0456ce";
   			            	  String value = json.optString(key, "");
   			            	  

   	    			    	  // Each marker becomes a single space, which joins multi-part values.
   	    			    	  if(value.contains("!#!"))  value = value.replaceAll("!#!", " ");
   			              
	   	    			  JSONArray mappedObj = json.optJSONArray(servicekey);
	   	    			  if(mappedObj != null){
		   	    			   JSONObject servicejson = mappedObj.optJSONObject(0);
		   	    			   
		   	    			  if(servicejson != null){
	   	    			 	   String servicevalue = servicejson.optString("field", "");
	   	    			 	   if(!TextUtils.isEmpty(servicevalue)){
		   	    			  
			   	    			  // Field names with no case here have no effect.
			   	    			  switch(servicevalue){
		   	    			  
				   	    			  case "FirstName" :
				   	  						_FirstName = value;
				   	  						break;
				   	  						
				   	    			  case "MiddleName":
				   				    				_MiddleName = value;
				   				    				
				   				    				break;
				   	    			  case "LastName" :
					   	  						_LastName = value;
					   	  						
					   	  						break;
				   	    			  case  "Work" :  					    		
						    					_Work = value;
						    					break;
				   	    			  case  "Mobile" :  					    		
						    					_Mobile = value;
						    					break;
				   	    			 
				   	    			  case  "Fax" :  					    		
						    					_Fax = value;
						    					break; 
				   	    			  case "JobDepartment" :
				   				    				_JobDepartment = value;
				   				    				
				   				    				break;
				   				    				
				   	    			  case "JobPosition" :
				   				    				_JobPosition = value;
				   				    				
				   				    				break;
				   	    			  case "Company" :
				   				    				_Company = value;
				   				    				
				   				    				break;
				   			    			  case "Email" :  					    		
				   					    					_Email = value;
				   					    					break;						    				 
				   					    	
				   			    			  case "Web" :  					    		
				   					    					_Web = value;
				   					    					break;
				   					    					
				   	    			  case "StreetAddress" :
				   				    				_StreetAddress = value;
				   				    				
				   				    				break;
				   				    				
				   	    			  case "City" :
				   				    				_City = value;
				   				    				
				   				    				break;
				   				    				
				   	    			  case "Region" :
				   				    				_Region = value;
				   				    				
				   				    				break;
				   				    				
				   	    			  case "ZipCode" :
				   				    				_ZipCode = value;
				   				    				
				   				    				break;
				   				    				
				   				    				
				   				  case "Country" :
				   				    				_Country = value;
				   				    				
				   				    				break;
				   				    		   	    			  
			   	    			  }//switch
			   	    			  }// if
		   			    		 }
		   			    	}
			    			 }//if
   			              
   			    }   			    	
    		} 
			
				// Each optional row is added only when at least one of its values is non-empty.
				// The row still writes its empty values as empty strings.
				if(((!TextUtils.isEmpty(_FirstName) || !TextUtils.isEmpty(_LastName) || !TextUtils.isEmpty(_MiddleName)))) 
						        
							   ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								
						                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						                .withValue(ContactsContract.Data.MIMETYPE,
						                		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						              
						                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, _FirstName)					                
						                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, _LastName)						               
						                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, _MiddleName)
						                			                				                 
						                .build());					            	  
				
				// The job position goes into the job description column, and the row is always
				// typed as work.
				if(((!TextUtils.isEmpty(_Company) || !TextUtils.isEmpty(_JobPosition) || !TextUtils.isEmpty(_JobDepartment)))) 
					
					        
						   ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			
				                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
				                .withValue(ContactsContract.Data.MIMETYPE,
				                		ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				               
				                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, _Company)					                
				                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, _JobPosition)						                
				                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, _JobDepartment )				                
				                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				                .build());
					            	  
			
				 // The four phone rows share the phone MIME type and differ only in TYPE: work,
				 // mobile, home and work fax.
				 if(!TextUtils.isEmpty(_Work) ) {					            		 
				            	  ops.add(ContentProviderOperation.
						                    newInsert(ContactsContract.Data.CONTENT_URI)
						                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						                    .withValue(ContactsContract.Data.MIMETYPE,
						                    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						                    
						                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Work)				                    
						                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
						                   
						                    .build());
					            	  
				            	  }				                
					           
							   if(!TextUtils.isEmpty(_Mobile) ) {					            		 
					            	  ops.add(ContentProviderOperation.
							                    newInsert(ContactsContract.Data.CONTENT_URI)
							                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							                    .withValue(ContactsContract.Data.MIMETYPE,
							                    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Mobile)				                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							                   
							                    .build());
						            	  
						            	  }
							   if(!TextUtils.isEmpty(_Home) ) {					            		 
					            	  ops.add(ContentProviderOperation.
							                    newInsert(ContactsContract.Data.CONTENT_URI)
							                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							                    .withValue(ContactsContract.Data.MIMETYPE,
							                    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Home)				                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
							                   
							                    .build());
						            	  
						            	  }
							   if(!TextUtils.isEmpty( _Fax) ) {					            		 
					            	  ops.add(ContentProviderOperation.
							                    newInsert(ContactsContract.Data.CONTENT_URI)
							                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							                    .withValue(ContactsContract.Data.MIMETYPE,
							                    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Fax)				                    
							                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
							                   
							                    .build());
						            	  
						            	  }
								   
							   // The email is stored with the home type, while the other card data
							   // is typed as work.
							   if(!TextUtils.isEmpty(_Email) ) {
					            	  ops.add(ContentProviderOperation.
							                    newInsert(ContactsContract.Data.CONTENT_URI)
							                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							                    .withValue(ContactsContract.Data.MIMETYPE,
							                    		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)							                    
							                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, _Email)
							                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
							                    .build());
						            	  }
							   
							   // One non-empty address part is enough to write the whole postal
							   // row, with the other parts as they are.
							   if((!TextUtils.isEmpty(_StreetAddress) || !TextUtils.isEmpty(_City) || !TextUtils.isEmpty(_Country) || !TextUtils.isEmpty(_ZipCode) || !TextUtils.isEmpty(_Region))) {
								  	
								    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)							       
										            
							               .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,rawContactInsertIndex)
							               .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)	
							               
							                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, _StreetAddress)
							                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,_Country)
							                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, _City)
							                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, _ZipCode)
							                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, _Region)
							            	.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)					                    
											                
							               
							                .build());
							            	  
							            }
							   if(!TextUtils.isEmpty(_Web) ) {
						            	  ops.add(ContentProviderOperation.
								                    newInsert(ContactsContract.Data.CONTENT_URI)
								                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
								                    .withValue(ContactsContract.Data.MIMETYPE,
								                    		ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)														                    
								                    .withValue(ContactsContract.CommonDataKinds.Website.URL, _Web)
								                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
								                    .build());
							            	  }
							  
							   // The time-stamp note is added unconditionally, so every saved
							   // contact gets at least one note row. The location note below
							   // becomes a second note row.
							   ops.add(ContentProviderOperation.
					                    newInsert(ContactsContract.Data.CONTENT_URI)
					                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					                    .withValue(ContactsContract.Data.MIMETYPE,
					                    		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					                    
					                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, timeStamp)					                    
					                    .build());
							   
							   if(!TextUtils.isEmpty(locationStr)){
									   ops.add(ContentProviderOperation.
							                    newInsert(ContactsContract.Data.CONTENT_URI)
							                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							                    .withValue(ContactsContract.Data.MIMETYPE,
							                    		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
							                    
							                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, locationStr)					                    
							                    .build());
							   }
							   
							   // Membership is skipped when neither the lookup nor the creation
							   // produced a group id.
							   if(!TextUtils.isEmpty(groupId)){
							   
								   ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
										    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
										    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
										    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
										    .build());
								      
							   }   
							   
							    	// The batch runs synchronously on the calling thread.
							    	try{
										context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);			
										
										} catch (Exception e) {			
											
							     			 Log.e("CardData", "addContact; E1: " + e.getMessage());
							     		} 
						
	}
	/**
	 * Returns the _ID of the first visible, non-deleted group whose title equals the name exactly,
	 * including case, or null when none matches. Groups in every account are searched.
	 */
	private String getGroupId(String group, Context context){
		String groupId = null;
		//для начала, посмотрим есть ли такая группа...
       ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = null;
        String selection = ContactsContract.Groups.DELETED + "=? and " +
                ContactsContract.Groups.GROUP_VISIBLE + "=?";
        // The two placeholders take deleted = 0 and visible = 1, passed as strings.
        String[] selectionArgs = new String[]{"0", "1"};
        String sortOrder = null;

        final Cursor groupsCursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
 
        // The loop reads the current row before it advances, so moving to the first row here is
        // required. With an empty cursor the count is 0 and the loop never reads.
        groupsCursor.moveToFirst();
        
        // Check if group is already exists
        final int groupsCount = groupsCursor.getCount();
        for (int i = 0; i < groupsCount; i++) {
        
        	String id = groupsCursor.getString(groupsCursor.getColumnIndex(ContactsContract.Groups._ID));
            String	title = groupsCursor.getString(groupsCursor.getColumnIndex(ContactsContract.Groups.TITLE));
	  	     
	  	     // The break leaves the cursor on the matching row. The cursor is closed below either
	  	     // way.
	  	     if(group.equals(title)) {
	  	     
	  	    	 groupId = id; 
	  	    			 break;
	  	     }
	  	    	 
	  	    	 groupsCursor.moveToNext();
        }

   	 groupsCursor.close();
		return groupId;
	}
	
	/**
	 * Inserts a visible group whose title, account name and account type are all the group name.
	 * It then finds the new id by calling getGroupId again instead of reading the batch result. If
	 * the insert throws, the error is logged, the lookup returns null, and saveContact then saves
	 * the contact without a group.
	 */
	private String createGroup(String group, Context context){
   		String groupName = group;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation
			        .newInsert(ContactsContract.Groups.CONTENT_URI)
			        .withValue(ContactsContract.Groups.TITLE, groupName)
			        .withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
			        .withValue(ContactsContract.Groups.ACCOUNT_NAME, groupName)
			        .withValue(ContactsContract.Groups.ACCOUNT_TYPE, groupName)
			        .build());

			try{
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				
				} catch (Exception e) {				
	     			 Log.e("CardData", "createGroup Error; E: " + e.toString());
	     		}
       	String groupId = getGroupId(group, context);
       	
       	Log.d("CardData", "createGroup; groupId - " + groupId, 7);
		return groupId;
	}
	
	/**
	 * Stores both fixes as given, and either may be null.
	 */
	public void setLocation(Location _locationGPS, Location _locationNetwork){
	
		locationGPS = _locationGPS;
		locationNetwork = _locationNetwork;
	}
	
	
	//SEND TO CRM...
	public boolean sendToCrm(Context context){
		
		boolean res = false;
		// Reset at the start of every send, so a value left by an earlier send does not carry
		// over.
		NEED_SEND_ERROR = true;
		// The type is matched case-sensitively against fixed keys, and sugarcrm, suitecrm and
		// fibrecrm all go to one sender. "personal" returns true without sending or recording
		// anything, and any other value gives false.
		String type = Crm.getTypeOfCrm(context);
		
		if(type.equals("sugarcrm") || type.equals("suitecrm") || type.equals("fibrecrm"))
			res = sendToSuitecrmCrmDirectly(context);

		else if(type.equals("vtigercrm"))
			res = sendToVtigerCrmDirectly(context);
		
		else if(type.equals("zohocrm"))
			res = sendToZohoCrmDirectly(context);
		
		else if(type.equals("highrisecrm"))
			res = sendToHighriseCrmDirectly(context);
		
		else if(type.equals("basecrm"))
			res = sendToBaseCrmDirectly(context);
				
		else if(type.equals("salesforcecrm"))
			res = sendToSalesForceCrmDirectly(context);
		
		else if(type.equals("bpmonline"))
			res = sendToBpmOnlineCrmDirectly(context);
		
		else if(type.equals("bitrix24"))
			res = sendToBitrix24Directly(context);
		
		else if(type.equals("capsulecrm"))
			res = sendToCapsuleCrmDirectly(context);
		
		else if(type.equals("megaplancrm"))
			res = sendToMegaplanCrmDirectly(context);
		
		else if(type.equals("insightlycrm"))
			res = sendToInsightlyCrmDirectly(context);
		
		else if(type.equals("infusioncrm"))
			res = sendToInfusionsoftCrmDirectly(context);

	    else if(type.equals("hubspotcrm"))
			res = sendToHubspotCrmDirectly(context);
		
	    else if(type.equals("pipedrivecrm"))
			res = sendToPipedriveCrmDirectly(context);
		
	    else if(type.equals("pipelinedealscrm"))
			res = sendToPipelineDealsCrmDirectly(context);
	    	
	    else if(type.equals("solvecrm"))
			res = sendToSolveCrmDirectly(context);
		
	    else if(type.equals("orocrm"))
			res = sendToOroCrmDirectly(context);
		
	    else if(type.equals("apptivocrm"))
			res = sendToApptivoCrmDirectly(context);
	    
	    else if(type.equals("closeiocrm"))
			res = sendToCloseioCrmDirectly(context);
	    
	    else if(type.equals("onepagecrm"))
			res = sendToOnePageCrmDirectly(context);
	    
	    else if(type.equals("actcrm"))
			res = sendToActCrmDirectly(context);
	    
	    else if(type.equals("actpremcrm"))
			res = sendToActPremCrmDirectly(context);
	    
	    else if(type.equals("salesforceiqcrm"))
			res = sendToSalesforceIQCrmDirectly(context);
	    
	    else if(type.equals("amocrm"))
			res = sendToAmoCrmDirectly(context);
	    
	    else if(type.equals("msdynamicscrm"))
			res = sendToMsDynamicsCrmDirectly(context);
	    
	    else if(type.equals("googlesheet"))
			res = sendToGoogleSheetDirectly(context);
	    
	    else if(type.equals("workbookscrm"))
			res = sendToWorkbooksDirectly(context);

		else if(type.equals("zurmocrm"))
			res = sendToZurmoDirectly(context);

		else if(type.equals("prosperworkscrm"))
			res = sendToProsperworksDirectly(context);
		
		else if(type.equals("nimblecrm"))
			res = sendToNimbleDirectly(context);
		
		else if(type.equals("freshsalescrm"))
			res = sendToFreshsalesDirectly(context); 
		
		else if(type.equals("salesflarecrm"))
			res = sendToSalesflareCrmDirectly(context); 
		
		else if(type.equals("personal"))
			return true; 
				  
		else res = false;
			
		return res;
	}	
	
	/**
	 * Only a vtiger type, matched ignoring case here unlike the exact match in sendToCrm, fetches
	 * custom fields. Every other type returns false.
	 */
	public boolean getCustomFieldsFromCrm(Context context){
		
		boolean res = false;
		String type = Crm.getTypeOfCrm(context);
	
		if(type.equalsIgnoreCase("vtigercrm")){
			res = getVtigerCustomFieldsFromCrm(context);
		}
		
		return res; 
	}
	
	/**
	 * Every Directly wrapper follows one pattern: take the settings its sender needs from Crm,
	 * call the sender, record the outcome with saveResSendToCrm, and turn any exception into a
	 * logged false. This wrapper passes user name, password and URL.
	 */
	private boolean sendToVtigerCrmDirectly(Context context){
		boolean res = false;
		
		try{
			res = sendToVtigerCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context),
					Crm.getCrmUrl(context));

			// The outcome is recorded, false included, only when the sender returns without
			// throwing. After an exception nothing is recorded.
			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToVtigerCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	
	private boolean sendToZohoCrmDirectly(Context context){
		boolean res = false;
		
		try{
			// Only the context is passed, so this sender reads any settings it needs itself.
			res = sendToZohoCrm(context);

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToZohoCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	private boolean sendToInsightlyCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // Only the stored password is passed.
			 res = sendToInsightlyCrm(context, Crm.getCrmPassword(context));

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToInsightlyCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	private boolean sendToActCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // Only the stored password is passed.
			 res = sendToActCrm(context, Crm.getCrmPassword(context));

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToActCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	} 
	
	private boolean sendToOnePageCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // The user name and password are passed.
			 res = sendToOnePageCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToOnePageCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	private boolean sendToActPremCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // This wrapper needs the most settings: user name, password, URL and security key.
			 res = sendToActPremCrm(context, Crm.getCrmUserName(context),
					 Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToActPremCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	
	private boolean sendToSalesflareCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // Only the context is passed.
			 res = sendToSalesflareCrm(context);

			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToSalesflareCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	}
	
	private boolean sendToCloseioCrmDirectly(Context context){
		boolean res = false;
		
		try{
			 // Only the stored password is passed.
			 res = sendToCloseioCrm(context, Crm.getCrmPassword(context));
			
			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToCloseioCrmDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		return res;
	} 
	
	private boolean sendToWorkbooksDirectly(Context context){
		boolean res = false;
		
		try{
			 // A fixed true is passed as the second argument.
			 res = sendToWorkbooks(context, true);
			
			saveResSendToCrm(context, res);
		    }
		    catch(Exception e){
		    	Log.e("CardData", "sendToWorkbooksDirectly; E: " + e.getMessage());
		    	res = false;
		    	}
		
		return res;
	}  
	
	private boolean sendToGoogleSheetDirectly(Context context){
		boolean res = false;
		
		try{
			// Same record-and-catch pattern as the CRM wrappers, with only the context passed.
			res = sendToGoogleSheet(context);
			saveResSendToCrm(context, res);
		}
			catch(Exception e){
				Log.e("CardData", "sendToGoogleSheetDirectly; E: " + e.getMessage());
				res = false;
			}
		return res;
	} 

	private boolean sendToMsDynamicsCrmDirectly(Context context){
		boolean res = false;
		
		try{
			// Only the context is passed, and any exception becomes false without a recorded
			// outcome.
			res = sendToMsDynamicsCrm(context);
			saveResSendToCrm(context, res);
		}
			catch(Exception e){
				Log.e("CardData", "sendToMsDynamicsCrmDirectly; E: " + e.getMessage());
				res = false;
			}
		return res;
		
	}


    // Sending data to Nimble
    private boolean sendToNimbleDirectly(Context context) {
        try {
            boolean result = sendToNimbleCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Prosperworks
    private boolean sendToProsperworksDirectly(Context context) {
        try {
            boolean result = sendToProsperworksCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Zurmo
    private boolean sendToZurmoDirectly(Context context) {
        try {
            boolean result = sendToZurmoCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to AmoCRM
    private boolean sendToAmoCrmDirectly(Context context) {
        try {
            boolean result = sendToAmoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Salesforce Iq
    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        try {
            boolean result = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Apptivo Crm
    private boolean sendToApptivoCrmDirectly(Context context) {
        try {
            boolean result = sendToApptivoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Orocrm
    private boolean sendToOroCrmDirectly(Context context) {
        try {
            boolean result = sendToOroCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to SolveCrm
    public boolean sendToSolveCrmDirectly(Context context) {
        try {
            boolean result = sendToSolveCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Pipedrive
    private boolean sendToPipedriveCrmDirectly(Context context) {
        try {
            boolean result = sendToPipedriveCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Pipelinedeals
    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        try {
            boolean result = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Hubspot
    private boolean sendToHubspotCrmDirectly(Context context) {
        try {
            boolean result = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Highrise
    private boolean sendToHighriseCrmDirectly(Context context) {
        try {
            boolean result = sendToHighriseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Base
    private boolean sendToBaseCrmDirectly(Context context) {
        try {
            boolean result = sendToBaseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Freshsales
    private boolean sendToFreshsalesDirectly(Context context) {
        try {
            boolean result = sendToFreshsalesCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to suitecrm
    private boolean sendToSuitecrmCrmDirectly(Context context) {
        try {
            boolean result = sendToSuiteCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Salesforce
    private boolean sendToSalesForceCrmDirectly(Context context) {
        try {
            arrExcludeSalesForceFld = null;
            boolean result = sendToSalesForceCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Megaplan
    private boolean sendToMegaplanCrmDirectly(Context context) {
        try {
            boolean result = sendToMegaplanCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to BpmOnline
    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        try {
            boolean result = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Bitrix24
    private boolean sendToBitrix24Directly(Context context) {
        try {
            boolean result = sendToBitrix24(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to CapsuleCRM
    private boolean sendToCapsuleCrmDirectly(Context context) {
        try {
            boolean result = sendToCapsuleCrm(context, true);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Сохраненние значений в файл, полеченых от сервера VTiger и применяем настройки с этого файла
    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        boolean result = false;
        String url = Crm.getCrmUrl(context);
        String vtigerApiUrl = Crm.getVtigerCrmApiUrl(url);
        String elementType = "Leads";
        try {
            String sessionid = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), url, true);
            //запрос возможных полей для текущего пользователя
            if (TextUtils.isEmpty(sessionid)) {
                return false;
            } else {
                Log.d("CardData", "LoadVtigerCustomFields; sessionid = " + sessionid, 5);
                String params = "operation=describe&elementType=" + elementType + "&sessionName=" + URLEncoder.encode(sessionid, "UTF-8");
                String response = Utils.httpGet(vtigerApiUrl + '?' + params, true);
                Log.d("CardData", "LoadVtigerCustomFields; response = " + response, 5);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("success")) {
                    //удяаляет файл, если он существует
                    Utils.deleteFile(context.getFilesDir().toString() + "/fields.xml");
                    JSONObject jsonObjectRes = jsonObject.getJSONObject("result");
                    JSONArray fieldsArray = jsonObjectRes.getJSONArray("fields");
                    if (fieldsArray.length() > 0) {
                        result = saveCustomFieldsInfo(context, fieldsArray);
                        if (!result) {
                            Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                        }
                    } else {
                        Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                        result = true;
                    }
                } else {
                    JSONObject jsonObjectErr = jsonObject.getJSONObject("error");
                    String code = jsonObjectErr.optString("code");
                    String message = jsonObjectErr.optString("message");
                    ErrorLog.set(0, code, message, false, ErrorLog.TypeTask.SAVE);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
        }
        return result;
    }

    // Сохранение в файл информации о полях созданных в CRM
    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray) {
        try {
            JSONArray saveArray = new JSONArray();
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fldObj = fieldsArray.getJSONObject(i);
                String name = fldObj.getString("name");
                String label = fldObj.getString("label");
                boolean mandatory = fldObj.getBoolean("mandatory");
                String defVal = fldObj.getString("default");
                JSONObject typeObj = fldObj.getJSONObject("type");
                String type = typeObj.getString("name");
                if (name.indexOf("cf_") == 0) {
                    JSONObject jsonFld = new JSONObject();
                    jsonFld.put("name", name);
                    jsonFld.put("label", label);
                    jsonFld.put("mandatory", mandatory);
                    jsonFld.put("default", defVal);
                    jsonFld.put("type", type);
                    saveArray.put(jsonFld);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + saveArray, 5);
            if (saveArray.length() > 0) {
                JSONObject jsonObjFld = new JSONObject();
                jsonObjFld.put("fields", saveArray);
                try (FileOutputStream fos = new FileOutputStream(context.getFilesDir().toString() + "/fields.xml")) {
                    fos.write(jsonObjFld.toString().getBytes());
                    return true;
                } catch (IOException e1) {
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e1.getMessage());
                } catch (Exception e2) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e2.getMessage());
                }
            } else {
                // No cf_ field: nothing is stored, and that is no failure.
                return true;
            }
        } catch (JSONException e) {
            Log.e("CardData", "StoageCustomFields; E2: " + e.getMessage());
        }
        return false;
    }

    // Sending data to VtigerCrm
    private boolean sendToVtigerCrm(Context context, String userName, String password, String url) throws Exception {
        if (bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }
        String response = Crm.vtigerCrmLogin(userName, password, url, false);
        //удаляем все пробельные символы и все, что после них
        String sessionId = response.replaceAll("\\s\\S+", "");
        //удаляем все, что до пробельного символа и его самого
        String userId = response.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId - %s   UserId - %s", sessionId, userId), 5);
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        JSONObject jsonContact = new JSONObject();
        boolean isSaveLead = Crm.isLeadNeedSave(context);
        //для добавления к имени в поле firstname
        String middleName = "";
        String elementType = "Leads";
        if (!isSaveLead) {
            elementType = "Contacts";
        }
        for (int i = 0; i < bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            String val = getField(bcrFieldsForVtigerCrm[i], 0);
            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = val;
                continue;
            }
            if (isSaveLead && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") || bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) {
                continue;
            }
            if (!isSaveLead && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company")) {
                continue;
            }
            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                //Имя и отчество
                val = String.format("%s %s", val, middleName).trim();
            }
            if (!TextUtils.isEmpty(val)) {
                jsonContact.put(crmFieldsForVtigerCrm[i], val);
            }
        }
        addCustomFieldsToJson(jsonContact);
        //лишь бы обязательное поле lastname было заполнено
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            jsonContact.put("lastname", " ");
        }
        jsonContact.put("leadstatus", "Attempted to Contact");
        jsonContact.put("leadsource", "Other");
        jsonContact.put("assigned_user_id", userId);
        jsonContact.put("contacttype", "Lead");
        String jsonString = jsonContact.toString();
        String contactUrl = Crm.getVtigerCrmApiUrl(url);
        Log.i("CardData", "sendToVtigerCrm; jsonData = " + jsonString, 5);
        Log.i("CardData", "sendToVtigerCrm; url = " + contactUrl, 5);
        RestClient client = new RestClient(contactUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", sessionId);
        client.addParam("element", jsonString);
        client.addParam("elementType", elementType);
        if (!url.toLowerCase().contains(".vtiger.com")) {
            if (url.toLowerCase().contains("https://")) {
                Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat", 5);
                client.setUsedSelfSignedCertificat(true);
            }
        }
        try {
            client.execute(RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode());
            return false;
        }
        String body = client.getResponse().replaceFirst("\uFEFF", "");
        Log.d("CardData", "sendToVtigerCrm; response = " + body, 5);
        if (body == null) {
            return false;
        }
        jsonContact = new JSONObject(body);
        if (!jsonContact.getBoolean("success")) {
            JSONObject jsonObjectErr = jsonContact.getJSONObject("error");
            String message = jsonObjectErr.optString("message");
            String code = jsonObjectErr.optString("code");
            ErrorLog.set(client.getResponseCode(), code, message, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToVtigerCrm; Error code: " + code + "; message: " + message);
            return false;
        }
        return true;
    }

    private JSONObject getZohoContactJson(Context context) {
        boolean result;
        String middle_name = "";
        String errEmail = "";
        String desriptionStr = "";
        JSONObject jsonContact = new JSONObject();
        String[] crmFields = {"MiddleName",
                "First_Name",
                "Last_Name",
                "Phone",
                "Mobile",
                "Fax",
                "Department",
                "Title",
                "d Company",
                "d Web",
                "Email",
                "a Street",
                "a City",
                "a State",
                "a Zip",
                "a Country",
                "Skype_ID",
                "twitter",
                "d fb",
                "d link",
                "Description"
        };
        String val = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                val = getField(bcrFieldsForStandartCrm[i], 0).trim();
                String namePar = crmFields[i];
                //if send without Urls
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                    if (TextUtils.isEmpty(val)) {
                        val = "";
                    }
                    if (!TextUtils.isEmpty(desriptionStr)) {
                        val = String.format("%s %s", val, desriptionStr).trim();
                    }
                }

                if ("Last_Name".equalsIgnoreCase(namePar)) {
                    if (TextUtils.isEmpty(val)) {
                        val = "";
                    }
                    if (!TextUtils.isEmpty(middle_name)) {
                        val = String.format("%s %s", middle_name, val).trim();
                    }
                }
                if (!TextUtils.isEmpty(val)) {
                    if ("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                        middle_name = val;
                    } else {
                        if (namePar.contains(" ")) {
                            String[] arrNames = namePar.split(" ");
                            //если с префиксом не a, значение идет в описание
                            if (!"a".equals(arrNames[0])) {
                                if (TextUtils.isEmpty(desriptionStr)) {
                                    desriptionStr = val;
                                } else {
                                    desriptionStr = desriptionStr + "; " + val;
                                }
                                continue;
                            }
                            namePar = String.format("Mailing_%s", arrNames[1]);
                        }
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            //if the value isn't a valid email, look for a valid one among its words
                            result = Utils.isEmailValid(val);
                            if (!result) {
                                errEmail = val;
                                if (val.contains(" ")) {
                                    String[] arrValEmails = val.split(" ");
                                    result = false;
                                    for (String sEmail : arrValEmails) {
                                        if (Utils.isEmailValid(sEmail)) {
                                            result = true;
                                            val = sEmail;
                                            break;
                                        }
                                    }
                                }
                                if (!result) {
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + errEmail, "", true, ErrorLog.TypeTask.SAVE);
                                    return null;
                                }
                            }
                        }
                        jsonContact.put(namePar, val);
                    }
                }
            }
            jsonContact.put("Lead_Status", "Attempted to Contact");
            if (TextUtils.isEmpty(jsonContact.optString("Last_Name"))) {
                jsonContact.put("Last_Name", " ");
            }
        } catch (Exception e) {
            Log.e("CardData", "getZohoContactJson; E:" + e.getMessage());
            return null;
        }
        return jsonContact;
    }

    /*
     * Turns one scanned card's fields into CRM records and sends them over the network, either to Zoho
     * (as a lead or contact, plus notes, attachments and an optional campaign link) or to Insightly
     * (as a contact or lead, plus a looked-up or newly created organisation). Each builder reads the
     * card with getField(name, 0) in the fixed order of a source-name array and writes the value under
     * the CRM name at the same index. Merged values such as middle name, overflow text and extra
     * emails rely on earlier fields being read before later ones. Validation failures clear
     * NEED_SEND_ERROR, record an ErrorLog entry and return null so the caller stops.
     */

    /**
     * Builds the Zoho lead object, or returns null on an invalid email or any exception.
     */
    private JSONObject getZohoLeadJson(Context context)
    {
        // A name containing a space means Zoho has no field for it; such values are gathered into
        // allOther and appended to Description instead of being sent.
        final String[] crmFieldNamesForZoho= {"MiddleName", "First_Name", "Last_Name",
                "Phone", "Mobile", "Fax", "d Department", "Designation", "Company", "Website", "Email",
                "Street", "City", "State", "Zip_Code", "Country", "Skype_ID", "Twitter",
                "d fb", "d link", "Description"};
        JSONObject information = new JSONObject();
        try{
            // middleName is kept until Last_Name is reached; allOther holds the overflow
            // text until Description is reached.
            String middleName = "", allOther = "";
            for(int i = 0; i<bcrFieldsForStandartCrm.length; i++){
                String fieldInfo = CardData.this.getField(bcrFieldsForStandartCrm[i], 0).trim();
                // Description takes the URL-free description plus the overflow, e.g. "Met at expo"
                // and "Sales; fb.com/x" give "Met at expo Sales; fb.com/x".
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    fieldInfo = CardData.this.getField("DescrWithoutUrls", 0).trim();
                    if(TextUtils.isEmpty(fieldInfo))
                        fieldInfo = "";
                    if(!TextUtils.isEmpty(allOther))
                        fieldInfo = String.format("%s %s", fieldInfo, allOther).trim();
                }
                // With middle name "J" and last name "Smith" this yields "J Smith".
                if(crmFieldNamesForZoho[i].equalsIgnoreCase("Last_Name")){
                    if(TextUtils.isEmpty(fieldInfo))
                        fieldInfo = "";
                    //middle name goes in front of the last name
                    if(!TextUtils.isEmpty(middleName))
                        fieldInfo = String.format("%s %s", middleName, fieldInfo).trim();
                }
                // Empty values are skipped, so absent card fields never appear as empty keys in
                // the JSON.
                if(TextUtils.isEmpty(fieldInfo)) continue;
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = fieldInfo;
                } else if(crmFieldNamesForZoho[i].contains(" ")) {
                    //fields without own Zoho field are collected for the description
                    if(TextUtils.isEmpty(allOther)) {
                        allOther = fieldInfo;
                    } else {
                        // Overflow values are joined with "; ", e.g. department "Sales" then
                        // facebook "fb.com/x" give "Sales; fb.com/x".
                        allOther = String.format("%s; %s", allOther, fieldInfo);
                    }
                } else {//correct email if it bad
                	if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(fieldInfo)){
                		boolean isValidEmail=false;
                		if(fieldInfo.contains(" ")){
                			for(String val: fieldInfo.split(" ")){
                				if(Utils.isEmailValid(val)){
                					fieldInfo = val;
                					isValidEmail=true;
                					break;
                				}
                			}
                		}
                    	// No usable email aborts the whole lead; the error entry shows the text as
                    	// read.
                    	if(!isValidEmail){
                            NEED_SEND_ERROR = false;
                    		ErrorLog.set(0, context.getString(R.string.invalid_email_address)+" - "+fieldInfo,
                    				"", true, ErrorLog.TypeTask.SAVE);
                    		return null;
                    	}
                    }
                    information.put(crmFieldNamesForZoho[i], fieldInfo);
                }
            }
            // Every lead is tagged with the same fixed source value.
            information.put("Lead_Source", "BCR");
            // A single space is stored when no last name was found, so Last_Name is always present
            // in the payload.
            if(TextUtils.isEmpty(information.optString("Last_Name")))
                information.put("Last_Name", " ");
            return information;
        } catch (Exception e){
            Log.e("CardData", "getZohoLeadJson; E:" + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the card to Zoho and returns true only when the record is created (status "201"); the
     * follow-up campaign, note and attachment requests do not affect the result.
     */
    private boolean sendToZohoCrm(Context context) throws Exception{
        Log.d("CardData", "sendToZohoCrm", 5);
        String urlBranch="Leads";
        JSONObject sendedData;
        // Crm.isLeadNeedSave decides the module; the chosen branch name is reused for the record
        // URL, the campaign URL and the notes' se_module.
        if(!Crm.isLeadNeedSave(context)){
            sendedData = getZohoContactJson(context);
            urlBranch="Contacts";
        } else {
            sendedData = getZohoLeadJson(context);
        }
        // A null body means validation already failed and was logged by the builder.
        if(sendedData==null) return false;

        try {
            JSONArray arr=new JSONArray();
            arr.put(arr.length(), sendedData);
            // Zoho takes records wrapped as {"data":[record]}.
            JSONObject rest = new JSONObject().put("data", arr);

            Log.d("CardData", "sendToZohoCrm; send to "+urlBranch, 5);
            String[] response = Crm.requestToZoho(context, RestClient.POST_JSON_METHOD,
                    urlBranch, "", rest, true);
            if(response==null) return false;
            if("201".equalsIgnoreCase(response[0])){
                Log.d("CardData", "sendToZohoCrm; SUCC", 5);
                // The new record's id is read from data[0].details.id in the response body; a
                // missing key throws and is caught below, giving false.
                final String leadId=new JSONObject(response[1]).getJSONArray("data").getJSONObject(0).getJSONObject(
                        "details").getString("id");

                // When campaigns are enabled, the record is linked as an active member of the
                // campaign whose id is stored under "campaign_id".
                if(Utils.isCampaign(context)){
                    Log.d("CardData", "sendToZohoCrm; id:" + leadId, 5);
                    String campId = Crm.getTmp2Value(context, "campaign_id");
                    Log.d("CardData", "sendToZohoCrm; campid:" + campId, 5);
                    JSONObject campJson = new JSONObject("{\"data\":[{\"Member_Status\":\"active\"}]}");
                    Crm.requestToZoho(context, RestClient.PUT_JSON_METHOD, String.format("%s/%s/Campaigns/%s",
                            urlBranch, leadId, campId), "", campJson, true);
                }

                // "Attach" holds a JSON array of objects with cardNote and filePath; each entry
                // becomes a note on the new record with its file attached to that note.
                String attList = CardData.this.getField("Attach", 0);
                if(!TextUtils.isEmpty(attList)){
                    String noteId;
                    try {
                        JSONArray vals = new JSONArray(attList);
                        if(vals.length()>0){
                            for(int i=0;i<vals.length();i++){
                                JSONObject val = vals.getJSONObject(i);
                                if(val==null) {
                                    Log.e("CardData", "sendToZohoCrm; attach file null json: item "+i);
                                    continue;
                                }
                                // Note text gets the index appended after the first entry, so
                                // three entries titled "Card" give "Card", "Card 1" and "Card 2".
                                noteId=CardData.this.zohoCreateNote(context,
                                        String.format("%s%s", val.optString("cardNote"), (i>0?" "+i:"")),
                                        leadId, urlBranch);
                                CardData.this.zohoAttachFile(context, val.optString("filePath"), noteId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToZohoCrm; E56: "+e.getMessage());
                    }
                }
                return true;
            } else {
                // On any other status the body's message and details are logged against the
                // numeric status (0 if it does not parse), but only when at least one of them is
                // non-empty.
                JSONObject errorObj=new JSONObject(response[1]);
                String msg=errorObj.optString("message","");
                String details=errorObj.optString("details","");
                if(!TextUtils.isEmpty(msg) || !TextUtils.isEmpty(details))
                    ErrorLog.set(Utils.strToInt(response[0], 0), msg, details, false,
                            ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToZohoCrm;E: "+ex.getMessage());
        }
        return false;
    }

    /**
     * Uploads a file to an existing note and returns the attachment id, or "" on any failure.
     */
    private String zohoAttachFile(Context context, String fileNameStr, String uploadedId) throws Exception{
        // An empty note id, as zohoCreateNote returns on failure, skips the upload entirely.
        if(TextUtils.isEmpty(uploadedId)) return "";
        String url=String.format("Notes/"+uploadedId+"/Attachments");
        Log.d("CardData", "zohoAttachFile; url = "+url, 5);
        try {
            String[] response = Crm.requestToZoho(context, RestClient.POST_MULTIPART_METHOD, url, fileNameStr, null, true);
            if(response==null) return "";
            JSONObject resObj = new JSONObject(response[1]);
            // Success needs both HTTP "200" and the item code "SUCCESS"; anything else falls
            // through to "".
            if("200".equals(response[0])){
                JSONObject dts = resObj.getJSONArray("data").getJSONObject(0);
                if(dts.getString("code").equalsIgnoreCase("SUCCESS")){
                    return dts.getJSONObject("details").getString("id");
                }
            }
        }
        catch(Exception ex) {
            Log.e("CardData", "zohoAttachFile; E:"+ex.getMessage());
        }
        return "";
    }

    /**
     * Creates a note under record id in the urlBranch module and returns the note id, or "" on
     * failure.
     */
    private String zohoCreateNote(Context context, String noteText, String id, String urlBranch) throws Exception{
        JSONObject restData;
        try {
            restData = new JSONObject();
            restData.put("Note_Title", "");
            restData.put("Note_Content", noteText);
            restData.put("Parent_Id", id);
            restData.put("se_module", urlBranch);
            JSONArray arr=new JSONArray();
            arr.put(arr.length(), restData);
            JSONObject container = new JSONObject();
            container.put("data", arr);
            Log.d("CardData", " zohoCreateNote restData = "+ container.toString(), 4);

            String[] response = Crm.requestToZoho(context, RestClient.POST_JSON_METHOD, "Notes", null, container, true);
            if(response==null) return "";

            String responseData=response[1];
            JSONObject jsonAnswer = new JSONObject(responseData);
            // Creation needs both status "201" and item code "SUCCESS" before the id is read from
            // details.id.
            if("201".equalsIgnoreCase(response[0])){
            	JSONObject dts = jsonAnswer.getJSONArray("data").getJSONObject(0);
                if(dts!=null) {
                    try {
                        if(dts.getString("code").equals("SUCCESS")){
                            return dts.getJSONObject("details").getString("id");
                        }
                    } catch (JSONException e) {
                        Log.e("CardData", "zohoCreateNote E1: " + e.getMessage());
                    }
                }
            }
        } catch(Exception ex){
            Log.e("CardData", "zohoCreateNote E0: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns the Insightly organisation id for company, reusing an exact case-insensitive name
     * match from the search and creating the organisation otherwise; returns "" on request failure
     * or a non-200 status.
     */
    private String addCompanyIfNeedToInsightly(Context context, String apiKey, String company) {
        Log.d("CardData", "addCompanyIfNeedToInsightly; url: "+"organisations/"+"Search/", 5);
        String response[] = Crm.requestToInsightly(context, apiKey, RestClient.GET_METHOD, "organisations/"+"Search/",
                "organisation_name:"+company.trim(), "");
        if(response==null) return "";
        if("200".equalsIgnoreCase(response[0])){
            try {
                JSONArray array=null;
                // A body shorter than 10 characters is treated as an empty result (such as "[]"),
                // so the company is created without parsing.
                if(response[1].length()<10) return addInsightlyCompany(context, company, apiKey);
                array=new JSONArray(response[1]);
                for(int i=0; i<array.length(); i++) {
                    JSONObject tmp=array.optJSONObject(i);
                    String orgName=tmp.optString("ORGANISATION_NAME");
                    if(!TextUtils.isEmpty(orgName)) {
                        // Search hits are compared on the trimmed name, ignoring case, so "ACME"
                        // matches a stored "Acme".
                        if(orgName.equalsIgnoreCase(company.trim())) {
                            return tmp.optString("ORGANISATION_ID");
                        }
                    }
                }
                //if here >> not found company with same name
                return addInsightlyCompany(context, company, apiKey);
            } catch (Exception e) {
                Log.e("CardData", "addCompanyIfNeedToInsightly; E: "+e.getMessage());
            }
        }
        return "";
    }

    /**
     * Creates an organisation named by the trimmed company and returns its ORGANISATION_ID; empty
     * or blank names return "" with no request.
     */
    private String addInsightlyCompany(Context context, String company, String apiKey) {
        if(TextUtils.isEmpty(company)) return "";
        String cName=company.trim();
        if(TextUtils.isEmpty(cName)) return "";
        try {
            JSONObject container = new JSONObject().put("ORGANISATION_NAME", company.trim());
            String dataToSend = container.toString();
            Log.d("CardData", "addCompanyIfNeedToInsightly; try add company"+cName, 5);
            String response[] = Crm.requestToInsightly(context, apiKey, RestClient.POST_JSON_METHOD, "organisations/", "", dataToSend);
            if(response==null) return "";
            if("201".equalsIgnoreCase(response[0])){
                JSONObject jsonAnswer = new JSONObject(response[1]);
                return jsonAnswer.getString("ORGANISATION_ID");
            }
        } catch(Exception e) {
            Log.e("CardData", "addInsightlyCompany; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Builds and posts an Insightly contact and returns the raw response (status at index 0, body
     * at index 1), or null on an array mismatch or missing last name.
     */
    private String[] addContactToInsightlyCrm(Context context, String apiKey,
                                              boolean crmSupportzCountryFields) throws Exception{
        // Names with a space carry a routing prefix: "ph" entries go to CONTACTINFOS as phones,
        // "email" to CONTACTINFOS as emails and "adr" to the single address; the part after the
        // space becomes the label or address key.
        final String[] crmFieldNamesForInsightly = {"MiddleName", "FIRST_NAME", "LAST_NAME",
                "ph WORK", "ph MOBILE", "ph FAX", "company", "department",
                "TITLE", "web", "email EMAIL", "adr STREET", "adr CITY", "adr STATE",
                "adr POSTCODE", "adr COUNTRY", "SKYPE", "SOCIAL_TWITTER", "SOCIAL_FACEBOOK", "SOCIAL_LINKEDIN", "BACKGROUND"};
        boolean haveAddress=false;
        boolean haveContactInfo=false;
        String email = "", skype = "", website = "";
        String middleName = "", companyId="", role="";

        // The loop indexes both arrays by the same i, so a length mismatch is refused before any
        // request is sent.
        if(bcrFieldsForInsightlyCrm.length != crmFieldNamesForInsightly.length){
            Log.e("CardData", "addContactToInsightlyCrm; crmFieldsForInsightlyContactCrm.length != bcrFieldsForInsightlyCrm.length");
            return null;
        }
        JSONArray continfos=new JSONArray();
        JSONObject address=new JSONObject();
        JSONObject rest = new JSONObject();
        for(int i=0; i<bcrFieldsForInsightlyCrm.length; i++){
            String fieldInfo = CardData.this.getField(bcrFieldsForInsightlyCrm[i], 0).trim();
            if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fieldInfo)) {
                // The organisation lookup or creation happens here during the loop, before the
                // last-name check below.
                companyId = addCompanyIfNeedToInsightly(context, apiKey, fieldInfo);
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) {
                // Department and position are joined into the link role, e.g. "Sales" and
                // "Manager" give "Sales Manager".
                role = fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition")) {
                role += " "+fieldInfo;
                if(!TextUtils.isEmpty(fieldInfo)) rest.put(crmFieldNamesForInsightly[i], fieldInfo);
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fieldInfo)) {
                website+=fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Skype") && !TextUtils.isEmpty(fieldInfo)) {
                skype+=fieldInfo;
            } else {
                // Extra emails, website and Skype were collected earlier in the loop and are
                // appended here, each on its own line after ";\r\n".
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls")){
                    if(!TextUtils.isEmpty(email))
                        fieldInfo = String.format("%s;\r\nEmail: %s", fieldInfo, email);
                    if(!TextUtils.isEmpty(website))
                        fieldInfo = String.format("%s;\r\nWebsite: %s", fieldInfo, website);
                    if(!TextUtils.isEmpty(skype))
                        fieldInfo = String.format("%s;\r\nSkype: %s", fieldInfo, skype);
                }
                // The middle name is appended after the first name, e.g. "John" and "J" give "John
                // J".
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName))
                    fieldInfo = String.format("%s %s", fieldInfo, middleName).trim();
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country")){
                    // Country is dropped entirely when the account does not support country
                    // fields.
                    if(!crmSupportzCountryFields) continue;
                }
                if(crmFieldNamesForInsightly[i].contains(" ") && !TextUtils.isEmpty(fieldInfo)) {
                    String tmp=crmFieldNamesForInsightly[i].split(" ")[0].toLowerCase();
                    switch(tmp) {
                        case "ph":
                            continfos.put(getContJson("PHONE", crmFieldNamesForInsightly[i].split(" ")[1], fieldInfo));
                            haveContactInfo=true;
                            break;
                        case "email":
                        	if(fieldInfo.contains(" ")){
                        		boolean workEmailFound=false;
                        		for(String val: fieldInfo.split(" ")){
                        			if(Utils.isEmailValid(val)){
                        				if(workEmailFound) //not support second work email
                        					email+=val+";";
                                        else {
                                            continfos.put(getContJson("EMAIL", "WORK", val));
                                            workEmailFound=true;
                                            haveContactInfo=true;
                                        }
                                    }
                        		}
                        		if(!workEmailFound){
                        			String val2=fieldInfo.replace(" ", "");
                    				if(Utils.isEmailValid(val2)){
                						continfos.put(getContJson("EMAIL", "WORK", val2));
                						haveContactInfo=true;
                                    }
                        		}
                            } else {
                                if(Utils.isEmailValid(fieldInfo)) {
                                    continfos.put(getContJson("EMAIL", "WORK", fieldInfo));
                                    haveContactInfo = true;
                                }
                            }
                            break;
                        case "adr":
                            haveAddress=true;
                            address.put(crmFieldNamesForInsightly[i].split(" ")[1], fieldInfo);
                            break;
                        default:
                            break;
                    }
                } else if(!TextUtils.isEmpty(fieldInfo)){
                    rest.put(crmFieldNamesForInsightly[i], fieldInfo);
                }
            }
        }
        // The raw LastName field is checked after the loop; without one a localized "not filled"
        // message is logged and no contact is sent.
        if(TextUtils.isEmpty(CardData.this.getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg),
                    context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        // Address parts are sent as a single WORK address, and only if at least one part was
        // non-empty.
        if(haveAddress) {
            address.put("ADDRESS_TYPE", "WORK");
            JSONArray tmp=new JSONArray(); tmp.put(address);
            rest.put("ADDRESSES", tmp);
        }
        if(haveContactInfo) rest.put("CONTACTINFOS", continfos);
        // The organisation link is added only when a company id was resolved, carrying the
        // combined role.
        if(!TextUtils.isEmpty(companyId)) {
            JSONObject aggrJson=new JSONObject();
            aggrJson.put("ORGANISATION_ID", companyId);
            aggrJson.put("ROLE", role);
            JSONArray arrLinks=new JSONArray(); arrLinks.put(aggrJson);
            rest.put("LINKS", arrLinks);
        }
        Log.d("CardData", "json - "+rest.toString());
        //----json construct end----
        return Crm.requestToInsightly(context, apiKey, RestClient.POST_JSON_METHOD, "Contacts/", "", rest.toString());
    }

    /**
     * Builds one CONTACTINFOS entry such as {"TYPE":"PHONE","LABEL":"MOBILE","DETAIL":"555"};
     * returns null if the JSON cannot be built.
     */
    private JSONObject getContJson(String type, String label, String detail) {
        try {
            JSONObject value = new JSONObject();
            value.put("TYPE", type);
            value.put("LABEL", label);
            value.put("DETAIL", detail);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds and posts a flat Insightly lead and returns the raw response, or null on an array
     * mismatch or missing last name.
     */
    private String[] addLeadToInsightlyCrm(Context context, String apiKey,
                                           boolean crmSupportzCountryFields) throws Exception{
        // The four "soc" entries (skype, twitter, facebook, linkedin) have no lead field; their
        // values are gathered into the description instead.
        final String[] crmFieldNamesForInsightly = {"MiddleName", "FIRST_NAME", "LAST_NAME",
                "PHONE_NUMBER", "MOBILE_PHONE_NUMBER", "FAX_NUMBER", "ORGANIZATION_NAME", "department",
                "TITLE", "WEBSITE_URL", "EMAIL_ADDRESS", "ADDRESS_STREET", "ADDRESS_CITY",
                "ADDRESS_STATE", "ADDRESS_POSTCODE", "ADDRESS_COUNTRY", "soc", "soc", "soc", "soc", "LEAD_DESCRIPTION"};
        String middleName = "", social = "", department = "";

        if(bcrFieldsForInsightlyCrm.length != crmFieldNamesForInsightly.length){
            Log.e("CardData", "addLeadToInsightlyCrm; crmFieldsForInsightlyLeadCrm.length != bcrFieldsForInsightlyCrm.length");
            return null;
        }

        JSONObject rest = new JSONObject();
        for(int i=0;i<bcrFieldsForInsightlyCrm.length;i++){
        	String fieldInfo = CardData.this.getField(bcrFieldsForInsightlyCrm[i], 0).trim();
            if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = fieldInfo;
            } else if(crmFieldNamesForInsightly[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(fieldInfo)) {
                // Each social value is labeled with its card name, e.g. "twitter: @jo; \r".
                social += bcrFieldsForInsightlyCrm[i]+": "+fieldInfo+"; \r";
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = fieldInfo;
            } else {
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName))
                    fieldInfo = String.format("%s %s", fieldInfo, middleName).trim();
                // Department is appended after the position, e.g. "Manager" and "Sales" give
                // "Manager Sales", because the department index has no lead field of its own.
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department))
                    fieldInfo = String.format("%s %s", fieldInfo, department).trim();
                // The collected social text is appended to the URL-free description and the result
                // is trimmed.
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls") && !TextUtils.isEmpty(social))
                    fieldInfo = String.format("%s %s", fieldInfo, social).trim();
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country")){
                    if(!crmSupportzCountryFields) continue;
                }
                if (!TextUtils.isEmpty(fieldInfo)) {
                    rest.put(crmFieldNamesForInsightly[i], fieldInfo);
                }
            }
        }
        // Same last-name rule as for contacts: log a localized message and return null without
        // sending.
        if(TextUtils.isEmpty(CardData.this.getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg),
                    context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        Log.d("CardData", "json - "+rest.toString());
        //----json construct end----
        return Crm.requestToInsightly(context, apiKey, RestClient.POST_JSON_METHOD, "leads/", "", rest.toString());
    }

    /**
     * Builds {key: value, "primary": priFlag}, or returns null if JSON construction throws.
     */
    private JSONObject getSubJsonForOroCrm(String key, String value, boolean priFlag) {
        try {
            JSONObject value2 = new JSONObject();
            value2.put(key, value);
            value2.put("primary", priFlag);
            return value2;
        } catch (Exception e) {
            Log.e("CardData", "getSubJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }

    /*
     * Turns the fields of a scanned business card, read one at a time with getField(name, 0), into
     * JSON bodies for OroCRM and MS Dynamics, and reads an OroCRM reply for errors. Each builder walks
     * a card field name array alongside a CRM field name array of the same length, so index i in one
     * names the target of index i in the other. Values with no dedicated target, such as extra phones,
     * social handles, web, fax, department or company, are folded into the job title or the
     * description. The OroCRM builders wrap their object under "contact" or "lead", while the MS
     * Dynamics builders return a flat object. The Dynamics contact builder also calls
     * msDynamicsGetAccountId, which makes requests to find or create the parent account.
     */

    /**
     * Every shown member is private, and the builders depend on the static arrays keeping their order.
     * Fields that others are merged into, such as JobDepartment before JobPosition, Company and Web
     * before Description, and the social fields before Description, must stay earlier in the arrays
     * than the field they feed.
     */


    private JSONObject getContactJsonForOroCrm() {

        // The loop indexes both arrays with the same i, so a length mismatch returns null here
        // instead of reading past the end of the shorter array.
        if (bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length) {
            Log.e("CardData","getContactJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length");
            return null;
        }

        JSONArray jsonArrayEmails = new JSONArray();
        JSONArray jsonArrayPhones = new JSONArray();

        // These flags record whether at least one email, phone or address was added, which
        // controls both the primary marking and whether the collection is emitted at all.
        boolean fEmail = false;
        boolean fPhone = false;
        boolean fAddress = false;
        // JobDepartment, Web and Company are held back rather than sent, then merged into
        // JobPosition and Description later in the same loop.
        String jobDepartment = "";
        String web = "";
        String company = "";

        JSONObject jo = null;

        try {
            jo = new JSONObject();
            JSONObject joAddress = null;
            String val;

            for (int i=0;i<bcrFieldsForOroCrm.length;i++) {
                val = getField(bcrFieldsForOroCrm[i], 0).trim();

                // Department is only remembered here, because JobPosition comes right after it in
                // the array and appends it.
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")) {
                    jobDepartment = val;
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Web")
                        && !TextUtils.isEmpty(val)) {
                    web = val;
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Company")) {
                    // Company is never written under companyName; it only reaches the description.
                    company = val.trim();
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Email")) {

                    if (!TextUtils.isEmpty(val)) {

                        if (!Utils.isEmailValid(val)) {
                            // Several addresses separated by spaces: the first valid one is primary
                            if (val.contains(" "))
                            {
                                String[] strArr = val.split(" ");
                                for (String _s : strArr){
                                    if (Utils.isEmailValid(_s)) {
                                        boolean isPrimary = false;
                                        if (!fEmail) {
                                            isPrimary = true;
                                            fEmail = true;
                                        }
                                        jsonArrayEmails.put(getSubJsonForOroCrm("email", _s, isPrimary));
                                    }
                                }
                                if (!fEmail) {
                                    val = val.replace(" ", "");
                                }
                            }
                        }
                        else {
                            jsonArrayEmails.put(getSubJsonForOroCrm("email", val, true));
                            fEmail = true;
                        }

                        // This also covers a value without spaces that fails validation, which is
                        // stored as it is and marked primary, so a non-empty email always yields
                        // one entry.
                        if (!fEmail) {
                            jsonArrayEmails.put(getSubJsonForOroCrm("email", val, true));
                            fEmail = true;
                        }
                    }
                }
                else if (crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(val)) {
                    jsonArrayPhones.put(getSubJsonForOroCrm("phone", val, !fPhone));
                    if (!fPhone) {
                        fPhone = true;
                    }
                }
                else if (crmFieldsForContactOroCrm[i].contains("address") && !TextUtils.isEmpty(val)) {
                    if (!fAddress) {
                        joAddress = new JSONObject();
                        fAddress = true;
                    }
                    String[] sArrFields = crmFieldsForContactOroCrm[i].split(" ");
                    joAddress.put(sArrFields[1], val);
                }
                else
                {
                    // With notes "Met at fair", company "Acme" and web "acme.com", this gives "Met
                    // at fair;\r Acme;\r acme.com". Empty notes leave a leading ";" because trim
                    // removes only whitespace.
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(company)) {
                            val = String.format("%s;\r %s", val, company).trim();
                        }

                        if (!TextUtils.isEmpty(web)) {
                            val = String.format("%s;\r %s", val, web).trim();
                        }
                    }

                    // For example, "Manager" plus department "Sales" becomes "Manager Sales". An
                    // empty position becomes just "Sales" after trim.
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                        val = String.format("%s %s",val, jobDepartment).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        jo.put(crmFieldsForContactOroCrm[i], val);
                    }
                }
            }

            // The contact format takes a list of addresses, so the single collected address is
            // wrapped in a one-element array.
            if (fAddress) {
                JSONArray joAddresses = new JSONArray();
                joAddresses.put(joAddress);
                jo.put("addresses", joAddresses);
            }

            if (fPhone) {
                jo.put("phones", jsonArrayPhones);
            }

            if (fEmail) {
                jo.put("emails", jsonArrayEmails);
            }

            JSONObject joMain = new JSONObject();
            joMain.put("contact", jo);
            return joMain;
        }
        catch (Exception e) {
            Log.e("CardData","getContactJsonForOroCrm; E:"+e.getMessage());
            return null;
        }

    }

    private JSONObject getLeadJsonForOroCrm()
    {
        // Same guard as in the contact builder: both arrays are read with one index.
        if (bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length) {
            Log.e("CardData", "getLeadJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length");
            return null;
        }

        String jobDepartment = "";
        // socIMs and extPhones collect "Name:value;\r" pieces that end up in the notes, since the
        // lead format here gets one phoneNumber and no social keys.
        String socIMs = "";
        String extPhones = "";
        boolean fAddress = false;
        boolean fExtPhones = false;
        JSONObject jo = null;

        try {
            jo = new JSONObject();
            JSONObject joAddress = null;
            String val;

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                val = getField(bcrFieldsForOroCrm[i], 0).trim();

                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")) {
                    jobDepartment = val;
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                    // For example, Skype "john" adds "skype:john;\r". The social fields precede
                    // Description, so the text is complete when notes are built.
                    socIMs += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
                } else {
                    // Only the first phone goes to phoneNumber; the others are appended to the notes
                    if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(val)) {
                        // The first non-empty phone falls through and is written under
                        // phoneNumber. Each later one, for example Mobile "555", adds
                        // "Mobile:555;\r" and is skipped by continue.
                        if(fExtPhones) {
                            extPhones += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
                            continue;
                        }
                        fExtPhones = true;
                    }

                    if (crmFieldsForLeadOroCrm[i].contains("address") && !TextUtils.isEmpty(val) ) {
                        if (!fAddress) {
                            joAddress = new JSONObject();
                            fAddress = true;
                        }
                        String[] sArrFields = crmFieldsForLeadOroCrm[i].split(" ");
                        // The lead takes a single address object, sent as "address" rather than as
                        // an array.
                        joAddress.put(sArrFields[1], val);
                    }
                    else {
                        // Extra phones are appended before the social handles, giving notes such
                        // as "Met at fair Mobile:555;\r skype:john;".
                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(extPhones)) {
                            val = String.format("%s %s",val, extPhones).trim();
                        }

                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socIMs)) {
                            val = String.format("%s %s",val, socIMs).trim();
                        }

                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                            val = String.format("%s %s",val, jobDepartment).trim();
                        }

                        if (!TextUtils.isEmpty(val)) {
                            jo.put(crmFieldsForLeadOroCrm[i], val);
                        }
                    }
                }
            }

            // The lead name prefers the company. Without one it is "First Last", which is a single
            // space when both names are empty.
            if (!TextUtils.isEmpty(getField("Company", 0))) {
                jo.put("name", getField("Company", 0));
            }
            else {
                jo.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
            }

            jo.put("dataChannel", 1);

            if (fAddress) {
                jo.put("address", joAddress);
            }

            JSONObject joMain = new JSONObject();
            joMain.put("lead", jo);
            return joMain;
        }
        catch (Exception e) {
            Log.e("CardData","getLeadJsonForOroCrm; E:"+e.getMessage());
            return null;
        }
    }

    /**
     * Searches depth first through object values and through objects inside arrays. It stops at
     * the first "errors" array, records it and returns true; an empty, unparsable or error-free
     * reply returns false.
     */
    private boolean obtainErrorOraCrm(final String strFromServer) {

        if (TextUtils.isEmpty(strFromServer)) { return false; }

        try {
            JSONObject jsonObj = new JSONObject(strFromServer);
            String key;
            Iterator<?> keys = jsonObj.keys();

            // Searches the response recursively for the first "errors" array
            while (keys.hasNext()) {
                // The key is cast to String because org.json object keys are strings, while the
                // iterator here is untyped.
                key = (String) keys.next();
                JSONObject jo = jsonObj.optJSONObject(key);

                if (jo != null) {
                    // For example, {"contact":{"errors":["Name required"]}} records "CONTACT -
                    // Name required". Only the first error in the array is used.
                    JSONArray joErr = jo.optJSONArray("errors");
                    if (joErr != null) {
                        ErrorLog.set(0, key.toUpperCase() + " - " + joErr.get(0),
                                "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }
                    else {
                        // A nested object without "errors" is searched again through its JSON
                        // text, so the recorded key is the one directly holding the array.
                        if (obtainErrorOraCrm(jo.toString()))
                            return true;
                    }
                }
                else {
                    // A value that is neither an object nor an array gives a null array here, so
                    // the loop runs zero times and the search moves to the next key.
                    JSONArray jsonArr = jsonObj.optJSONArray(key);
                    for (int i = 0; i < (jsonArr != null ? jsonArr.length() : 0); i++) {
                        JSONObject joArr = jsonArr.optJSONObject(i);
                        if (joArr != null) {
                            if (obtainErrorOraCrm(joArr.toString()))
                                return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Exception e) {
            Log.e("CardData","obtainErrorOraCrm; E: "+e.getMessage());
            return false;
        }
    }


    /**
     * Builds a {"value": ..., "enum": ...} pair and returns null if building it throws.
     */
    private JSONObject getAmoCrmFieldItem(String value, String contactTypeName) {
        try {
        JSONObject jsonFields = new JSONObject();
        jsonFields.put("value", value);
        jsonFields.put("enum", contactTypeName);
        return jsonFields;
        }
        catch (Exception ignore) {  }
        return null;
    }

    private JSONObject msDynamicsGetLeadJson(Context context) {

        // Local target names, index-aligned with bcrFieldsForStandartCrm. "soc" marks social
        // fields that go to the description, and "email" is never used as a key because the Email
        // branch always continues.
        String[] crm_fields = {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone",
                "Fax", "Department", "JobTitle", "CompanyName", "WebSiteUrl", "email",
                "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode",
                "Address1_Country", "soc", "soc", "soc", "soc", "Description"
        };


        boolean isEmailFound = false;
        String jobDepartment = "";
        String middleName = "";
        String socIMs = "";

        // This is a localized label used to prefix the department when there is no job title.
        String jobDepartmentKey = context.getString(R.string.JobDepartment);

        JSONObject jo = null;

        try {
            jo = new JSONObject();

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();

                // For Description, the card value is replaced by the DescrWithoutUrls field before
                // any merging.
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                }

                // MiddleName precedes FirstName, so it can be held here and merged: "John" and
                // "Paul" become "John Paul". An empty middle name falls through and is dropped as
                // empty.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) {
                    middleName = val;
                    continue;
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    val = String.format("%s %s", val, middleName).trim();
                }

                // An empty department falls into the else branch, where it is discarded as an
                // empty value.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(val)) {
                    jobDepartment = val;
                }
                else {
                    // For example, "Manager" with "Sales" gives "Manager (Sales)", and an empty
                    // title gives the label, then ": Sales".
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                        if (TextUtils.isEmpty(val)) {
                            val = jobDepartmentKey + ": " + jobDepartment;
                        }
                        else {
                            val = String.format("%s (%s)",val, jobDepartment);
                        }
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !TextUtils.isEmpty(val)) {
                        // At most two valid addresses are taken from a space-separated list
                        int x = 1;
                        boolean isEmailAdded = false;
                        if (!Utils.isEmailValid(val) && val.contains(" ")) {
                            String[] strArr = val.split(" ");
                            for (String _s : strArr) {
                                if (Utils.isEmailValid(_s)) {
                                    if (isEmailAdded) {
                                        jo.put("EMailAddress" + x, _s);
                                        x++;
                                        isEmailFound = true;
                                        break;
                                    }
                                    jo.put("EMailAddress" + x, _s);
                                    x++;
                                    val = _s;
                                    isEmailAdded = true;
                                    isEmailFound = true;
                                }
                            }
                        }

                        // Runs when nothing valid was split out. The spaces are removed and the
                        // result is stored under the current slot, which is EMailAddress1.
                        if (!isEmailFound) {
                            String _s = val.replace(" ", "");
                            jo.put("EMailAddress" + x, _s);
                            isEmailFound = true;
                        }
                        continue;
                    }

                    if (crm_fields[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                        // The trim also removes each trailing "\r", so two handles accumulate as
                        // "skype:john;twitter:jd;".
                        socIMs = String.format("%s%s:%s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                        continue;
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                        // The social handles come before the card description, separated by a
                        // space.
                        val = (socIMs + " " + val).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        // The job title is cut to its first 99 characters, so a merged "title
                        // (department)" stays within that length.
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && val.length() > 99) {
                            val = val.substring(0, 99);
                        }
                        jo.put(crm_fields[i], val);
                    }
                }
            }

            // Every lead gets this fixed subject.
            jo.put("Subject", "Business Card Reader");

            if (Utils.isCampaign(context)) {
                String campaignId = Crm.getTmp2Value(context, "campaign_id");
                if (!TextUtils.isEmpty(campaignId)) {
                    // The campaign is sent as a reference object whose id is placed directly into
                    // the JSON text.
                    jo.put("CampaignId", new JSONObject(String.format("{ \"Id\": \"%s\"," +
                            "\"LogicalName\": \"campaign\"}", campaignId)));
                }
            }
            return jo;

        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetLeadJson; E: "+e.getMessage());
            return null;
        }
    }

    private JSONObject msDynamicsGetContactJson(Context context) {

        // This matches the lead list except that index 8 is "Company". The Company branch below
        // always continues, so that key is never written.
        String[] crm_fields = {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone",
                "Fax", "Department", "JobTitle", "Company", "WebSiteUrl", "email",
                "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode",
                "Address1_Country", "soc", "soc", "soc", "soc", "Description"
        };


        boolean isEmailFound = false;
        String middleName = "";
        String socIMs = "";

        // These are localized labels used when the company and the department are placed in the
        // description.
        String companyKey = context.getString(R.string.Company);
        String jobDepartmentKey = context.getString(R.string.JobDepartment);

        JSONObject jo = null;

        try {
            jo = new JSONObject();

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) {
                    middleName = val;
                    continue;
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    val = String.format("%s %s", val, middleName).trim();
                }

                // Web and fax go to the description
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") || bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax")) {
                    if (!TextUtils.isEmpty(val)) {
                        socIMs = String.format("%s %s: %s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                    }
                    continue;
                }

                if (crm_fields[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                    socIMs = String.format("%s %s: %s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                    continue;
                }

                // The company is linked as parent account; without an account id it goes to the description
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                    if (!TextUtils.isEmpty(val)) {
                        // This makes network requests for each card with a company. A found or
                        // created id links the contact to that account, and any failure puts
                        // "Company: Acme;" in the description instead.
                        String accountId = msDynamicsGetAccountId(context, val.trim());
                        if (!TextUtils.isEmpty(accountId)) {
                            jo.put("ParentCustomerId", new JSONObject(String.format("{ \"Id\": \"%s\"," +
                                    "\"LogicalName\": \"account\"}",accountId)));
                        }
                        else {
                            socIMs = String.format("%s %s: %s;\r", socIMs, companyKey, val).trim();
                        }
                    }
                    continue;
                }

                // Unlike the lead builder, the department is not appended to the job title; it
                // goes to the description with its label.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(val)) {
                    socIMs = String.format("%s %s: %s;\r", socIMs, jobDepartmentKey, val).trim();
                }
                else {

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !TextUtils.isEmpty(val)) {
                        // The email handling is the same as in the lead builder: at most two valid
                        // addresses, otherwise the value with its spaces removed in EMailAddress1.
                        int x = 1;
                        boolean isEmailAdded = false;
                        if (!Utils.isEmailValid(val) && val.contains(" ")) {
                            String[] strArr = val.split(" ");
                            for (String _s : strArr) {
                                if (Utils.isEmailValid(_s)) {
                                    if (isEmailAdded) {
                                        jo.put("EMailAddress" + x, _s);
                                        x++;
                                        isEmailFound = true;
                                        break;
                                    }
                                    jo.put("EMailAddress" + x, _s);
                                    x++;
                                    val = _s;
                                    isEmailAdded = true;
                                    isEmailFound = true;
                                }
                            }
                        }

                        if (!isEmailFound) {
                            String _s = val.replace(" ", "");
                            jo.put("EMailAddress" + x, _s);
                            isEmailFound = true;
                        }
                        continue;
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                        val = (socIMs + " " + val).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && val.length() > 99) {
                            val = val.substring(0, 99);
                        }
                        jo.put(crm_fields[i], val);
                    }
                }
            }
            return jo;
        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetContactJson; E: "+e.getMessage());
            return null;
        }
    }

    // Looks up an account by name and creates it when none is found
    private String msDynamicsGetAccountId(Context context, String accountValue)
    {
        try {
            // The account set path is appended to the CRM base URL, whose trailing characters are
            // trimmed by Utils.trimEndingW before joining.
            String url1 = "/xrmservices/2011/organizationdata.svc/AccountSet";
            // Up to 20 matches are requested, but only the first one's AccountId is used.
            String selectStr = "$select=Name,AccountId&$top=20";
            // Single quotes are doubled to escape them inside the OData string literal
            String filterStr = "$filter=" + URLEncoder.encode(String.format("Name eq '%s'",accountValue.replace("'", "''")),"UTF-8");

            // The returned array holds the status code text in [0] and the body in [1], as read
            // below. A null result ends the lookup with null.
            String sArr[] = Crm.msDynamicsRequest(context,String.format("%s%s",Utils.trimEndingW(Crm.getCrmUrl(context)), url1 + "?" + selectStr + "&" + filterStr),
                                                      RestClient.GET_METHOD, "", "", true);

            if (sArr == null) {
                return null;
            }

            Log.d("CardData",String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ", sArr[0],sArr[1]));

            // Parsing with default 0 means an unreadable status also fails this check and returns
            // null.
            if (Utils.strToInt(sArr[0],0) != HttpURLConnection.HTTP_OK) {
                Log.e("CardData",String.format("msDynamicsGetAccountId code <> 200 "));
                return null;
            }

            JSONObject jsonObj = new JSONObject(sArr[1]);

            // The reply is expected as {"d":{"results":[...]}}, and a missing key throws into the
            // catch, which returns null.
            JSONObject dObj = jsonObj.getJSONObject("d");
            JSONArray jsonArr = dObj.getJSONArray("results");

            if (jsonArr.length() > 0) {
                JSONObject jo = jsonArr.getJSONObject(0);
                // optString gives "" when AccountId is absent, which the caller treats like a
                // failed lookup.
                return jo.optString("AccountId");
            }

            // With no match, an account named after the card's company is created. Only status 201
            // with a {"d":{"AccountId":...}} body gives an id.
            JSONObject joEntity = new JSONObject().put("Name",accountValue);
            sArr = Crm.msDynamicsRequest(context, String.format("%s%s",Utils.trimEndingW(Crm.getCrmUrl(context)), url1),
                                         RestClient.POST_JSON_METHOD, "", joEntity.toString(), true);

            if (sArr == null) {
                return null;
            }

            // Only the first 100 characters of the body are logged.
            Log.d("CardData",String.format("msDynamicsGetAccountId create acc res: code - %s;  response - %s ", sArr[0],
                    sArr[1].substring(0,Math.min(sArr[1].length(),100))));

            if (Utils.strToInt(sArr[0],0) != HttpURLConnection.HTTP_CREATED) {
                Log.e("CardData","msDynamicsGetAccountId code <> 201 ");
                return null;
            }

            jsonObj = new JSONObject(sArr[1]);
            jsonObj = jsonObj.getJSONObject("d");

            return jsonObj.optString("AccountId");

        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetAccountId; E: "+e.getMessage());
            return null;
        }
    }

    /*
     * Sends the card's fields to a remote service in one of two ways: creating a Workbooks person or
     * sales lead, or appending a row to a Google spreadsheet. The Workbooks path builds form-encoded
     * requests whose credentials come from a stored JSON key, looks up or creates the employer
     * organisation, then attaches a text note and optional link notes to the new record. After a
     * rejected request it logs in again once and repeats itself with the retry flag off. Failures are
     * reported through the shared static ErrorLog, which each send method clears first, and the
     * methods return false on error.
     */

    /**
     * Returns true once the person or lead record is created, even if the notes attached
     * afterwards fail. When isFirstAttempt is true, a rejection or a 401 triggers one login and a
     * recursive call with false, so there is at most one retry.
     */
    private boolean sendToWorkbooks(Context context, boolean isFirstAttempt)
    {
        Log.d("CardData", "sendToWorkbooks;", 3);
        // Clearing first means any ErrorLog entry seen after the call was set by this attempt; the
        // recursive retry clears it again.
        ErrorLog.Clear();
        // Names containing a space ("a Skype", "Description") are never sent as request fields:
        // the word after the space becomes a label in the note text built below.
        String[] bcrWorkbooksPeopleFields = new String[]{"person_middle_name","person_first_name","person_last_name","main_location[telephone]",
                "main_location[mobile]","main_location[fax]","JobDepartment","person_job_title","employer_name","website","main_location[email]",
                "main_location[street_address]","main_location[town]","main_location[county_province_state]","main_location[postcode]","main_location[country]",
                "a Skype","a Twitter", "a Facebook","a Linkedin","Description"
        };
        String workbooksUrl = "https://secure.workbooks.com/crm/people.api";
        // True sends a sales lead instead of a person; this changes the endpoint, every field name
        // (see workbooksAddParams), the assigned user and the note resource type.
        boolean leadNeedSave = Crm.isLeadNeedSave(context);
        // "p" and "o" pick the person_ or org_ prefix in lead mode; any other value gives an empty
        // prefix, and in person mode the type is ignored.
        String[] bcrWorkbooksObjectType = new String[]{"p","p","p","o","o","o","JobDepartment","p",
                "o","o","o","o","o","o","o","o","a Skype","a Twitter", "a Facebook",
                "a Linkedin","Description"
        };
        try
        {
            String url = workbooksUrl;
            if(leadNeedSave) {
                url = "https://secure.workbooks.com/crm/sales_leads.api";
            }
            RestClient rc = new RestClient(url);
            rc.addParam("client","api");
            rc.addParam("api_version","1");
            // Id 0 with lock version 0 asks for a new record rather than an update.
            rc.addParam("lock_version","0");
            rc.addParam("id","0");
            rc.addParam("__method","POST");
            // On failure workbooksSetCredential has already recorded an error, so none is added
            // here.
            if(!workbooksSetCredential(context, rc, leadNeedSave)) return false;
            // Each join is trimmed so missing parts leave no extra spaces, e.g. FirstName "Ann",
            // MiddleName "", LastName "Lee" gives "Ann " trimmed to "Ann", then "Ann Lee".
            String fullName = String.format("%s %s", String.format("%s %s",this.getField("FirstName", 0), this.getField("MiddleName", 0)).trim(),this.getField("LastName", 0)).trim();
            if(TextUtils.isEmpty(fullName))
            {
                // No request is made for a nameless card; the error names the last-name field as
                // the one to fill.
                NEED_SEND_ERROR = false;
                ErrorLog.set(0,String.format(context.getString(R.string.prefs_crm_not_filled_msg),context.getString(R.string.LastName)),"", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // In lead mode this becomes person_lead_party[name]; in person mode it is sent as
            // "name".
            workbooksAddParams(rc, leadNeedSave, "p", "name", fullName);
            String descr= "";
            for(int i=0; i< CardData.bcrFieldsForStandartCrm.length; i++)
            {
                String val = this.getField(CardData.bcrFieldsForStandartCrm[i], 0).trim();
                if(CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
                {
                    // This check comes before the empty check, so it runs even when the
                    // description is empty. As Description is the last entry, descr already holds
                    // the social lines, and the description text is placed in front of them, e.g.
                    // "Met at fair Skype: ann.lee;\r".
                    descr = String.format("%s %s",this.getField("DescrWithoutUrls", 0).trim(), descr);
                }
                else if(TextUtils.isEmpty(val))
                {
                    continue;
                }
                else if(bcrWorkbooksPeopleFields[i].contains(" "))
                {
                    // Example: "a Skype" with value "ann.lee" appends " Skype: ann.lee;\r" to
                    // descr.
                    descr = String.format("%s %s: %s;\r",descr, bcrWorkbooksPeopleFields[i].split(" ")[1], val);
                }
                else if(CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company"))
                {
                    // A lead stores the company name directly as org_lead_party[name]; a person
                    // gets an organisation id, found or created by name, and the link is left out
                    // when no id comes back.
                    if(leadNeedSave) {
                        workbooksAddParams(rc, leadNeedSave, bcrWorkbooksObjectType[i], "name", val);
                    }
                    else
                    {
                        String org_id = this.getWorkbooksOrganisationId(context, val.trim(), true, leadNeedSave);
                        if(!TextUtils.isEmpty(org_id))
                        {
                            rc.addParam("employer_link", org_id);
                        }
                    }
                }
                else
                {
                    // JobDepartment takes this path: with type "JobDepartment" it becomes
                    // "_lead_party[JobDepartment]" in lead mode and plain "JobDepartment" for a
                    // person.
                    workbooksAddParams(rc, leadNeedSave, bcrWorkbooksObjectType[i], bcrWorkbooksPeopleFields[i], val);
                }
            }
            String campaignId = Crm.getTmp2Value(context, "campaign_id");
            if(!TextUtils.isEmpty(campaignId))
            {
                rc.addParam("marketing_campaign_id", campaignId);
            }
            String js = "";
            // Builds a query string for the debug log only; the token value is masked, and since
            // every rendered pair is longer than one character the "&" is added only from the
            // second pair on.
            for(NameValuePair param : rc.getParams())
            {
                // the authenticity token is kept out of the log
                String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                        : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                if(js.length()> 1) {js += "&" + par;}
                else{ js += par;}
            }
            Log.d("CardData", "sendToWorkbooks ;params: " + js, 5);
            rc.addHeader("Content-Type","application/x-www-form-urlencoded");
            try
            {
                // A transport failure returns false without an ErrorLog entry and without the
                // login retry.
                rc.execute(RestClient.PUT_METHOD);
            }
            catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks; E0: " + e.getMessage());
                return false;
            }

            int code = rc.getResponseCode();
            String resp = rc.getResponse();
            Log.d("CardData", String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s", isFirstAttempt, code,  Utils.subStr(resp,10000, true)), 5);
            if(code == 200)
            {
                JSONObject jo = new JSONObject(resp);
                if (jo.optBoolean("success", false))
                {
                    // The created record's id is read from the first affected object; if the array
                    // is absent nothing more is sent, and the send still counts as a success.
                    JSONArray jr = jo.optJSONArray("affected_objects");
                    if(jr!=null)
                    {
                        JSONObject ljo = jr.optJSONObject(0);
                        Log.d("CardData", String.format("sendToWorkbooks; JSON person info - %s", Utils.subStr(ljo.toString(), 10000, true)), 5);
                        int personId = ljo.optInt("id");
                        if(personId > 0)
                        {
                            RestClient rc_note = new RestClient("https://secure.workbooks.com/notes.api");
                            rc_note.addParam("client","api");
                            rc_note.addParam("api_version","1");
                            rc_note.addParam("lock_version","0");
                            rc_note.addParam("id","0");
                            rc_note.addParam("__method","POST");
                            // The note resource type must match the record kind created above,
                            // otherwise the note would point at the wrong type of record.
                            rc_note.addParam("resource_type", "Private::Crm::" + (leadNeedSave ? "SalesLead": "Person"));
                            rc_note.addParam("resource_id", "" + personId);
                            rc_note.addParam("subject", "Business Card Reader Info");
                            // The note text is the descr string built in the field loop:
                            // description text followed by the social lines.
                            rc_note.addParam("text", descr);
                            // If the credentials cannot be added, the text note and the link notes
                            // are all skipped, yet true is still returned below.
                            if(workbooksSetCredential(context, rc_note, leadNeedSave)) {

                                js = "";
                                for (NameValuePair param : rc_note.getParams()) {
                                    String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                                            : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                                    if (js.length() > 1) {
                                        js += "&" + par;
                                    } else {
                                        js += par;
                                    }
                                }
                                Log.d("CardData", "sendToWorkbooks ;notes params: " + js, 5);
                                rc_note.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                try {
                                    // A failure here is only logged, so a missing note never turns
                                    // a created record into a failed send.
                                    rc_note.execute(RestClient.PUT_METHOD);

                                    Log.d("CardData", String.format("sendToWorkbooks; note code - %d  response - %s", rc_note.getResponseCode(), Utils.subStr(rc_note.getResponse(), 10000, true)), 5);
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks; add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks; add note result: code - %d  response - %s", rc_note.getResponseCode(), rc_note.getResponse()), 5);
                                }
                                // The result of each link-note call is not checked.
                                if(!TextUtils.isEmpty(this.ImgNote))
                                {
                                    workbooksAddNoteUrl(context, personId, context.getString(R.string.BCR_photo), this.ImgNote, leadNeedSave);
                                }
                                if(!TextUtils.isEmpty(this.VoiceNote))
                                {
                                    workbooksAddNoteUrl(context, personId, context.getString(R.string.BCR_voice), this.VoiceNote, leadNeedSave);
                                }
                            }
                        }
                    }
                    return true;
                }
                else
                {
                    // A response with success false on the first attempt triggers a fresh login
                    // with an empty database argument and one recursive call; if that login
                    // returns nothing, or this is already the retry, the error text is extracted
                    // below.
                    if(isFirstAttempt)
                    {
                        String userName = Crm.getCrmUserName(context);
                        String pass = Crm.getCrmPassword(context);
                        if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, userName, pass, "")))
                        {
                            return this.sendToWorkbooks(context, false);
                        }
                    }
                    // Only the first message is kept, found two levels down, e.g.
                    // {"errors":{"x":{"name":"is blank"}}} gives "name : is blank".
                    String errorTx="";
                    JSONObject jerrors = jo.optJSONObject("errors");
                    if(jerrors != null)
                    {
                        Log.e("CardData", String.format("sendToWorkbooks; error response - %s", jerrors.toString()));
                        JSONArray jnames = jerrors.names();
                        if(jnames != null)
                        {
                            String fistItem = jnames.optString(0);
                            if(!TextUtils.isEmpty(fistItem))
                            {
                                JSONObject jitem = jerrors.optJSONObject(fistItem);
                                if(jitem != null)
                                {
                                    JSONArray jnames2 = jitem.names();
                                    if(jnames2 != null)
                                    {
                                        String fistItem2 = jnames2.optString(0);
                                        if(!TextUtils.isEmpty(fistItem2))
                                        {
                                            errorTx = jitem.optString(fistItem2);
                                            if(!TextUtils.isEmpty(errorTx))
                                            {
                                                errorTx = fistItem2 + " : " + errorTx;
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }
                    if(!TextUtils.isEmpty(errorTx))
                    {
                        // When no message could be extracted, false is returned with nothing
                        // recorded here.
                        ErrorLog.set(0, errorTx, "", true, ErrorLog.TypeTask.SAVE);
                    }
                    return false;
                }
            }
            else if(code == 401)
            {
                // On 401 the login is repeated with the db_id from the stored key; a key without
                // db_id throws, the outer catch logs it, and false is returned.
                if(isFirstAttempt)
                {
                    JSONObject reqInfo = new JSONObject(CrmData.getCrmKey(context));
                    int db_id = reqInfo.getInt("db_id");
                    String userName = Crm.getCrmUserName(context);
                    String pass = Crm.getCrmPassword(context);
                    if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, userName, pass, "" + db_id)))
                    {
                        return this.sendToWorkbooks(context, false);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // JSON parsing errors and encoding errors also end here and return false with only a
            // log entry.
            Log.e("CardData", "sendToWorkbooks; E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Maps a field to the lead-party naming in lead mode and passes it through unchanged
     * otherwise. Examples: ("p","name") gives person_lead_party[name]; ("o","website") gives
     * org_lead_party[website].
     */
    private void workbooksAddParams(RestClient rc, boolean leadNeedSave, String objType, String objField, String val)
    {
        if(leadNeedSave)
        {
            String partOfObject ="";
            switch(objType)
            {
                case "o":
                    partOfObject = "org";
                    break;
                case "p":
                    partOfObject = "person";
                    break;
            }
            // A bracketed name keeps its subscript outside the wrapper, e.g.
            // "main_location[email]" with type "o" gives org_lead_party[main_location][email].
            if(objField.contains("["))
            {
                int sind = objField.indexOf("[");
                rc.addParam(String.format("%s_lead_party[%s]%s",partOfObject, objField.substring(0, sind), objField.substring(sind,objField.length())), val);
            }
            else
            {
                rc.addParam(String.format("%s_lead_party[%s]",partOfObject, objField), val);
            }
        }
        else
        {
            rc.addParam(objField, val);
        }
    }

    /**
     * Creates a link note on the record given by recordId and resource type. The caller in
     * sendToWorkbooks ignores the result.
     */
    private boolean workbooksAddNoteUrl(Context context, int recordId, String title, String val, boolean leadNeedSave)
    {
        try
        {
            // Keeps only the text after the first ": ", e.g. "Photo: X" gives "X"; a value without
            // the separator is sent whole.
            int sprt = val.indexOf(": ");
            String url = sprt > -1 ? val.substring(sprt+": ".length()): val;
            RestClient rc_url = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            rc_url.addParam("client","api");
            rc_url.addParam("lock_version","0");
            rc_url.addParam("__method","POST");
            rc_url.addParam("resource_type", "Private::Crm::" + (leadNeedSave ? "SalesLead": "Person"));
            rc_url.addParam("resource_id", "" + recordId);
            rc_url.addParam("subject", title);
            rc_url.addParam("external_href", url);
            // The credentials are added last; without them nothing is sent.
            if(!workbooksSetCredential(context, rc_url, leadNeedSave)) return false;

            String js = "";
            for(NameValuePair param : rc_url.getParams())
            {
                String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                        : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                if(js.length()> 1) {js += "&" + par;}
                else{ js += par;}
            }
            Log.d("CardData", "workbooksAddNoteUrl ;params: " + js, 5);
            rc_url.addHeader("Content-Type","application/x-www-form-urlencoded");
            try
            {
                rc_url.execute(RestClient.PUT_METHOD);

                Log.d("CardData", String.format("workbooksAddNoteUrl;code - %d  response - %s", rc_url.getResponseCode(), Utils.subStr(rc_url.getResponse(),10000, true)), 5);
            }
            catch (Exception e) {
                // A failed request is only logged, and the outer catch swallows any other
                // exception without logging.
                Log.e("CardData", "workbooksAddNoteUrl; add url E10: " + e.getMessage());
                Log.d("CardData", String.format("workbooksAddNoteUrl; add url result: code - %d  response - %s", rc_url.getResponseCode(), rc_url.getResponse()), 5);
            }
        }
        catch (Exception ex)
        {

        }
        return false;
    }

    /**
     * Adds the assigned user, the form token and the session cookie from the stored JSON key, and
     * must be called before each request runs. Returns false and records an error when the key
     * does not parse or lacks a required entry.
     */
    private boolean workbooksSetCredential(Context context, RestClient rc, boolean leadNeedSave)
    {
        try
        {
            JSONObject reqInfo = new JSONObject(CrmData.getCrmKey(context));
            // fails when the stored key has no database id
            reqInfo.getInt("db_id");
            // Both id and token are required; getInt and getString throw when either is missing,
            // and the catch below handles it.
            int id = reqInfo.getInt("id");
            // Falls back to the user id when the key has no lead_id, so a key with only "id":7
            // assigns leads to 7 as well.
            int lead_id = reqInfo.optInt("lead_id", id);
            rc.addParam("assigned_to","" + (leadNeedSave? lead_id: id));
            rc.addParam("_authenticity_token",reqInfo.getString("token"));
            rc.addCookies("Workbooks-Session", reqInfo.getString("session_id"));
        }
        catch (Exception ex)
        {
            // Every failure, including a stored key that does not parse, is reported as the same
            // single message.
            ErrorLog.set (0,context.getString(R.string.smartErrDescrActPrem401),"", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        return true;
    }

    /**
     * Returns the id of an organisation whose name equals orgName, creating one when the search
     * finds none, or "" on any failure. The caller then sends the person without an employer link.
     */
    private String getWorkbooksOrganisationId(Context context, String orgName, boolean isFirstAttempt, boolean leadNeedSave)
    {
        Log.d("CardData", "getWorkbooksOrganisationId;", 5);
        if(TextUtils.isEmpty(orgName)) return "";
        try
        {
            RestClient rc = new RestClient("https://secure.workbooks.com/crm/organisations.api");
            rc.addParam("client","api");
            rc.addParam("api_version","1");
            // A one-term filter: field "name", operator "eq", value orgName, returning only the
            // name and id columns.
            rc.addParam("_ff[]","name");
            rc.addParam("_ft[]","eq");
            rc.addParam("_fc[]",orgName);
            rc.addParam("_select_columns[]","name");
            rc.addParam("_select_columns[]","id");
            workbooksSetCredential(context, rc, leadNeedSave);
            rc.execute(RestClient.GET_METHOD);
            int code = rc.getResponseCode();
            String resp = rc.getResponse();
            Log.d("CardData", String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s", isFirstAttempt, code,  Utils.subStr(resp,200, true)), 5);
            // A non-200 search response skips both the retry and the create step and returns "".
            if(code == 200)
            {
                JSONObject jo = new JSONObject(resp);
                if (jo.optBoolean("success", false))
                {
                    // With several matches the first returned entry is used.
                    if(jo.optInt("total",0)>0)
                    {
                        String orgId = jo.getJSONArray("data").getJSONObject(0).optString("id");
                        if(!TextUtils.isEmpty(orgId))
                        {
                            return orgId;
                        }
                    }
                }
                else if(isFirstAttempt)
                {
                    String userName = Crm.getCrmUserName(context);
                    String pass = Crm.getCrmPassword(context);
                    if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, userName, pass, "")))
                    {
                        return this.getWorkbooksOrganisationId(context, orgName, false, leadNeedSave);
                    }
                }
                // organisation not found: create it
                RestClient rcAdd = new RestClient("https://secure.workbooks.com/crm/organisations.api");
                // Reached when the search succeeded with no usable id, or failed with no retry
                // possible; the organisation is created with orgName as its name.
                rcAdd.addParam("client","api");
                rcAdd.addParam("api_version","1");
                rcAdd.addParam("lock_version","0");
                rcAdd.addParam("id","0");
                rcAdd.addParam("name",orgName);
                workbooksSetCredential(context, rcAdd, leadNeedSave);
                rcAdd.addHeader("Content-Type","application/x-www-form-urlencoded");
                rcAdd.execute(RestClient.POST_METHOD);
                int codeAdd = rcAdd.getResponseCode();
                String respAdd = rcAdd.getResponse();
                Log.d("CardData", String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s", isFirstAttempt, codeAdd,  Utils.subStr(respAdd,200, true)), 5);
                if(codeAdd == 200)
                {
                    JSONObject joAdd = new JSONObject(respAdd);
                    if (joAdd.optBoolean("success", false))
                    {
                        // The create response holds the new record as a single object under
                        // "data", not as an array like the search response.
                        String orgId = joAdd.getJSONObject("data").optString("id");
                        if(!TextUtils.isEmpty(orgId))
                        {
                            return orgId;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {

            Log.e("CardData", "getWorkbooksOrganisationId; E: " + e.getMessage());
        }
        // "" is the only failure value, whatever the cause.
        return "";
    }

    /**
     * Appends the card as one row to a sheet titled "BCR" in the spreadsheet named by the stored
     * CRM URL. Creates that sheet, with a header row, when it is missing. Returns true only on a
     * 200 response from the append.
     */
    private boolean sendToGoogleSheet(Context context)
    {
        Log.d("CardData", "sendToGoogleSheet;", 3);
        ErrorLog.Clear();
        try
        {
            // The spreadsheet id is taken from the CRM URL; an empty id means the URL could not be
            // used.
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(Crm.getCrmUrl(context));
            Log.d("CardData", "sendToGoogleSheet; spreadsheetId: " + spreadsheetId, 5);
            if(TextUtils.isEmpty(spreadsheetId))
            {
                // An error already recorded by the helper calls is kept rather than replaced with
                // the generic message; the same rule applies to the token check below.
                if(!ErrorLog.isError())
                {
                    ErrorLog.set (0,context.getString(R.string.url_invalid),"", true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            String token = Crm.getGoogleSheetToken(context, false);
            Log.d("CardData", "sendToGoogleSheet; token received: " + !TextUtils.isEmpty(token), 5);
            if(TextUtils.isEmpty(token))
            {
                if(!ErrorLog.isError())
                {
                    ErrorLog.set (0,context.getString(R.string.g_sheet_auth_error),"", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            // prop[0] is the HTTP status as a string and prop[1] the response body holding the
            // sheet list.
            String[] prop = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if(prop != null)
            {

                Log.d("CardData", "sendToGoogleSheet; prorerty : " + prop[0] + "  " + prop[1], 5);

                if(!"200".equalsIgnoreCase(prop[0]))
                {
                    // Non-200 property responses are handed to the shared handler, which records
                    // its own error.
                    Crm.tryProcessErrorGoogleSheet(prop, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                String bcrTitle = "BCR";
                // The existence check also decides whether a header row is written, so labels
                // appear only in a sheet created by this call.
                boolean sheetExists = this.isSheetByName(prop[1], bcrTitle);
                Log.d("CardData", String.format("sendToGoogleSheet; sheet %s exists - %s", bcrTitle, sheetExists), 5);
                if(!sheetExists)
                {
                    Log.d("CardData", "sendToGoogleSheet; try add Sheet : ", 5);
                    // Adds the sheet as the first tab with a 1000 by 26 grid; 26 columns cover the
                    // 21 fields sent.
                    String jsonPar =String.format("{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}",bcrTitle);
                    String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?fields=replies/addSheet",spreadsheetId);
                    String[] sa = Crm.getGoogleSheetResponse(url, RestClient.POST_JSON_METHOD, token, "", jsonPar);
                    if(sa== null)
                    {
                        ErrorLog.set (0,context.getString(R.string.g_sheet_add_sheet_error),"", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if(!"200".equalsIgnoreCase(sa[0]))
                    {
                        if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE))
                        {
                            ErrorLog.set (0,context.getString(R.string.g_sheet_add_sheet_error),"", true, ErrorLog.TypeTask.SAVE);
                        }
                        return false;
                    }
                }
                // Localised column labels, in the same index order as bcrFieldsForStandartCrm.
                String[] toStr = new String[]{context.getString(R.string.MiddleName), context.getString(R.string.FirstName), context.getString(R.string.LastName),
                        context.getString(R.string.Work),context.getString(R.string.Mobile), context.getString(R.string.Fax), context.getString(R.string.JobDepartment),
                        context.getString(R.string.JobPosition), context.getString(R.string.Company), context.getString(R.string.Web),
                        context.getString(R.string.Email),context.getString(R.string.street),
                        context.getString(R.string.City),context.getString(R.string.state), context.getString(R.string.ZipCode), context.getString(R.string.Country),
                        context.getString(R.string.Skype), context.getString(R.string.Twitter), context.getString(R.string.Facebook), context.getString(R.string.Linkedin), context.getString(R.string.Description)
                };
                JSONArray data = new JSONArray();
                JSONArray headers = null;
                if(!sheetExists)
                {
                    headers  = new JSONArray();
                }
                for(int i=0; i< CardData.bcrFieldsForStandartCrm.length; i++)
                {
                    switch(i)// FirstName goes in the first column, MiddleName in the second
                    {
                        // Indexes 0 and 1 swap sources, so column A holds FirstName and column B
                        // MiddleName; every other index maps straight across.
                        case 0:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[1], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[1]);}
                            break;
                        case 1:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[0], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[0]);}
                            break;
                        default:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[i], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[i]);}
                            break;
                    }

                }
                // The append call treats this range as a starting point, finds the table there and
                // inserts the values as new rows after it, so existing rows are not overwritten.
                String nrange = String.format("%s!A1:B", bcrTitle);
                String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange", spreadsheetId, nrange);
                JSONObject jdata = new JSONObject();
                jdata.put("majorDimension", "ROWS");
                jdata.put("range", nrange);
                JSONArray values = new JSONArray();
                // A newly created sheet gets two rows in one request, header then data; an
                // existing sheet gets only the data row.
                if(!sheetExists){values.put(headers);}
                values.put(data);
                jdata.put("values", values);
                Log.d("CardData", "add data js  "+ jdata.toString(), 5);
                String[] sa = Crm.getGoogleSheetResponse(url,RestClient.POST_JSON_METHOD, token, "", jdata.toString());
                if(sa != null){
                    Log.d("CardData", "sendToGoogleSheet; sa : " + sa[0] + "  " + sa[1], 5);
                    if ("200".equalsIgnoreCase(sa[0]))
                    {
                        return true;
                    }
                }
                // When the shared handler does not record an error for the failed or missing
                // response, a generic add-data error is set.
                if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE))
                {
                    ErrorLog.set (0,context.getString(R.string.g_sheet_add_data_error),"", true, ErrorLog.TypeTask.SAVE);
                }
            }
            else{
                Log.e("CardData", "sendToGoogleSheet; prorerty : null");
            }
        }
        catch (Exception ex)
        {
            Log.e("CardData", "sendToGoogleSheet; E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true when any sheet in the properties JSON has a title equal to sheetTitle, ignoring
     * case. An empty body or missing keys make it return false, which leads the caller to try to
     * add the sheet.
     */
    private boolean isSheetByName(String json, String sheetTitle) {
        if(TextUtils.isEmpty(json)) return false;
        try {
            JSONObject mainObject = new JSONObject(json);
            JSONArray sheetArray = mainObject.getJSONArray("sheets");
            for(int i=0; i < sheetArray.length(); i++)
            {
                // Each entry must have properties.title; one malformed entry ends the search with
                // false, even if a later entry would have matched.
                JSONObject sh = (JSONObject)sheetArray.get(i);
                String t = sh.getJSONObject("properties").getString("title");
                if(sheetTitle.equalsIgnoreCase(t))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("CardData", "isSheetByName E: " + ex.getMessage());
        }
        return false;
    }

    /*
     * Sends one scanned business card to one of two CRM services as a new record and reports success
     * as a boolean. For Dynamics, the record body comes either from the user's custom mapping list,
     * where each SettingItemView names a CRM field, or from the default lead or contact JSON builders.
     * The body is posted to the Lead or Contact entity set. On HTTP 201 the new record id is cut from
     * the response so that attached files can be posted as annotations linked to it. For Nimble, the
     * fixed card field names are walked index by index against a parallel array of Nimble names,
     * grouped into phone, address, email and plain fields, wrapped as a person record and posted
     * through nimbleCrmRequest, which retries once after a token refresh. Failures are recorded
     * through ErrorLog or only logged, depending on where they happen.
     */

    /**
     * Returns true only when the create request answers 201; attachment failures after that do not
     * change the result. On 401 the whole method may call itself once more with a freshly fetched
     * key; every other outcome returns false.
     */
    private boolean sendToMsDynamicsCrm(Context context) {
        // Cleared first, so that after a recursive retry only errors from the latest attempt
        // remain.
        ErrorLog.Clear();
        String entitySet, crmUrl, responceStr;
        JSONObject jo;
        boolean lead;
        String errMessage;
        try {
            if (cstmItemsList != null) {
                lead = cstmFieldItem == 0;
                // All mapped values come as one JSON object keyed by CRM field name, built from
                // the card's DescrWithoutUrls field.
                JSONObject fObj = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
                if (!testCstmMandatoryField(context, fObj, null)) {
                    return false;
                }
                if (fObj == null) {
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                Log.d("CardData", "sendToMsDynamicsCrm; getMapFieldValue = " + fObj.toString(), 5);
                jo = new JSONObject();
                // Collects text that could not be sent in its own field, such as an unmatched
                // company or extra emails. It is merged when the Description entry is reached, so
                // only entries listed before Description in cstmItemsList can feed it.
                String extraNotes = "";
                for (int i = 0; i < cstmItemsList.size(); i++) {
                    if (cstmItemsList.get(i) instanceof SettingItemView) {
                        JSONObject setObj = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                        if (setObj == null) {
                            Log.e("CardData", "sendToMsDynamicsCrm; set error skip!!! ");
                            continue;
                        }
                        // check ignore mode
                        if (setObj.optBoolean("ignore", false)) {
                            continue;
                        }
                        String crmFld = setObj.optString("crm_field", "");
                        if (TextUtils.isEmpty(crmFld)) {
                            Log.e("CardData", "sendToMsDynamicsCrm; crmFld empty!!! ");
                            continue;
                        }
                        // A CRM field with no mapped value yields an empty string; the entry is
                        // then skipped below, unless this is Description and extraNotes is
                        // non-empty.
                        String value = fObj.optString(crmFld, "");
                        // check space replace mode
                        if (value.contains("!#!")) {
                            // The "!#!" marker stands for a space inside a mapped value and is
                            // turned back into one before sending.
                            value = value.replaceAll("!#!", " ");
                        }
                        // unhandled fields push to description
                        if ("Description".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(extraNotes)) {
                            // For example, value "met at fair" with extraNotes "B;" becomes "met
                            // at fair B;;\r", and trim removes the trailing \r, giving "met at
                            // fair B;;".
                            value = String.format("%s %s;\r", value, extraNotes).trim();
                        }
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                        switch (crmFld) {
                            case "ParentCustomerId":
                                // detect real company account
                                String accountCompId = msDynamicsGetAccountId(context, value.trim());
                                if (!TextUtils.isEmpty(accountCompId)) {
                                    jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accountCompId)));
                                    continue;
                                }
                                extraNotes = String.format("%s %s;\r", extraNotes, value).trim();
                                continue;
                            case "EMailAddress1":
                                // check several emails in field
                                if (!Utils.isEmailValid(value) && value.contains(" ")) {
                                    String[] vArr = value.split(" ");
                                    if (Utils.isEmailValid(vArr[0])) {
                                        extraNotes = String.format("%s %s;\r", extraNotes, value.substring(vArr[0].length())).trim();
                                        value = vArr[0];
                                    }
                                }
                                break;
                            case "CampaignId":
                                // The mapped value is used directly as the campaign id inside the
                                // reference object.
                                jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", value)));
                                continue;

                        }
                        // cut string for special fields
                        JSONArray detailArr = fObj.optJSONArray(crmFld + "_serv\u0456ce");
                        if (detailArr != null) {
                            JSONObject propItemObj = null;
                            // With several entries, an entry whose "field" equals crmFld, ignoring
                            // case, wins at once. Otherwise the entry with the largest length
                            // wins, and on a tie the later entry is taken.
                            if (detailArr.length() > 1) {
                                int maxLength = 0;
                                for (int j = 0; j < detailArr.length(); j++) {
                                    JSONObject obj = detailArr.optJSONObject(j);
                                    if (obj != null) {
                                        String obFld = obj.optString("field");
                                        int length = obj.optInt("length", 0);
                                        if (length >= maxLength) {
                                            maxLength = length;
                                            propItemObj = obj;
                                        }
                                        if (crmFld.equalsIgnoreCase(obFld)) {
                                            propItemObj = obj;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                propItemObj = detailArr.optJSONObject(0);
                            }
                            if (propItemObj != null) {
                                int length = propItemObj.optInt("length", 0);
                                // A missing or zero length means no limit; a longer value is
                                // truncated and the cut is logged.
                                if (length > 0 && value.length() > length) {
                                    Log.e("CardData", "sendToMSDynamCrm; Warning: cut field: " + crmFld, 5);
                                    value = value.substring(0, length);
                                }
                                if ("Picklist".equalsIgnoreCase(propItemObj.optString("crm_type"))) {
                                    // check for Picklist
                                    jo.put(crmFld, new JSONObject(String.format("{\"Value\": %s}", value)));
                                    continue;
                                } else if ("boolean".equalsIgnoreCase(propItemObj.optString("crm_type"))) {
                                    // check for boolean
                                    jo.put(crmFld, "Yes".equalsIgnoreCase(value));
                                    continue;
                                }
                            }
                        }
                        jo.put(crmFld, value);
                    }
                }
            } else {
                // default model
                lead = Crm.isLeadNeedSave(context);
                Log.d("CardData", "sendToMsDynamicsCrm without Custom, lead - " + lead, 5);
                if (lead) {
                    jo = msDynamicsGetLeadJson(context);
                } else {
                    jo = msDynamicsGetContactJson(context);
                }
            }
            // The entity set chosen here must match the lead flag, because the attachments later
            // link to the same logical name.
            entitySet = String.format("/xrmservices/2011/organizationdata.svc/%sSet", lead ? "Lead" : "Contact");
            crmUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), entitySet);
            Log.d("CardData", "sendToCrm; Json: " + jo.toString(), 5);
            // The result holds the status code as text at index 0 and the body at index 1. A null
            // result returns false without adding an ErrorLog entry here.
            String[] rArr = Crm.msDynamicsRequest(context, crmUrl, RestClient.POST_JSON_METHOD, "", jo.toString(), true);
            if (rArr == null) {
                return false;
            }
            responceStr = rArr[1];
            // A non-numeric code becomes 0 and is handled by the default branch.
            int resCode = Utils.strToInt(rArr[0], 0);
            if (!TextUtils.isEmpty(responceStr)) {
                Log.d("CardData", "sendToCrm; response = " + responceStr.substring(0, Math.min(500, responceStr.length())), 5);
            }
            switch (resCode) {
                case 201:
                    // get responce ID
                    String responceId = responceStr.substring(responceStr.indexOf("guid'") + 5, responceStr.indexOf("')"));
                    Log.d("CardData", "sendToCrm; response id = " + responceId, 5);
                    // send attach files
                    try {
                        // The Attach field holds a JSON array of objects with filePath and
                        // cardNote. Each file is named by its index plus its extension, so the
                        // third item, a jpg, is sent as file_2.jpg. Per-file failures are ignored,
                        // and a parse failure is only logged.
                        String attaches = getField("Attach", 0);
                        if (!TextUtils.isEmpty(attaches)) {
                            JSONArray attArr = new JSONArray(attaches);
                            if (attArr.length() > 0) {
                                for (int i = 0; i < attArr.length(); i++) {
                                    JSONObject fItem = attArr.getJSONObject(i);
                                    if (fItem == null) {
                                        Log.e("CardData", "sendToCrm; attach file null json: item " + i);
                                        continue;
                                    }
                                    String filePath = fItem.optString("filePath");
                                    String note = fItem.optString("cardNote");
                                    // send attach
                                    msDynamicsAttachFile(context, filePath, String.format("file_%d.", i), responceId, note, lead);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToMsDynamicsCrm; E125: " + e.getMessage());
                    }
                    return true;
                case 401:
                    // The stored key is compared with one fetched again from the saved URL and
                    // credentials. Only when they differ is the whole send retried. An unchanged
                    // key breaks out and returns false.
                    String resKey = Crm.getCrmSecurityKey(context);
                    String secKey = Crm.getMsdynamicsCrmConstantBaseUrl(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context), true);
                    if (!secKey.equalsIgnoreCase(resKey)) {
                        Log.d("CardData", "sendToMsDynamicsCrm; try 2nd attempt", 5);
                        return sendToMsDynamicsCrm(context);
                    }
                    break;
                default:
                    // parse error message
                    errMessage = new JSONObject(responceStr).getJSONObject("error").getJSONObject("message").optString("value");
                    if (!TextUtils.isEmpty(errMessage)) {
                        ErrorLog.set(resCode, "", errMessage, false, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts one file as an annotation whose ObjectId points at the new lead or contact. It returns
     * true only on 201. An empty path, a zero-length file or an empty Base64 result returns false
     * before any request is made.
     */
    private boolean msDynamicsAttachFile(Context context, String filePath, String prevfix, String contId, String note, boolean lead) {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }
            File f = new File(filePath);
            // File.length also returns 0 for a path that does not exist, so missing files stop
            // here.
            if (f.length() == 0) {
                return false;
            }
            String base64 = Utils.fileToBase64(filePath);
            if (TextUtils.isEmpty(base64)) {
                return false;
            }
            String crmUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)),
                    "/xrmservices/2011/organizationdata.svc/AnnotationSet");
            JSONObject attache = new JSONObject();
            JSONObject rel = new JSONObject();
            // An empty card note falls back to the fixed text "Note".
            attache.put("NoteText", TextUtils.isEmpty(note) ? "Note" : note);
            rel.put("Id", contId);
            if (lead) {
                rel.put("LogicalName", "lead");
            } else {
                rel.put("LogicalName", "contact");
            }
            attache.put("ObjectId", rel);
            attache.put("DocumentBody", base64);
            attache.put("FileName", prevfix + Utils.getFileExt(filePath));
            try {
                String[] rArr = Crm.msDynamicsRequest(context, crmUrl, RestClient.POST_JSON_METHOD, "", attache.toString(), true);
                Log.d("CardData", String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", rArr[0], Utils.subStr(rArr[1], 200, true)), 5);
                if ("201".equalsIgnoreCase(rArr[0])) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("CardData", String.format("msDynamicsAttachFile; E23 %s", e.getMessage()));
            }
            return false;
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsAttachFile; E: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the value and modifier pair used for every Nimble field item, and returns null if the
     * JSON put throws.
     */
    private JSONObject crToNimbleFieldItem(String val, String mod) {
        try {
            return new JSONObject().put("value", val).put("modifier", mod);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when Nimble answers 201. An empty last name aborts before any request; an
     * unknown field prefix or any caught exception also yields false.
     */
    private boolean sendToNimbleCrm(Context context) throws Exception {
        try {
            // Nimble field names, index-aligned with bcrFieldsForStandartCrm
            String[] nimbleFields = {"nameC", "first name", "last name", "ph_work", "ph_mobile",
                    "ph_work fax", "department", "title", "parent company", "URL_", "email_",
                    "adr_street", "adr_city", "adr_state", "adr_zip", "adr_country", "skype id", "twitter",
                    "facebook", "linkedin", "description_"};
            JSONObject fo = new JSONObject();
            JSONArray phArr = new JSONArray();
            JSONObject adrJo = new JSONObject();
            boolean addrFind = false, anyPhone = false;
            String[] vArr;
            String middleName = "", jobDepartment = "";
            String fName, fVal;
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                fName = bcrFieldsForStandartCrm[i];
                fVal = getField(fName, 0).trim();
                // A non-empty middle name is only held here and never sent on its own. An empty
                // one falls through and is skipped by the empty check below.
                if (fName.equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fVal)) {
                    // store middle name
                    middleName = fVal;
                } else {
                    if (fName.equalsIgnoreCase("FirstName")) {
                        // First name "Jo" with middle name "Lee" is sent as "Jo Lee"; with no
                        // first name only the middle name is sent.
                        fVal = String.format("%s %s", fVal, middleName).trim();
                    } else if (fName.equalsIgnoreCase("LastName") && TextUtils.isEmpty(fVal)) {
                        // An empty last name stops the whole send; nothing has been sent yet,
                        // because the request is made only after the loop.
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    } else {
                        if (fName.equalsIgnoreCase("JobDepartment")) {
                            // store job department name
                            jobDepartment = fVal;
                            // The department has no Nimble field of its own; it is carried into
                            // the title, so "Manager" plus "Sales" gives "Manager Sales".
                            continue;
                        } else if (fName.equalsIgnoreCase("JobPosition")) {
                            // concat job department and job position name
                            fVal = String.format("%s %s", fVal, jobDepartment).trim();
                        }
                    }
                    if (TextUtils.isEmpty(fVal)) {
                        continue;
                    }
                    // An underscore name is a prefix and a part. The prefix picks the grouping,
                    // and the part is the phone modifier or the address key: "adr_city" stores
                    // under "city", and "ph_work fax" uses the modifier "work fax". Names ending
                    // in "_" split to one element, and their cases never read vArr[1].
                    if (nimbleFields[i].contains("_")) {
                        // special field
                        vArr = nimbleFields[i].split("_");
                        switch (vArr[0]) {
                            case "adr":
                                adrJo.put(vArr[1], fVal);
                                addrFind = true;
                                break;
                            case "ph":
                                JSONObject phJo = crToNimbleFieldItem(fVal, vArr[1]);
                                // Phones are gathered across iterations and added once after the
                                // loop as a single phone array.
                                phArr.put(phArr.length(), phJo);
                                anyPhone = true;
                                break;
                            case "description":
                            case "URL":
                                JSONObject jItemObj = crToNimbleFieldItem(fVal, "other");
                                JSONArray jFieldArr = new JSONArray().put(jItemObj);
                                fo.put(vArr[0], jFieldArr);
                                break;
                            case "email":
                                JSONArray emArr = new JSONArray();
                                if (Utils.isEmailValid(fVal)) {
                                    // single simple email
                                    jItemObj = crToNimbleFieldItem(fVal, "work");
                                    emArr = new JSONArray().put(jItemObj);
                                } else {
                                    if (fVal.contains(" ")) {
                                        boolean fst = false;
                                        for (String em : fVal.split(" ")) {
                                            if (Utils.isEmailValid(em)) {
                                                if (fst) {
                                                    jItemObj = crToNimbleFieldItem(em, "other");
                                                    emArr.put(emArr.length(), jItemObj);
                                                } else {
                                                    jItemObj = crToNimbleFieldItem(em, "work");
                                                    emArr.put(emArr.length(), jItemObj);
                                                    fst = true;
                                                }
                                            }
                                        }
                                        if (emArr.length() == 0) {
                                            jItemObj = crToNimbleFieldItem(fVal, "work");
                                            emArr.put(emArr.length(), jItemObj);
                                        }
                                    } else {
                                        jItemObj = crToNimbleFieldItem(fVal, "work");
                                        emArr.put(emArr.length(), jItemObj);
                                    }

                                }
                                fo.put("email", emArr);
                                break;
                            default:
                                // Any new prefix added to nimbleFields needs its own case here, or
                                // every send stops at that field.
                                ErrorLog.set(0, "Unknown field: " + vArr[0], "", false, ErrorLog.TypeTask.SAVE);
                                return false;
                        }
                    } else {
                        JSONObject jItemObj = crToNimbleFieldItem(fVal, "");
                        JSONArray jFieldArr = new JSONArray().put(jItemObj);
                        fo.put(nimbleFields[i], jFieldArr);
                    }
                }
            }
            if (addrFind) {
                // The address parts are sent as one JSON string with the modifier work.
                JSONObject jItemObj = crToNimbleFieldItem(adrJo.toString(), "work");
                fo.put("address", new JSONArray().put(jItemObj));
            }
            if (anyPhone) {
                fo.put("phone", phArr);
            }
            // wrap fields into a person record
            JSONObject jo = new JSONObject().put("fields", fo).put("record_type", "person");
            Log.d("CardData", "sendToNimbleCrm jo: " + jo.toString(), 5);
            String[] rArr;
            try {
                // Posted to the contact method; passing true allows one token refresh and retry.
                rArr = nimbleCrmRequest(context, RestClient.POST_JSON_METHOD, "contact", null, jo, true);
                if (rArr == null) {
                    return false;
                }
                switch (rArr[0]) {
                    case "201":
                        return true;
                    default:
                        if (rArr == null) {
                            return false;
                        }
                        String errMess = rArr[1];
                        // A body without a message makes the raw body the detail and clears the
                        // second text. A non-JSON body throws instead, and the send returns false
                        // with only a log line.
                        String errDet = new JSONObject(errMess).optString("message");
                        if (TextUtils.isEmpty(errDet)) {
                            errDet = rArr[1];
                            rArr[1] = "";
                        }
                        ErrorLog.set(Integer.parseInt(rArr[0]), "", errDet, rArr[1], false, ErrorLog.TypeTask.LOGIN);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToNimbleCrm E1: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleCrm; E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Sends one request with the stored key as a bearer token. Each paramNames entry is written as
     * "name=value". It returns the status code as text and the body, or null when execution or the
     * 401 handling throws.
     */
    private String[] nimbleCrmRequest(Context context, int requestMode, String methodName, String[] paramNames, JSONObject jo, boolean secondAttempt) throws Exception {
        String methodUrl = "https://api.nimble.com/api/v1/" + methodName;
        Log.d("CardData", "nimbleCrmRequest; url: " + methodUrl);
        RestClient client = new RestClient(methodUrl);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(context));
        client.addHeader("accept", "application/json;charset=UTF-8");
        client.addHeader("Accept-Encoding", "gzip, deflate, compress");

        if (paramNames != null) {
            for (int i = 0; i < paramNames.length; i++) {
                // An entry with no "=" throws here, outside the try, so the exception reaches the
                // caller. Only the first two pieces are used, so "a=b=c" adds the parameter a with
                // the value b.
                String[] valArr = paramNames[i].split("=");
                client.addParam(valArr[0], valArr[1]);
            }
        }
        if (jo != null) {
            client.setJSON(jo);
            Log.d("CardData", "nimbleCrmRequest; json = " + jo.toString());
        }
        try {
            client.execute(requestMode);
            String res = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "nimbleCrmRequest;  code: " + code + ";  response = " + res, 5);
            // On a 401 that reports an invalid or expired token, the token is refreshed and the
            // request repeated once. The retry passes false, so it cannot refresh again. If the
            // refresh fails, the 401 code and body are returned as they are.
            if (client.getResponseCode() == 401) {
                JSONObject jsonResp = new JSONObject(res);
                String error = jsonResp.optString("error");
                String errorDescr = jsonResp.optString("error_description");
                //here accessToken is used. if it is expired then try to get a new one and save it
                if (error.equals("invalid_token") || errorDescr.contains("Access token expired")) {
                    if (secondAttempt) {
                        if (Crm.nimbleRefresh(context)) {
                            return nimbleCrmRequest(context, requestMode, methodName, paramNames, jo, false);
                        }
                    }
                }
            }
            // The status code is returned as a string so that callers can switch on it as text.
            return new String[]{"" + code, res};
        } catch (Exception e) {
            Log.e("CardData", "nimbleCrmRequest; E: " + e.getMessage());
            return null;
        }
    }

	private boolean sendToProsperworksCrm(Context context) throws Exception {

		String[] ress = null;
		try {
			boolean isLead = Crm.isLeadNeedSave(context);
			// prosperworks field names
			String[] prosperworksFieldNames = { "nameC", "firstName", "name", "ph work", "ph mobile", "ph other", "department", "title",
					"company_name", "web", "email", "adr street", "adr city", "adr state", "adr postal_code", "adr country",
					"SKYPE", "soc twitter", "soc facebook", "soc linkedin", "details" };

			JSONObject json = new JSONObject();
			String middlename = "";
			String firstname = "";
			String jobDepartment = "";
			String emails = "";

			JSONArray jphones = new JSONArray();
			JSONArray jsoc = new JSONArray();
			JSONObject jaddress = new JSONObject();
			boolean isJaddress = false;

			for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
				String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value)) {
					middlename = value;
					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
					firstname = String.format("%s %s", value, middlename).trim();
					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
					value = String.format("%s %s", firstname, value).trim();
					if (TextUtils.isEmpty(value)) {
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"),
								"", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
					jobDepartment = value;
					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
					value = String.format("%s %s", value, jobDepartment).trim();
				}
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web")) {
					JSONObject jj = new JSONObject().put("url", value).put("category", "work");
					JSONArray jar = new JSONArray().put(jj);
					json.put("websites", jar);
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("skype")) {
					emails = String.format("Skype: %s;\r", value).trim();
				} else if (prosperworksFieldNames[i].contains(" ")) {
					String s = prosperworksFieldNames[i];
					String[] arr = s.split(" ");
					switch (arr[0]) {
					case "ph":
						JSONObject jphone = new JSONObject().put("number", value).put("category", arr[1]);
						jphones.put(jphones.length(), jphone);
						break;
					case "adr":
						jaddress.put(arr[1], value);
						isJaddress = true;
						break;
					case "soc":
						JSONObject jsocial = new JSONObject().put("url", value).put("category", arr[1]);
						jsoc.put(jsoc.length(), jsocial);
						break;
					default:Log.e("CardData", "sendToProsperworksCrm();UNKN TYPE  "+arr[0]);break;
					}

				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")) {
					if (isLead && !Utils.isEmailValid(value)) {
						String[] arrEmails = value.split(" ");
						if (arrEmails.length > 1 && Utils.isEmailValid(arrEmails[0])) {
							value = arrEmails[0];
							if (!TextUtils.isEmpty(value)) {
								prosperworksEmailProces(value, json, isLead);
								continue;
							}
						}
						NEED_SEND_ERROR = false;
						ErrorLog
								.set(
										0,
										context.getString(R.string.invalid_email_address) + " - " + arrEmails[0],
										"", true, ErrorLog.TypeTask.SAVE);
						return false;
					} else {
						String email = prosperworksEmailProces(value, json, isLead);
						if (!TextUtils.isEmpty(email)) {
							emails += email;
						}
					}
				} else {
					if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
						value = String.format("%s %s", emails, value).trim();
						if (!isLead) {
							String compId = seekProsperworksCompanyId(context, value);
							if (!TextUtils.isEmpty(compId)) {
								json.put("company_id", Utils.strToInt(compId, -1));
							}
						}
					}
					if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
						value = String.format("%s %s", emails, value).trim();
					}
					if (!TextUtils.isEmpty(value)) {
						json.put(prosperworksFieldNames[i], value);
					}
				}
			}
			// add default manager
			json.put("assignee_id", Utils.strToInt(CrmData.getCrmSecurityKey(context), 1));
			// add phones
			if (jphones.length() > 0) {
				json.put("phone_numbers", jphones);
			}
			// add socials
			if (jsoc.length() > 0) {
				json.put("socials", jsoc);
			}
			// add address
			if (isJaddress) {
				json.put("address", jaddress);
			}

			JSONArray tags = new JSONArray().put("BCR");
			json.put("tags", tags);

			String scheme = "people/";
			if (isLead) {
				scheme = "leads/";
			}

			Log.d("CardData", "sendToProsperworksCrm(); send to crm jo = " + json.toString(), 5);
			int requestType = RestClient.POST_JSON_METHOD;
			try {
				ress = requestToProsperWorksCrm(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), requestType, scheme, "",
						json);
				if (ress == null) { return false; }
				if ("200".equalsIgnoreCase(ress[0])) {
					Log.d("CardData", "sendToProsperworksCrm(); SUCC", 5);
					return true;
				}
				String errMess = "";
				try {
					errMess = new JSONObject(ress[1]).optString("message");
					if ("422".equalsIgnoreCase(ress[0]) && errMess.contains("Person email address conflict")) {
						ress[1] = null;
						errMess = context.getString(R.string.pr_work_dublicate_email);
						NEED_SEND_ERROR = false;
					}
				} catch (Exception e1) {
					Log.e("CardData", "sendToProsperworksCrm; Ey:" + e1.getMessage());
				}
				ErrorLog.set(Utils.strToInt(ress[0], 0), "", errMess, ress[1], false, ErrorLog.TypeTask.SAVE);
				return false;
			} catch (Exception e) {
				Log.e("CardData", "sendToProsperworksCrm; E1:" + e.getMessage());
				return false;
			}
		} catch (Exception e) {
			Log.e("CardData", "sendToProsperworksCrm; E13:" + e.getMessage());
			return false;
		}
	}

	private String prosperworksEmailProces(String value, JSONObject json, boolean isLead) {

		try {
			JSONArray jarr = new JSONArray();
			JSONObject jj = null;
			if (Utils.isEmailValid(value)) {
				jj = new JSONObject().put("email", value).put("category", "work");
				if (isLead) {
					json.put("email", jj);
					} else {
					jarr.put(0, jj);
					json.put("emails", jarr);
				}
			} else if (value.contains(" ")) {
				String[] arrEmails = value.split(" ");
				boolean isPrimary = false;
				for (String email : arrEmails) {
					if (Utils.isEmailValid(email)) {
						if (!isPrimary) {
							jj = new JSONObject().put("email", email).put("category", "work");
							isPrimary = true;
							if (isLead) {
								json.put("email", jj);
							} else {
								jarr.put(0, jj);
								json.put("emails", jarr);
							}
							continue;
						}
						if (isLead) {
							return "Email: " + email + ";\r";
						}
						jj = new JSONObject().put("email", email).put("category", "other");
						jarr.put(jarr.length(), jj);
						json.put("emails", jarr);
					}
				}
			} else {
				jj = new JSONObject().put("email", value).put("category", "work");
				if (isLead) {
					json.put("email", jj);
				} else {
					jarr.put(0, jj);
					json.put("emails", jarr);
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "prosperworksEmailProces; E: " + e.getMessage());
		}
		return null;
	}

	private String[] requestToProsperWorksCrm(Context context, String user, String token, int requestType, String scheme, String param,
			JSONObject json) throws Exception {

		String url = "https://api.prosperworks.com/developer_api/v1/" + scheme;
		Log.d("CardData", "requestToProsperWorksCrm; url: " + url, 5);

		RestClient rc = new RestClient(url);
		rc.addHeader("Content-Type", "application/json");

		rc.addHeader("X-PW-AccessToken", token);
		rc.addHeader("X-PW-Application", "developer_api");
		rc.addHeader("X-PW-UserEmail", user);

		// assign params
		if (!TextUtils.isEmpty(param)) {
			String[] parArr = param.split("\n");
			if (parArr.length > 1) {
				for (String par : parArr) {
					String[] preParam = par.split(":");
					rc.addParam(preParam[0], preParam[1]);
				}
			} else {
				String[] preParam = param.split(":");
				rc.addParam(preParam[0], preParam[1]);
			}
		}

		// assign json
		if (json != null) {
			rc.setJSON(json);
			Log.d("CardData", "requestToProsperWorksCrm; json = " + json.toString(), 4);
		}
		String[] res = null;
		int cod = -1;
		try {
			rc.execute(requestType);
			String response = rc.getResponse();
			cod = rc.getResponseCode();
			Log.d("CardData", "requestToProsperWorksCrm;  code: " + cod + ";  response = " + response, 3);

			res = new String[] { "" + cod, response };

		} catch (Exception e) {
			Log.e("CardData", "requestToProsperWorksCrm; E: " + e.getMessage(), 1);
			return null;
		}
		return res;
	}

	private String seekProsperworksCompanyId(Context context, String company) {

		if (TextUtils.isEmpty(company)) {
			return null;
		}
		Log.d("CardData", "seekProsperworksCompanyId()  company - " + company, 5);
		try {
			String[] res = null;
			String user = CrmData.getCrmUserName(context);
			String token = CrmData.getCrmPassword(context);

			JSONObject json = new JSONObject().put("name", company);
			res = requestToProsperWorksCrm(context, user, token, RestClient.POST_JSON_METHOD, "companies/search", "", json);
			if (res == null) { return null; }

			if ("200".equalsIgnoreCase(res[0])) {
				String response = res[1];
				JSONArray companies = new JSONArray(response);
				try {
					if (companies.length() == 0) {
						return createProsperworksCompany(context, company);
					}
					for (int n = 0; n < companies.length(); n++) {
						JSONObject jo = companies.getJSONObject(n);
						String compName = jo.optString("name");
						if (compName.equalsIgnoreCase(company)) {
							return jo.getString("id");
						}
					}
					return createProsperworksCompany(context, company);
				} catch (Exception e) {
					Log.e("CardData",  "seekProsperworksCompanyId(); addCompany E: "+ e.getMessage());
				}
			}
			return createProsperworksCompany(context, company);
		} catch (Exception e) {
			Log.e("CardData", "seekProsperworksCompanyId(); findCompany E: " + e.getMessage());
		}
		return null;
	}

	private String createProsperworksCompany(Context context, String company) {

		if (TextUtils.isEmpty(company)) {
			return null;
		}
		Log.d("CardData", "createProsperworksCompany;  " + company, 5);
		try {
			int userID = Utils.strToInt(CrmData.getCrmSecurityKey(context), -1);

			JSONObject json = new JSONObject().put("name", company).put("tags", new JSONArray().put("BCR"))
					.put("assignee_id", String.valueOf(userID));
			String user = CrmData.getCrmUserName(context);
			String token = CrmData.getCrmPassword(context);
			String[] res = requestToProsperWorksCrm(context, user, token, RestClient.POST_JSON_METHOD, "companies", "", json);
			if (res == null) { return null; }

			if ("200".equalsIgnoreCase(res[0])) {
				String response = res[1];
				JSONObject jo = new JSONObject(response);
				return jo.getString("id");
			}
		} catch (Exception e) {
			Log.e("CardData",  "createProsperworksCompany;  E: "+ e.getMessage());
		}
		return null;
	}

	/* ZURMO S T A R T */

	private boolean sendToZurmoCrm(Context context) throws Exception {

		boolean isSuccess = false;
		try {
			boolean isLead = Crm.isLeadNeedSave(context);
			String scheme = "contacts";
			if (isLead) {
				scheme = "leads";
			}

			String url = String.format("%s/%s/%s/contact/api/create", Utils.trimEndingW(Crm.getCrmUrl(context)), "index.php", scheme);
			Log.d("CardData", "sendToZurmoCrm; Url: " + url, 5);

			// zurmo field names
			String[] zurmoFieldNames = { "nameC", "firstName", "lastName", "officePhone", "mobilePhone", "officeFax", "department",
					"jobTitle", "companyName", "website", "email", "adr street1", "adr city", "adr state", "adr postalCode",
					"adr country", "im SKYPE", "twitterId", "facebookId", "im linkedin", "description" };

			JSONObject jjs = new JSONObject();

			JSONArray jimGeneral = new JSONArray();
			JSONArray jaddress = new JSONArray();
			JSONArray jGeneral = new JSONArray();
			JSONArray jgroups = new JSONArray();

			String middlename = "";
			String data = "";
			String im = "";

			data = "data[state][id]=1";

			for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
				String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value)) {
					middlename = value;
					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
					value = String.format("%s %s", value, middlename).trim();
				}
				if (TextUtils.isEmpty(value)) {
					continue;
				}

				if (zurmoFieldNames[i].contains(" ")) {
					String s = zurmoFieldNames[i];
					String[] arr = s.split(" ");
					switch (arr[0]) {
					case "adr":
						data = String.format("%s&data[primaryAddress][%s]=%s", data, arr[1], value);
						break;
					case "im":
						im += String.format("%s:%s;\n", arr[1], value);
						break;
					default:
						break;
					}
				} else if (zurmoFieldNames[i].equalsIgnoreCase("email")) {
					if (!Utils.isEmailValid(value)) {
						if (value.contains(" ")) {
							String[] arrEmails = value.split(" ");
							boolean isPrimary = false;
							for (String email : arrEmails) {
								if (Utils.isEmailValid(email)) {
									if (!isPrimary) {
										data = String.format("%s&data[primaryEmail][emailAddress]=%s", data, email);
										isPrimary = true;
									} else {
										data = String.format("%s&data[secondaryEmail][emailAddress]=%s", data, email);
										break;
									}
								}
							}
						} else {
							NEED_SEND_ERROR = false;
							ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
					} else {
						data = String.format("%s&data[primaryEmail][emailAddress]=%s", data, value);
					}
				} else {
					if (zurmoFieldNames[i].equalsIgnoreCase("description") && !TextUtils.isEmpty(im)) {
						value += "\n" + im;
					}
					data = String.format("%s&data[%s]=%s", data, zurmoFieldNames[i], value);
				}
			}

			String bcr = "M1M BCR";
			data = String.format("%s&data[source][value]=%s", data, bcr);
			Log.d("CardData", "sendToZurmoCrm; params " + data, 5);

			String[] ress = requestToZurmoCrm(context, url, RestClient.POST_METHOD, data, true);
			if (ress == null) {
				if (!ErrorLog.isError()) {
					ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
				}
				return false;
			}
			int codeRes = Utils.strToInt(ress[0], 0);

			JSONObject jResposnse = new JSONObject(ress[1]);

			if (jResposnse.getString("status").equalsIgnoreCase("SUCCESS")) {
				isSuccess = true;
			} else {
				String err = jResposnse.optString("errors");
				if (!TextUtils.isEmpty(err)) {
					ErrorLog.set(0, err, "", true, ErrorLog.TypeTask.SAVE);
				}
			}

		} catch (Exception e) {
			Log.e("CardData", "sendToZurmoCrm; E1:" + e.getMessage());
			return false;
		}
		return isSuccess;
	}

	 private String[] requestToZurmoCrm(Context context, String url, int requestType, String param, boolean isWithLogin)
	 {
	
	 try {
	 // the security key holds "<sessionId> <token>"
	 String sessionId = Crm.getCrmSecurityKey(context);
	
	 if (TextUtils.isEmpty(sessionId)) {
	 String sessionJson = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context),
	 Crm.getCrmPassword(context));
	 if (TextUtils.isEmpty(sessionJson)) {
	 Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
	 return null;
	 }
	 sessionId = Crm.getCrmSecurityKey(context);
	 }
	
	 String[] firstArr = sessionId.split(" ");
	 if (firstArr.length < 2) {
	 Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
	 return null;
	 }
	
	 String token = firstArr[1];
	 sessionId = firstArr[0];
	
	 Log.d("CardData", "requestToZurmoCrm; url = " + url + ";\nparams = " + param, 5);
	
	 RestClient con = new RestClient(url);
	
	 con.addHeader("Accept", "application/json");
	 con.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
	 con.addHeader("ZURMO_SESSION_ID", sessionId);
	 con.addHeader("ZURMO_TOKEN", token);
	 con.addHeader("Content-Type", "application/x-www-form-urlencoded");
	
	 if (requestType == RestClient.POST_JSON_METHOD) {
	 JSONObject jsonSom = new JSONObject(param);
	 con.setJSON(jsonSom);
	 Log.d("CardData", "requestToZurmoCrm; json: " + jsonSom.toString());
	 } else {
	
	 if (param.contains("&")) {
	 String[] parArr = param.split("&(?=data\\[)");
	 for (String par : parArr) {
	 String a = par.split("=", 2)[0];
	 String b = par.split("=", 2)[1];
	 con.addParam(a, b);
	 }
	 } else {
	 con.addParam(param.split("=")[0], param.split("=")[1]);
	 }
	 }
	 con.setUsedSelfSignedCertificat(true);
	 String[] res = null;
	 int cod = -1;
	 try {
	 con.execute(requestType);
	 } catch (Exception e) {
	 Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());
	 return null;
	 }
	
	 String response = con.getResponse();
	 cod = con.getResponseCode();
	 Log.d("CardData", "requestToZurmoCrm;  code: " + cod + ";  response = " + response);
	
	 JSONObject jo = new JSONObject(response);
	
	 String result = jo.getString("status");
	 if (TextUtils.isEmpty(result)) {
	 return null;
	 }
	
	 else if (result.equalsIgnoreCase("FAILURE")) {
	 result = jo.getString("message");
	 if (result.equalsIgnoreCase("Sign in required.") && isWithLogin) {
	 String sessionJson = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context),
	 Crm.getCrmPassword(context));
	 if (!TextUtils.isEmpty(sessionJson)) {
	 return requestToZurmoCrm(context, url, requestType, param, false);
	 }
	 }
	
	 }
	
	 res = new String[] { "" + cod, response };
	
	 return res;
	 } catch (Exception e) {
	 Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());
	 return null;
	 }
	 }
	
	 /* ZURMO E N D */

    /*
     * Builds one contact record from the scanned card fields and posts it as JSON to one of several
     * CRM web APIs. Failures are recorded through ErrorLog. Every send method walks the shared
     * bcrFieldsForStandartCrm table, reads each value with getField(name, 0), and maps it by index
     * onto its own parallel array of target field names. The resulting JSON is sent through a request
     * helper that returns a two-element array of status code and body, or null when no answer came
     * back. Each send method returns true only on the service's success status, and false for every
     * other outcome.
     */

    /**
     * Returns true only when the contacts/set call answers with code 200. A failed login, an empty
     * name, a transport failure, an error status or any exception gives false. Except for the
     * failed login, each of these either records a reason in ErrorLog or logs the exception.
     */
    private boolean sendToAmoCrm(Context context, String userName, String password, String url) throws Exception {
        try {
            // The session id from this login is used only to look up the note custom field.
            // requestToAmoCrm gets its own session from CrmData.getCrmKey.
            String sessionId = Crm.amoCrmLogin(context, userName, password, url);
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            }
            String amoCrmCode = "contacts";
            String customField = "";
            // The note field is looked up only when the cr_custom_fld preference is exactly 1.
            // When customField stays empty, web, address and description are not sent at all (see
            // below).
            int isEnabledCustomField = Crm.getIntPrefsByKey(context, "cr_custom_fld");
            if (isEnabledCustomField == 1) {
                customField = getAmoCustomField(context, sessionId);
            }
            Crm.isLeadNeedSave(context);
            String amoCrmSetUrl = url;
            // With amoCrmCode "contacts", the final url is the trimmed account url followed by
            // /private/api/v2/json/contacts/set.
            amoCrmSetUrl = Utils.trimEndingW(amoCrmSetUrl) + String.format("/private/api/v2/json/%s/set", amoCrmCode);
            Log.d("CardData", "amoCrmLogin; Url: " + amoCrmSetUrl, 5);

            // Parallel to bcrFieldsForStandartCrm. The word after the space in "Phone …" and "im
            // …" entries becomes the enum tag sent with the value, so "Phone MOB" sends its value
            // tagged MOB.
            String customFields[] = new String[]
                    {           //#   AmoCRM Custom Fields
                            ("nameC"),                         //0
                            ("firstName"),                     //1
                            ("name"),                          //2
                            ("Phone WORK"),                    //3
                            ("Phone MOB"),                     //4
                            ("Phone FAX"),                     //5
                            ("department"),                    //6
                            ("custom POSITION"),               //7
                            ("company_name"),                  //8
                            ("Web"),                           //9
                            ("email"),                         //10
                            ("adr line"),                      //11
                            ("adr city"),                      //12
                            ("adr state"),                     //13
                            ("adr postalCode"),                //14
                            ("adr country"),                   //15
                            ("im SKYPE"),                      //16
                            ("im OTHER"),                      //17
                            ("im OTHER"),                      //18
                            ("im OTHER"),                      //19
                            ("descr")                          //20
                    };
            String position = "";
            JSONObject contactJson = new JSONObject();
            JSONArray jarrayCustomFields = new JSONArray();
            JSONArray jarrayPhone = new JSONArray();
            JSONArray jarrayEmail = new JSONArray();
            JSONArray jarrayIM = new JSONArray();
            String web = "";
            String AddressString = "";
            boolean flagIMCustomField = false;
            boolean flagEmailCustomField = false;
            boolean flagPhoneCustomField = false;
            String name = "";
            // MiddleName comes first so it is already held in name when FirstName and LastName are
            // reached. Example: MiddleName "J", FirstName "Ann", LastName "Smith" give name "Ann
            // J" and then contact name "Smith Ann J".
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    if (!TextUtils.isEmpty(value)) {
                        name = value;
                    }
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    name = String.format("%s %s", value, name).trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    value = String.format("%s %s", value, name).trim();
                    // An all-empty name aborts the send before any request is made.
                    // NEED_SEND_ERROR is cleared and an empty-LastName error is logged with the
                    // show flag set.
                    if (TextUtils.isEmpty(value.trim())) {
                        CardData.NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(
                                context.getString(R.string.field_empty), context.getString(R.string.LastName)),
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    contactJson.put("name", value);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")) {
                    if (!TextUtils.isEmpty(value)) {
                        contactJson.put(customFields[i], value);
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                    if (!TextUtils.isEmpty(value)) {
                        position = value;
                    }
                    continue;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    position = String.format("%s %s", value, position).trim();
                } else if (!TextUtils.isEmpty(value)) {
                    if (customFields[i].equalsIgnoreCase("web")) {
                        web = value;
                    } else if (customFields[i].contains("Phone")) {
                        jarrayPhone.put(getAmoCrmFieldItem(value, customFields[i].split(" ")[1]));
                        flagPhoneCustomField = true;
                    } else if (customFields[i].contains("adr")) {
                        if (TextUtils.isEmpty(AddressString)) {
                            AddressString = value;
                        } else {
                            AddressString = AddressString + ", " + value;
                        }
                    } else if (customFields[i].contains("im")) {
                        jarrayIM.put(getAmoCrmFieldItem(value, customFields[i].split(" ")[1]));
                        flagIMCustomField = true;
                    } else if (customFields[i].equalsIgnoreCase("email")) {
                        if (Utils.isEmailValid(value)) {
                            jarrayEmail.put(getAmoCrmFieldItem(value, "WORK"));
                        } else {
                            boolean flagWork = false;
                            if (value.contains(" ")) {
                                String[] values = value.split(" ");
                                for (String email : values) {
                                    if (Utils.isEmailValid(email)) {
                                        if (flagWork) {
                                            jarrayEmail.put(getAmoCrmFieldItem(email, "OTHER"));
                                            flagEmailCustomField = true;
                                            break;
                                        }
                                        jarrayEmail.put(getAmoCrmFieldItem(email, "WORK"));
                                        flagWork = true;
                                        flagEmailCustomField = true;
                                    }
                                }
                            }
                            if (!flagEmailCustomField) {
                                jarrayEmail.put(getAmoCrmFieldItem(value.replace(" ", ""), "WORK"));
                            }
                        }
                        // Set after every non-empty email, so the EMAIL block is emitted even when
                        // only the space-stripped fallback was added.
                        flagEmailCustomField = true;
                    }
                }
            }
            // Each group is added to custom_fields only when at least one value was collected, so
            // empty groups never appear in the request.
            if (!TextUtils.isEmpty(position)) {
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("name", "Position");
                posotionJson.put("code", "POSITION");
                JSONArray positionArrayJson = new JSONArray();
                positionArrayJson.put(new JSONObject().put("value", position));
                posotionJson.put("values", positionArrayJson);
                jarrayCustomFields.put(posotionJson);
            }
            if (flagEmailCustomField) {
                JSONObject emailJson = new JSONObject();
                emailJson.put("name", "Email");
                emailJson.put("code", "EMAIL");
                emailJson.put("values", jarrayEmail);
                jarrayCustomFields.put(emailJson);
            }
            if (flagPhoneCustomField) {
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("name", "Phone");
                posotionJson.put("code", "PHONE");
                posotionJson.put("values", jarrayPhone);
                jarrayCustomFields.put(posotionJson);
            }
            if (flagIMCustomField) {
                JSONObject imJson = new JSONObject();
                imJson.put("name", "IM");
                imJson.put("code", "IM");
                imJson.put("values", jarrayIM);
                jarrayCustomFields.put(imJson);
            }
            // Web is prepended first and the address line second, so the note reads the address
            // line, then "web: …", then the card description, each separated by CRLF. The address
            // label comes from R.string.Address.
            if (!TextUtils.isEmpty(customField)) {
                String descr = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();
                if (!TextUtils.isEmpty(web)) {
                    descr = String.format("web: %s\r\n%s", web, descr);
                }
                if (!TextUtils.isEmpty(AddressString)) {
                    descr = String.format("%s: %s\r\n%s", context.getString(R.string.Address), AddressString, descr);
                }
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("id", customField);
                posotionJson.put("name", "BCR Note");
                JSONArray positionArrayJson = new JSONArray();
                positionArrayJson.put(new JSONObject().put("value", descr));
                posotionJson.put("values", positionArrayJson);
                jarrayCustomFields.put(posotionJson);
            }
            contactJson.put("custom_fields", jarrayCustomFields);
            JSONArray jArrayContacts = new JSONArray();
            jArrayContacts.put(contactJson);
            // The request is wrapped as {"request":{"contacts":{"add":[contact]}}}, holding a
            // single contact.
            JSONObject json = new JSONObject().put("request", new JSONObject().put("contacts",
                    new JSONObject().put("add", jArrayContacts)));
            Log.d("CardData", "sendToAmoCrm; json " + json.toString(), 5);
            // Method 3 makes requestToAmoCrm send this string as a JSON body. Passing true allows
            // one retry after a 401.
            String[] response = requestToAmoCrm(context, amoCrmSetUrl, RestClient.POST_JSON_METHOD, json.toString(), true);
            // A null response means no answer at all. The generic connection error is logged only
            // when ErrorLog does not already hold an error, so a more specific earlier error is
            // kept.
            if (response == null) {
                if (!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            // A non-numeric code becomes 0 and is reported as an error below.
            int error = Utils.strToInt(response[0], 0);
            if (error == 200) {
                Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);
                return true;
            }
            boolean showFlag = true;
            // The body must be JSON holding a "response" object, or the parse throws and the catch
            // below logs it, with no ErrorLog entry. An empty error text falls back to the
            // connection message with the show flag off.
            String errorMessage = new JSONObject(response[1]).getJSONObject("response").optString("error");
            if (TextUtils.isEmpty(errorMessage)) {
                showFlag = false;
                errorMessage = context.getString(R.string.er_connect);
            }
            ErrorLog.set(error, errorMessage, "", showFlag, ErrorLog.TypeTask.SAVE);

        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E1:" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns {code as text, body}. It returns null when no session can be obtained, when execute
     * throws, or on any other exception. Only method 3 attaches a body, sent as application/json.
     * The session id is sent as the session_id cookie.
     */
    private String[] requestToAmoCrm(Context context, String url, int method, String params, boolean isReLogin) throws UnsupportedEncodingException, JSONException {
        String[] response = null;
        try {
            String session_id = CrmData.getCrmKey(context);
            // A stored key is reused as is; a login with the stored credentials happens only when
            // that key is empty.
            if (TextUtils.isEmpty(session_id)) {
                Log.d("CardData", "requestToAmoCrm; session_id is empty;", 8);
                session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
                Log.d("CardData", "requestToAmoCrm; session_id after query: "
                        + (TextUtils.isEmpty(session_id) ? "empty" : "received"), 8);
                if (TextUtils.isEmpty(session_id)) {
                    Log.e("CardData", "requestToAmoCrm; session_id is empty!");
                    return null;
                }
            }
            Log.d("CardData", "requestToAmoCrm; url = " + url + ";\nparams = " + params + ";", 5);
            RestClient client = new RestClient(url);
            client.addCookies("session_id", session_id);
            // method 3 sends the params as a JSON body
            if (method == RestClient.POST_JSON_METHOD) {
                client.addHeader("Content-Type", "application/json");
                client.setJSON(params);
            }

            client.setUsedSelfSignedCertificat(false);
            try {
                client.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToAmoCrm; E: " + e.getMessage());
                return null;
            }
            String responseStr = client.getResponse();
            int code = client.getResponseCode();
            // On 401 it logs in again with the stored credentials. With isReLogin true, the whole
            // request is repeated once with isReLogin false, so a second 401 is returned to the
            // caller as {"401", body} and does not loop.
            if (code == 401) {
                //reLogin
                session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
                if (TextUtils.isEmpty(session_id)) {
                    Log.e("CardData", "requestToAmoCrm; session_id is empty!");
                    return null;
                } else if (isReLogin) {
                    return requestToAmoCrm(context, url, method, params, false);
                }
            }
            Log.d("CardData", "requestToAmoCrm;  code: " + code + ";  response = " + responseStr, 5);
            response = new String[]{"" + code, responseStr};
        } catch (Exception e) {
            Log.e("CardData", "requestToAmoCrm; Ex: " + e.getMessage());
        }
        return response;
    }

    /**
     * Sends a lead or a contact, decided by Crm.isLeadNeedSave, and returns true only on status
     * 201. A failure while building the JSON, or a null JSON, returns false before any request is
     * made.
     */
    private boolean sendToOroCrm(Context context, String url, String login, String password) throws Exception {
        String entitysName;
        JSONObject jsonObject;
        try {
            boolean LeadNeedSave = Crm.isLeadNeedSave(context);
            Log.d("CardData", "sendToOroCrm; send to crm ", 1);
            if (LeadNeedSave) {
                jsonObject = getLeadJsonForOroCrm();
                entitysName = "lead";
            } else {
                jsonObject = getContactJsonForOroCrm();
                entitysName = "contact";
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E1:" + e.getMessage());
            return false;
        }

        if (jsonObject == null) {
            return false;
        }
        try {
            String[] response = null;
            String tmpUrl;
            int attempt = 0;
            // Makes up to three attempts, each after a half-second pause. Only a 401 leads to
            // another attempt. A null response, 404, 405, 400 or any other code ends the method
            // with false at once.
            while (attempt < 3) {
                attempt++;
                Log.d("CardData", "sendToOroCrm; attempt log : " + attempt, 1);
                Thread.sleep(500, 1);
                tmpUrl = "";
                response = Crm.requestToOroCrm(context, url, login, password,
                        RestClient.POST_JSON_METHOD, entitysName, tmpUrl, jsonObject);
                if (response == null) {
                    return false;
                }
                if ("201".equalsIgnoreCase(response[0])) {
                    Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                    return true;
                } else if ("401".equalsIgnoreCase(response[0])) {
                    continue;
                } else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                    // getSmartDescriptionError returns message, details and a show flag. The flag
                    // is true only when its third entry is the text "true".
                    String errorsJson[] = Utils.getSmartDescriptionError(context,
                            "orocrm", Integer.parseInt(response[0]), "", "");
                    ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                            errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                } else if ("400".equalsIgnoreCase(response[0])) {
                    // A 400 with a body is parsed for an "errors" object, which is passed to
                    // obtainErrorOraCrm. False is returned whether or not that call handled it.
                    if (!TextUtils.isEmpty(response[1])) {
                        JSONObject errorJsonObject = new JSONObject(response[1]).optJSONObject("errors");
                        if (errorJsonObject != null && obtainErrorOraCrm(errorJsonObject.toString())) {
                            return false;
                        }
                    }
                }
                return false;
            }
            // every attempt was answered with 401
            String errorsJson[] = Utils.getSmartDescriptionError(context,
                    "orocrm", Integer.parseInt(response[0]), "", "");
            ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                    errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E: " + e.getMessage());
            ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    /**
     * Walks an error JSON recursively and records the first plain message found at depth 0 in an
     * object that has exactly one key. Returns true once a message is recorded. Empty or
     * unparsable text, or finding nothing, gives false. Example: {"error":"Bad"} records "Bad".
     * {"a":{"b":"x"}} records nothing, because "x" sits at depth 1.
     */
    private boolean obtainErrorCloseioCrm(String text, int deep) {
        Log.d("CardData", "obtainErrorCloseioCrm; body: " + text + " deep: " + deep, 1);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(text);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + json.length(), 1);
            int mainLength = json.length();
            for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject jsonObject = json.optJSONObject(key);
                // A plain value is taken only when its object has a single key. Multi-key objects
                // are searched only through their nested objects.
                if (mainLength == 1 && jsonObject == null) {
                    //getting message error
                    String error = json.optString(key);
                    if (!TextUtils.isEmpty(error)) {
                        if (deep == 0) {
                            Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + error, 1);
                            ErrorLog.set(0, error, "", false, ErrorLog.TypeTask.SAVE);
                            return true;
                        }
                    }
                }
                if (jsonObject != null) {
                    // Resetting deep to -1 makes the nested call run at depth 0, so
                    // {"field-errors":{"email":"Invalid"}} records "Invalid". The reset is kept
                    // for the keys that follow in this loop.
                    if (key.equalsIgnoreCase("field-errors")) {
                        deep = -1;
                    }
                    if (obtainErrorCloseioCrm(jsonObject.toString(), deep + 1)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts a contact to the "contacts" path with method 3 and returns true only on status 201.
     * Any other status is logged with the response body as its message. A null response, or an
     * exception, also gives false.
     */
    private boolean sendToActCrm(Context context, String url) throws Exception {
        // Parallel to bcrFieldsForStandartCrm. "soc …" entries are collected into one text, "adr
        // …" entries become keys of businessAddress, and all others are top-level keys. Fax is
        // sent as customField1 and the description as customField3.
        String customFields[] = new String[]
                {           //#   Act CRM Fields
                        ("nameC"),               //0
                        ("firstName"),           //1
                        ("lastName"),            //2
                        ("businessPhone"),       //3
                        ("mobilePhone"),         //4
                        ("customField1"),             //5
                        ("department"),     //6
                        ("jobTitle"),    //7
                        ("company"),             //8
                        ("website"),             //9
                        ("emailAddress"),        //10
                        ("adr line1"),           //11
                        ("adr city"),            //12
                        ("adr state"),           //13
                        ("adr postalCode"),      //14
                        ("adr country"),         //15
                        ("soc skype"),           //16
                        ("soc twitter"),         //17
                        ("soc facebook"),        //18
                        ("linkedinUrl"),         //19
                        ("customField3")            //20
                };
        String position = "";
        JSONObject addressJsonObject = new JSONObject();
        JSONObject contactJson = new JSONObject();
        String middleName = "";
        String descr = "";
        boolean isEmail = false;
        boolean isAddress = false;
        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
            // MiddleName and JobDepartment are held and skipped, then appended to FirstName and
            // JobPosition. Middle "J" and first "Ann" send firstName "Ann J". Department "Sales"
            // and title "Manager" send jobTitle "Manager Sales".
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                if (!TextUtils.isEmpty(value)) {
                    middleName = value;
                }
                continue;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                if (!TextUtils.isEmpty(value)) {
                    position = value;
                }
                continue;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(position)) {
                value = String.format("%s %s", value, position).trim();
            }
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            // Fax has no field of its own here, so it is labelled before going into customField1,
            // for example "Fax: 555 1234".
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value)) {
                value = String.format("Fax: %s", value).trim();
            }
            // When the whole value fails Utils.isEmailValid, the first valid space-separated token
            // becomes emailAddress and the second becomes altEmailAddress, then the scan stops. If
            // none is valid, the value is sent with its spaces removed.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                if (!Utils.isEmailValid(value)) {
                    boolean isWorkEmail = false;
                    if (value.contains(" ")) {
                        String[] valuesEmail = value.split(" ");
                        for (String email : valuesEmail) {
                            if (Utils.isEmailValid(email)) {
                                if (isWorkEmail) {
                                    contactJson.put("altEmailAddress", email);
                                    isEmail = true;
                                    break;
                                }
                                value = email;
                                isWorkEmail = true;
                                isEmail = true;
                            }
                        }
                    }
                    if (!isEmail) {
                        value = value.replace(" ", "");
                    }
                }
            }
            // Social entries build a single text, for example " skype:ann.s; twitter:@ann;".
            // LinkedIn uses "linkedinUrl", which has no "soc " prefix, so it is sent as its own
            // key.
            if (customFields[i].contains("soc ") && !TextUtils.isEmpty(value)) {
                descr = String.format("%s %s:%s;", descr, customFields[i].split(" ")[1], value);
            } else if (customFields[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                addressJsonObject.put(customFields[i].split(" ")[1], value);
                isAddress = true;
            } else {
                // Social fields come before Description in the table, so descr is complete when
                // Description is reached. It is then stored trimmed in customField2.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(descr)) {
                    contactJson.put("customField2", descr.trim());
                }
                if (!TextUtils.isEmpty(value)) {
                    contactJson.put(customFields[i], value);
                }
            }
        }
        // businessAddress is added only when at least one address part was non-empty. Its keys are
        // the words after "adr ", such as line1 and city.
        if (isAddress) {
            contactJson.put("businessAddress", addressJsonObject);
        }
        String tmpUrl = "contacts";
        Log.d("CardData", "sendToActCrm; send to crm: " + contactJson.toString(), 1);
        try {
            String response[] = Crm.requestToActCrm(context, url, RestClient.POST_JSON_METHOD,
                    tmpUrl,
                    "", contactJson);
            if (response == null) {
                return false;
            } else if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActCrm; SUCC", 1);
                return true;
            } else {
                // Integer.parseInt on a non-numeric status throws here, and the catch only logs
                // it.
                ErrorLog.set(Integer.parseInt(response[0]), response[1],
                        "", false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts to "api/contacts" with method 3 and returns true only on status 201. Unlike
     * sendToActCrm, middle name, department and fax are sent as their own keys. The social and
     * description text goes to Crm.requestToActPremCrm as a separate argument, not inside the
     * JSON.
     */
    private boolean sendToActPremCrm(Context context, String url, String login, String password, String key) throws Exception {
        String customFields[] = new String[]
                {           //#   Act CRM Fields
                        ("middleName"),          //0
                        ("firstName"),           //1
                        ("lastName"),            //2
                        ("businessPhone"),       //3
                        ("mobilePhone"),         //4
                        ("faxPhone"),            //5
                        ("department"),          //6
                        ("jobTitle"),            //7
                        ("company"),             //8
                        ("website"),             //9
                        ("emailAddress"),        //10
                        ("adr line1"),           //11
                        ("adr city"),            //12
                        ("adr state"),           //13
                        ("adr postalCode"),      //14
                        ("adr country"),         //15
                        ("soc skype"),           //16
                        ("soc twitter"),         //17
                        ("soc facebook"),        //18
                        ("soc linkedin"),        //19
                        ("customFields")         //20
                };
        boolean flagEmail = false;
        JSONObject addressObjectJson = new JSONObject();
        JSONObject json = new JSONObject();
        boolean isCustomField = false;
        String descr = "";
        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
            // Same email split as sendToActCrm: the first valid token becomes emailAddress and the
            // second becomes altEmailAddress. With no valid token, the value has its spaces
            // removed.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                if (!Utils.isEmailValid(value)) {
                    boolean flagEmailEmail = false;
                    if (value.contains(" ")) {
                        String[] valuesEmail = value.split(" ");
                        for (String email : valuesEmail) {
                            if (Utils.isEmailValid(email)) {
                                if (flagEmailEmail) {
                                    json.put("altEmailAddress", email);
                                    flagEmail = true;
                                    break;
                                }
                                value = email;
                                flagEmailEmail = true;
                                flagEmail = true;
                            }
                        }
                    }
                    if (!flagEmail) {
                        value = value.replace(" ", "");
                    }
                }
            }
            if (customFields[i].contains("soc ") && !TextUtils.isEmpty(value)) {
                descr = String.format("%s %s:%s;", descr, customFields[i].split(" ")[1], value);
            } else if (customFields[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                addressObjectJson.put(customFields[i].split(" ")[1], value);
                isCustomField = true;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                descr = (value + " " + descr.trim()).trim();
            } else if (!TextUtils.isEmpty(value)) {
                json.put(customFields[i], value);
            }
        }
        // Despite its name, isCustomField marks only that an address part was found, and it
        // controls whether businessAddress is sent.
        if (isCustomField) {
            json.put("businessAddress", addressObjectJson);
        }
        String tmpUrl = "api/contacts";
        Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);
        try {
            String response[] = Crm.requestToActPremCrm(context, url, login, password, key, RestClient.POST_JSON_METHOD,
                    tmpUrl,
                    descr, json, false);
            if (response == null) {
                return false;
            } else if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActPremCrm; SUCC", 1);
                return true;
            } else {
                // A failing status is mapped through getSmartDescriptionError for "actpremcrm". It
                // is recorded only when the message or the details text is non-empty, and false is
                // returned either way.
                String errorsJson[] = Utils.getSmartDescriptionError(context,
                        "actpremcrm", Integer.parseInt(response[0]), "", "");
                if (!TextUtils.isEmpty(errorsJson[0]) || !TextUtils.isEmpty(errorsJson[1])) {
                    ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                            errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActPremCrm; response E: " + e.getMessage());
        }
        return false;
    }

    /*
     * Turns one scanned card's fields into contact JSON for three CRM services (OnePage, Close.io,
     * Salesflare) and posts it, returning true only on the status each service treats as success. Each
     * sender walks bcrFieldsForStandartCrm alongside its own service name array of the same length, so
     * index i in both names the same card field. Prefixes in the service names route values into
     * nested groups such as phones, URLs, addresses or custom fields. Middle name and department are
     * held from earlier indexes and folded into later fields. Local validation failures and service
     * errors are recorded through ErrorLog rather than thrown.
     */

	// by OnePage service
	private boolean sendToOnePageCrm(Context context, String key, String secret) throws Exception {
		// OnePage needs a last name or a company; with both blank nothing is sent.
		if (TextUtils.isEmpty(getField("LastName", 0).trim()) && TextUtils.isEmpty(getField("Company", 0).trim())) {
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
			return false;
		}

		// The "nameC" and "department" slots never reach the payload: a non-empty MiddleName or
		// JobDepartment is captured earlier, and an empty one is skipped.
		final String[] bcrFieldsForOnePageCrm = { "nameC", "first_name", "last_name", "ph work", "ph mobile", "ph fax", "department", "job_title", "company_name", "web website", "email", "adr address", "adr city", "adr state", "adr zip_code", "adr country", "ph skype", "web twitter", "web facebook", "web linkedin", "background", };

		boolean needAddress = false, needPhones = false, needEmails = false, needUrls = false;
		JSONObject jAddress = new JSONObject();
		JSONObject jContact = new JSONObject();
		JSONArray jPhones = new JSONArray();
		JSONArray jEmails = new JSONArray();
		JSONArray jUrls = new JSONArray();
		String middleName = "";
		String department = "";

		// MiddleName (index 0) and JobDepartment (index 6) are only remembered here and are
		// written out with FirstName (index 1) and JobPosition (index 7).
		for (int iField = 0; iField < bcrFieldsForStandartCrm.length; iField++) {
			String fieldValue = getField(bcrFieldsForStandartCrm[iField], 0).trim();

			if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fieldValue)) {
				middleName = fieldValue;
			} else if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(fieldValue)) {
				department = fieldValue;
			} else {
				// For example, JobPosition "Manager" with department "Sales" gives "Manager
				// Sales"; with no position, the trim leaves just "Sales", so the department is
				// still sent.
				if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department))
					fieldValue = String.format("%s %s", fieldValue, department).trim();
				if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName))
					fieldValue = String.format("%s %s", fieldValue, middleName).trim();
                if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("email") && !TextUtils.isEmpty(fieldValue)) {
					if (!Utils.isEmailValid(fieldValue)) {
						if (fieldValue.contains(" ")) {
							String fieldTokens[] = fieldValue.split(" ");
							for (String oneToken : fieldTokens) {
								if (Utils.isEmailValid(oneToken)) {
									// the first valid address is the work one, the rest are "other"
									String emailType = "other";
									if (!needEmails) {
                                        emailType = "work";
                                        needEmails = true;
                                    }
									jEmails.put(new JSONObject().put("value", oneToken).put("type", emailType));
								}
							}
							if (!needEmails)
								fieldValue = fieldValue.replace(" ", "");
						}
					}
					if (!needEmails) {
						jEmails.put(new JSONObject().put("value", fieldValue).put("type", "work"));
						needEmails = true;
					}
				} else if (bcrFieldsForOnePageCrm[iField].contains("web ") && !TextUtils.isEmpty(fieldValue)) {
					String tagName = bcrFieldsForOnePageCrm[iField].split(" ")[1];
					jUrls.put(new JSONObject().put("type", tagName).put("value", fieldValue));
					needUrls = true;
				} else if (bcrFieldsForOnePageCrm[iField].contains("ph ") && !TextUtils.isEmpty(fieldValue)) {
					String tagName = bcrFieldsForOnePageCrm[iField].split(" ")[1];
					jPhones.put(new JSONObject().put("type", tagName).put("value", fieldValue));
					needPhones = true;
				} else if (bcrFieldsForOnePageCrm[iField].contains("adr ") && !TextUtils.isEmpty(fieldValue)) {
					String tagName = bcrFieldsForOnePageCrm[iField].split(" ")[1];
					jAddress.put(tagName, fieldValue);
					needAddress = true;
				} else if (!TextUtils.isEmpty(fieldValue)) {
					jContact.put(bcrFieldsForOnePageCrm[iField], fieldValue);
				}
			}
		}

		// The service takes addresses as a list, so the single address object is wrapped in a
		// one-element array.
		if (needAddress) {
			JSONArray jAddressList = new JSONArray();
			jAddressList.put(jAddress);
			jContact.put("address_list", jAddressList);
		}

		if (needPhones) {
			jContact.put("phones", jPhones);
		}

		if (needEmails) {
			jContact.put("emails", jEmails);
		}

		if (needUrls) {
			jContact.put("urls", jUrls);
		}

		Log.d("CardData", "sendToOnePageCrm; send to crm: " + jContact.toString(), 5);
        try {
			final String contactsUrl = "contacts.json";
            // As used here, element 0 is the HTTP status text and element 1 the response body.
            String[] response_str = Crm.requestToOnePageCrm(context, key, secret, RestClient.POST_JSON_METHOD, contactsUrl, "", jContact);
			if (response_str == null)  {
                return false;
            } else if ("201".equalsIgnoreCase(response_str[0])) {
					if (TextUtils.isEmpty(response_str[1])) {
						Log.e("CardData", "sendToOnePageCrm; FAIL empty req");
						return false;
					} else {
						Log.d("CardData", "sendToOnePageCrm; SUCC", 5);
						return true;
					}
            } else {
				// fail
				try {
					// Expects an "errors" object and logs the text under its first key, falling
					// back to the whole object. org.json's getJSONObject throws when the key is
					// absent, so that case ends in the catch, which logs the raw body.
					final JSONObject jErrorResponse = new JSONObject(response_str[1]);
					JSONObject jErrorList = jErrorResponse.getJSONObject("errors");
					if (jErrorList == null) {
						ErrorLog.set(Integer.parseInt(response_str[0]), response_str[1], "", false, ErrorLog.TypeTask.SAVE);
					} else {
						String errorKey = jErrorList.keys().next();
						String errorText = jErrorList.optString(errorKey);
						if (TextUtils.isEmpty(errorText))
							errorText = jErrorList.toString();
						ErrorLog.set(Integer.parseInt(response_str[0]), errorText, "", false, ErrorLog.TypeTask.SAVE);
					}
				} catch (Exception ee1) {
					ErrorLog.set(Integer.parseInt(response_str[0]), response_str[1], "", false, ErrorLog.TypeTask.SAVE);
				}
            }
        } catch (Exception e3) {
            Log.e("CardData", "sendToOnePageCrm; response E: " + e3.getMessage());
            return false;
        }
		// Every non-201 response ends here as a failure after its error is logged.
		return false;
	}

	// by CloseioCrm service
	private boolean sendToCloseioCrm(Context context, String key) throws Exception {
		// The first three slots all map to "nameC", so first, middle and last names are joined
		// into one person name. Company maps to "name", the lead's own name.
		final String[] bcrFieldsForCloseioCrm = { "nameC", "nameC", "nameC", "ph office", "ph mobile", "ph fax", "cus department", "title", "name", "url", "email", "adr address_1", "adr city", "adr state", "adr zipcode", "adr country", "cus skype", "cus twitter", "cus facebook", "cus linkedin", "description", };

		boolean needAddress = false, needPhones = false, needEmails = false, needUrls = false, needCustom = false, needName = false;
		JSONObject jAddress = new JSONObject();
		JSONObject jContact = new JSONObject();
		JSONObject jCustom = new JSONObject();
		JSONArray jPhones = new JSONArray();
		JSONArray jEmails = new JSONArray();
		JSONArray jUrls = new JSONArray();
		String title = "";
		String fullName = "";
		String middleName = "";

		// Example: MiddleName "J", FirstName "Ann", LastName "Lee" gives FirstName "Ann J" and
		// fullName "Ann J Lee " with a trailing space.
		for (int iField = 0; iField < bcrFieldsForStandartCrm.length; iField++) {
			String fieldValue = getField(bcrFieldsForStandartCrm[iField], 0).trim();

			if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fieldValue)) {
				middleName = fieldValue;
			} else {
				if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("FirstName")) {
					fieldValue += " " + middleName;
					// Cleared so the middle name is merged only into FirstName.
					middleName = "";
					fieldValue = fieldValue.trim();
				}
				if (bcrFieldsForCloseioCrm[iField].equalsIgnoreCase("nameC") && !TextUtils.isEmpty(fieldValue)) {
					fullName += fieldValue.trim() + " ";
					needName = true;
				} else {
					if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("Company")) {
						if (!TextUtils.isEmpty(fieldValue)) {
						}
					}

					// The job title is kept apart because it belongs to the nested person, not the
					// lead.
					if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(fieldValue)) {
						title = fieldValue;
					} else if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("email") && !TextUtils.isEmpty(fieldValue)) {
						if (!Utils.isEmailValid(fieldValue)) {
							if (fieldValue.contains(" ")) {
								String fieldTokens[] = fieldValue.split(" ");
								for (String oneToken : fieldTokens) {
									if (Utils.isEmailValid(oneToken)) {
										// the first valid address is the office one, the rest are "other"
										String emailType = "other";
										if (!needEmails) {
                                            emailType = "office";
                                            needEmails = true;
                                        }
										jEmails.put(new JSONObject().put("email", oneToken).put("type", emailType));
									}
								}
								if (!needEmails)
									fieldValue = fieldValue.replace(" ", "");
							}
						}
						if (!needEmails) {
							jEmails.put(new JSONObject().put("email", fieldValue).put("type", "office"));
							needEmails = true;
						}
					} else if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fieldValue)) {
						if (!Utils.isUrlValid(fieldValue)) {
							if (fieldValue.contains(" ")) {
								String fieldTokens[] = fieldValue.split(" ");
								for (String oneToken : fieldTokens) {
									if (Utils.isUrlValid(oneToken)) {
										needUrls = true;
										jUrls.put(new JSONObject().put("url", oneToken).put("type", "url"));
									}
								}
								if (!needUrls)
									fieldValue = fieldValue.replace(" ", "");
							}
						}
						if (!needUrls) {
							jUrls.put(new JSONObject().put("url", fieldValue).put("type", "url"));
							needUrls = true;
						}
					} else if (bcrFieldsForCloseioCrm[iField].contains("cus ") && !TextUtils.isEmpty(fieldValue)) {
						String tagName = bcrFieldsForCloseioCrm[iField].split(" ")[1];
						jCustom.put(tagName, fieldValue);
						needCustom = true;
					} else if (bcrFieldsForCloseioCrm[iField].contains("ph ") && !TextUtils.isEmpty(fieldValue)) {
						String tagName = bcrFieldsForCloseioCrm[iField].split(" ")[1];
						if (!needPhones)
							needPhones = true;
						jPhones.put(new JSONObject().put("type", tagName).put("phone", fieldValue));
					} else if (bcrFieldsForCloseioCrm[iField].contains("adr ") && !TextUtils.isEmpty(fieldValue)) {
						String tagName = bcrFieldsForCloseioCrm[iField].split(" ")[1];
						jAddress.put(tagName, fieldValue);
						needAddress = true;
					} else if (!TextUtils.isEmpty(fieldValue)) {
						jContact.put(bcrFieldsForCloseioCrm[iField], fieldValue);
					}
				}
			}
		}

		// The single address is labelled "business" and sent as a one-element "addresses" list.
		if (needAddress) {
			jAddress.put("label", "business");
			JSONArray jAddressList = new JSONArray();
			jAddressList.put(jAddress);
			jContact.put("addresses", jAddressList);
		}
		if (needCustom) {
			jContact.put("custom", jCustom);
		}

		// Refused only when the person has no name, phone, email, URL or title; a lead with just a
		// company or address still counts as empty.
		if (!needName && !needPhones && !needEmails && !needUrls && TextUtils.isEmpty(title)) {
			// error - do not send for empty account
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.errSaveBlankContactCloseio), "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		// The lead keeps company name, description, addresses and custom fields, while this nested
		// person carries name, title, phones, emails and URLs. Name and title are always set, even
		// when empty.
		JSONObject jContacts = new JSONObject();
		if (needPhones)
			jContacts.put("phones", jPhones);
		if (needEmails)
			jContacts.put("emails", jEmails);
		if (needUrls)
			jContacts.put("urls", jUrls);
		jContacts.put("name", fullName);
		jContacts.put("title", title);

		JSONArray jContacts_list = new JSONArray();
		jContacts_list.put(jContacts);

		jContact.put("contacts", jContacts_list);
		Log.d("CardData", "sendToCloseioCrm; send to crm: " + jContact.toString(), 1);
		try {
			final String contactsUrl = "lead/";
			String[] response_str = Crm.requestToCloseioCrm(context, key, RestClient.POST_JSON_METHOD, contactsUrl, "", jContact);
			if (response_str == null) {
				return false;
			} else if ("200".equalsIgnoreCase(response_str[0])) {
				if (TextUtils.isEmpty(response_str[1])) {
					Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
					return false;
				}

				Log.d("CardData", "sendToCloseioCrm; SUCC", 1);
				return true;
			} else if ("400".equalsIgnoreCase(response_str[0])) {
				// fail
				if (!TextUtils.isEmpty(response_str[1]))
					obtainErrorCloseioCrm(response_str[1], 0);
                Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
			}else if ("401".equalsIgnoreCase(response_str[0])) {
				final String TYPE_CRM = "closeiocrm";
				// The returned array is used as message, detail and a "true"/"false" flag for
				// ErrorLog.set.
				String[] smartDescError = Utils.getSmartDescriptionError(context, TYPE_CRM, Integer.parseInt(response_str[0]), "", "");
				ErrorLog.set(Integer.parseInt(response_str[0]), smartDescError[0], smartDescError[1], smartDescError[2].equalsIgnoreCase("true") ? true : false, ErrorLog.TypeTask.SAVE);
			}
		} catch (Exception e3) {
			Log.e("CardData", "sendToCloseioCrm; response E: " + e3.getMessage());
		}
		return false;
	}

	// by SalesflareCrm service
	private boolean sendToSalesflareCrm(Context context) throws Exception {
		// "a " marks address parts, "s " social profiles and "p " position parts; names without a
		// space become flat contact keys. The Description slot maps to "suffix" but is filled from
		// ExtraName.
		final String[] bcrFieldsForSalesflareCrm = { "middle", "firstname", "lastname", "phone_number", "mobile_phone_number", "fax_number", "department", "p role", "p organisation", "s Web", "email", "a street", "a city", "a state_region", "a zip", "a country", "skype", "s twitter", "s facebook", "s linkedin", "suffix", };

		try {
			boolean needAddress = false, needElseSocial = false, needPosition = false;
			JSONObject jAddress = new JSONObject();
			JSONObject jContacts = new JSONObject();
			JSONObject jPosition = new JSONObject();
			JSONArray jElseSocial = new JSONArray();
			final boolean IS_EXTRA_FIELD = true;
			String fullDepartment = "";

			for (int iField = 0; iField < bcrFieldsForStandartCrm.length; iField++) {
				String fieldValue = getField(bcrFieldsForStandartCrm[iField], 0).trim();
				if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[iField])){
					fieldValue = getField("ExtraName", 0).trim();
				}

				if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(fieldValue)) {
					fullDepartment = fieldValue;
				} else {
					// Example: JobPosition "Engineer" after department "R&D" becomes "Engineer
					// R&D" under position.role. The department is cleared so it is used once, and
					// the flat "department" key is never written.
					if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("JobPosition")) {
						fieldValue += " " + fullDepartment;
						fullDepartment = "";
						fieldValue = fieldValue.trim();
					}

					if (!TextUtils.isEmpty(fieldValue)) {
						// "a " - address part, "s " - social profile, "p " - position part
						if (bcrFieldsForSalesflareCrm[iField].contains(" ")) {
							String[] temp = bcrFieldsForSalesflareCrm[iField].split(" ");
							switch (temp[0]) {
							case "a":
								jAddress.put(temp[1], fieldValue);
								needAddress = true;
								break;
							case "s":
								JSONObject jElseSocial_temp = new JSONObject();
								jElseSocial_temp.put("type", temp[1]);
								jElseSocial_temp.put("url", fieldValue);
								// Inserting at the current length appends, keeping social profiles
								// in field order.
								jElseSocial.put(jElseSocial.length(), jElseSocial_temp);
								needElseSocial = true;
								break;
							case "p":
								jPosition.put(temp[1], fieldValue);
								needPosition = true;
								break;
							}
						} else {
							// Only one email is kept: the first valid token, or the value itself
							// if already valid. If no token is valid, the whole send is refused.
							if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("Email") && !Utils.isEmailValid(fieldValue)) {
								String value_split[] = fieldValue.contains(" ") ? fieldValue.split(" ") : new String[] { fieldValue };
								boolean isWriten = false;
								for (String oneOfEmail : value_split) {
									if (Utils.isEmailValid(oneOfEmail)) {
										isWriten = true;
										fieldValue = oneOfEmail;
										break;
									}
								}
								if (!isWriten) {
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue, "", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
							}

							// Skype is sent as a one-element "skypes" array instead of a plain
							// string.
							if (bcrFieldsForStandartCrm[iField].equalsIgnoreCase("skype")) {
								JSONArray skypes = new JSONArray();
								skypes.put(fieldValue);
								jContacts.put("skypes", skypes);
							} else {
								jContacts.put(bcrFieldsForSalesflareCrm[iField], fieldValue);
							}
						}
					}
				}
			}

			// At least one of email, middle name, suffix, first name or last name must be present.
			// Unlike the other refusals, this one leaves NEED_SEND_ERROR unchanged.
			if (TextUtils.isEmpty(jContacts.optString("email", "") + jContacts.optString("middle", "") + jContacts.optString("suffix", "") + jContacts.optString("firstname", "") + jContacts.optString("lastname", ""))) {
				ErrorLog.set(0, context.getString(R.string.salesflare_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
				return false;
			}

			if (!TextUtils.isEmpty(ImgNote)) {
				// Any text before the first "https:" is dropped, and the rest up to the end of the
				// note becomes an "image" profile URL.
				int indextCopy = ImgNote.indexOf("https:");
				if (indextCopy > -1) {
					String imgLink = ImgNote.substring(indextCopy).trim();
					JSONObject jElseSocial_temp = new JSONObject();
					jElseSocial_temp.put("type", "image");
					jElseSocial_temp.put("url", imgLink);
					jElseSocial.put(jElseSocial.length(), jElseSocial_temp);
					needElseSocial = true;
				}
			}
			if (!TextUtils.isEmpty(VoiceNote)) {
				// Same extraction as ImgNote, added as a "voice" profile after the image one.
				int indextCopy = VoiceNote.indexOf("https:");
				if (indextCopy > -1) {
					String voiceLink = VoiceNote.substring(indextCopy).trim();
					JSONObject jElseSocial_temp = new JSONObject();
					jElseSocial_temp.put("type", "voice");
					jElseSocial_temp.put("url", voiceLink);
					jElseSocial.put(jElseSocial.length(), jElseSocial_temp);
					needElseSocial = true;
				}
			}

			if (needAddress)
				jContacts.put("address", jAddress);
			if (needElseSocial)
				jContacts.put("social_profiles", jElseSocial);
			if (needPosition)
				jContacts.put("position", jPosition);

			// A non-empty key must be numeric, since Long.parseLong would throw; the outer catch
			// then turns that into a false return.
			String crmId = Crm.getCrmSecurityKey(context);
			if (!TextUtils.isEmpty(crmId))
				jContacts.put("owner", Long.parseLong(crmId));
			JSONArray jarrContacts = new JSONArray();
			jarrContacts.put(jContacts);
			Log.d("CardData", "sendToSalesflareCrm; send to crm: ", 5);
			// The body is a JSON array holding this single contact, sent as text.
			String[] response_str = Crm.requestToSalesflareCrm(context, RestClient.POST_JSON_METHOD, "contacts", "", jarrContacts.toString(), IS_EXTRA_FIELD);
			if (response_str == null)  {
                return false;
            } else if ("200".equalsIgnoreCase(response_str[0])) {
				Log.d("CardData", "sendToSalesflareCrm; SUCC", 5);
				return true;
			} else {
				// fail
				try {
					// Only the body's "message" text is logged; a body without one records
					// nothing, and a body that fails to parse is only written to the log.
					final JSONObject jErrorList = new JSONObject(response_str[1]);
					String messageFail = jErrorList.optString("message", "");
					if(!TextUtils.isEmpty(messageFail))
						ErrorLog.set(Utils.strToInt(response_str[0], 0), messageFail, "", false, ErrorLog.TypeTask.SAVE);
				} catch (Exception ee2) {
                    Log.e("CardData", "sendToSalesflareCrm; response E0: " + ee2.getMessage());
                }
			}
		} catch (Exception e3) {
			Log.e("CardData", "sendToSalesflareCrm; response E: " + e3.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Builds {"value": v} plus {"metadata": {"stype": s}} when stype is non-empty. String.valueOf
	 * turns a null value into the text "null", and the method returns null only if building the
	 * JSON throws.
	 */
	private JSONObject getJsonItemForSalesforceIQCrm(String valueField, String stype) {
		try {
			JSONObject jItem = new JSONObject().put("value", String.valueOf(valueField));
			if (!TextUtils.isEmpty(stype))
				jItem.put("metadata", new JSONObject().put("stype", stype));
			return jItem;
		} catch (Exception e1) {
		}
		return null;
	}

    /*
     * Turns the fields of a scanned business card, read through getField, into the JSON payloads of
     * three CRM services and sends each one with a single request. Each sender walks a pair of
     * parallel arrays: the card field name at index i and the CRM key, or a tagged key, at the same
     * index. The sender folds the values into names, addresses, phones, emails and job data, then
     * sends once at the end. The Apptivo sender then uploads the card's attached files through
     * apptivoAttachFile, using the record id from the save response. A failed send returns false, and
     * the SalesforceIQ and Solve senders also record a described error in ErrorLog.
     */

    /**
     * Builds a SalesforceIQ contact in which every property is an array of value items made by
     * getJsonItemForSalesforceIQCrm, wraps it as {"properties": ...} and posts it. Returns true
     * only for a "200" response code. Exceptions while building the JSON reach the caller; only
     * the request and its error handling are caught here.
     */
    private boolean sendToSalesforceIQCrm(Context context, String key, String secretKey) throws Exception {

        String[] bcrFieldsForSalesforceIQ = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
        // Tags steer the loop: "name" and "adr" entries are merged into one string each, and "ph
        // <type>" becomes a phone item of that type. "ign ..." entries are dropped when they have
        // a value, and any other key is sent as it is. FirstName comes before MiddleName here, so
        // names come out as first, middle, last.
        String[] crmFieldsForSalesforceIQ = {"name", "name", "name", "ph work", "ph mobile", "ph fax", "department", "title", "company", "ign web", "email", "adr", "adr", "adr", "adr", "adr", "ign skype", "twhan", "ign facebook", "liurl", "ign descr"};

        JSONObject jsonForCrm;
        JSONArray arrayPhones = new JSONArray();
        JSONArray arrayEmails = new JSONArray();
        JSONObject jsonExp = new JSONObject();
        JSONObject contObject = new JSONObject();
        // expFlag marks that a job title or company was found, so the experience block gets added;
        // the other two flags record whether phones or emails were collected.
        boolean expFlag = false;
        boolean constFlagPhone = false;
        boolean constFlagEmail = false;

        String jobPosition = "";
        String dep = "";
        String company = "";
        String fullName = "";
        String address = "";

        String typePhone;
        String value;

        for (int i = 0; i < bcrFieldsForSalesforceIQ.length; i++) {

            value = getField(bcrFieldsForSalesforceIQ[i], 0).trim();

            if (crmFieldsForSalesforceIQ[i].equalsIgnoreCase("name") && !TextUtils.isEmpty(value)) {
                // Each name part gets a trailing space, e.g. "Ann", "" and "Lee" give "Ann Lee ",
                // and the trailing space is trimmed when the name is added after the loop.
                fullName += value + " ";
            } else if (crmFieldsForSalesforceIQ[i].equalsIgnoreCase("adr") && !TextUtils.isEmpty(value)) {
                // Parts are joined with ", " and empty ones are skipped, e.g. street "1 Main St"
                // and city "Springfield" give "1 Main St, Springfield".
                address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
            } else if (crmFieldsForSalesforceIQ[i].contains("ph ") && !TextUtils.isEmpty(value)) {
                // The type is the word after "ph ", so "ph mobile" gives a phone item of type
                // "mobile".
                typePhone = crmFieldsForSalesforceIQ[i].split(" ")[1];
                jsonForCrm = getJsonItemForSalesforceIQCrm(value, typePhone);
                arrayPhones.put(jsonForCrm);
                constFlagPhone = true;
            } else if (!crmFieldsForSalesforceIQ[i].contains("ign ") || TextUtils.isEmpty(value)) {
                if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(value)) {
                    // JobDepartment comes before JobPosition in the arrays, so dep is already set
                    // when the position is built.
                    dep = value;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("JobPosition")) {
                    // Position and department are joined, e.g. "Manager" and "Sales" give "Manager
                    // Sales". When both are empty the field is skipped and expFlag is left as it
                    // was.
                    if (TextUtils.isEmpty((jobPosition = String.format("%s %s", value, dep).trim()).trim())) {
                        continue;
                    }
                    expFlag = true;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)) {
                    company = value;
                    expFlag = true;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                    // An invalid value that holds spaces is split, and each valid piece becomes an
                    // item, with only the first typed "work". When no piece is valid, the whole
                    // value with its spaces removed is sent untyped.
                    if (!Utils.isEmailValid(value)) {
                        if (value.contains(" ")) {
                            for (String email : value.split(" ")) {
                                if (Utils.isEmailValid(email)) {
                                    if (!constFlagEmail) {
                                        typePhone = "work";
                                    } else {
                                        typePhone = "";
                                    }
                                    jsonForCrm = getJsonItemForSalesforceIQCrm(email, typePhone);
                                    arrayEmails.put(jsonForCrm);
                                    constFlagEmail = true;
                                }
                            }
                        }
                        if (!constFlagEmail) {
                            jsonForCrm = getJsonItemForSalesforceIQCrm(value.replace(" ", ""), "");
                            arrayEmails.put(jsonForCrm);
                            constFlagEmail = true;
                        }
                    } else {
                        jsonForCrm = getJsonItemForSalesforceIQCrm(value, "work");
                        arrayEmails.put(jsonForCrm);
                    }
                    // The email array is stored under "email", the key at this index, and continue
                    // keeps the generic branch from adding the field again.
                    contObject.put(crmFieldsForSalesforceIQ[i], arrayEmails);
                    continue;
                } else {
                    // Any other key, such as "twhan" or "liurl", is sent as a one-item array
                    // holding an untyped value.
                    if (!TextUtils.isEmpty(value)) {
                        JSONArray tmpArr = new JSONArray();
                        tmpArr.put(getJsonItemForSalesforceIQCrm(value, ""));
                        contObject.put(crmFieldsForSalesforceIQ[i], tmpArr);
                    }
                    continue;
                }
            }
        }

        if (!TextUtils.isEmpty(address)) {
            value = address.trim();
            jsonForCrm = getJsonItemForSalesforceIQCrm(value, "");
            JSONArray arrPerms = new JSONArray();
            arrPerms.put(jsonForCrm);
            contObject.put("address", arrPerms);
        }

        if (!TextUtils.isEmpty(fullName)) {
            value = fullName.trim();
            jsonForCrm = getJsonItemForSalesforceIQCrm(value, "");
            JSONArray arrPerms = new JSONArray();
            arrPerms.put(jsonForCrm);
            contObject.put("name", arrPerms);
        }
        // The experience entry wraps a metadata object that holds job_title and company_name, each
        // only when non-empty, in a one-element array.
        if (expFlag) {
            jsonForCrm = new JSONObject();
            if (!TextUtils.isEmpty(jobPosition)) {
                jsonForCrm.put("job_title", jobPosition);
            }
            if (!TextUtils.isEmpty(company)) {
                jsonForCrm.put("company_name", company);
            }

            JSONObject jsonItemExp = new JSONObject();
            jsonItemExp.put("metadata", jsonForCrm);
            JSONArray arrayExp = new JSONArray();
            arrayExp.put(jsonItemExp);
            contObject.put("experience", arrayExp);
        }

        if (constFlagPhone) {
            contObject.put("phone", arrayPhones);
        }

        jsonExp.put("properties", contObject);

        Log.d("CardData", "sendToSalesforceIQCrm; send to crm: " + jsonExp.toString(), 1);

        try {

            // A null response counts as failure and adds no ErrorLog entry.
            String[] response = Crm.requestToSalesforceIQCrm(context, key, secretKey, RestClient.POST_JSON_METHOD, "contacts", "", jsonExp);
            if (response == null) {
                return false;
            }
            if ("200".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSalesforceIQCrm; SUCC", 1);
                return true;
            }

            // The body is read as JSON for errorMessage and userMessage. If it does not parse,
            // both stay empty and the error is still logged from the response code alone.
            String errorMessage = "";
            String userMessage;
            try {
                JSONObject resp = new JSONObject(response[1]);
                errorMessage = resp.optString("errorMessage");
                userMessage = resp.optString("userMessage");
            } catch (Exception e) {
                userMessage = "";
            }

            // Utils.getSmartDescriptionError returns three strings, and the third, compared with
            // "true", becomes the boolean passed to ErrorLog.set. A non-numeric response code
            // makes parseInt throw, which the outer catch logs before returning false.
            String[] errorArr = Utils.getSmartDescriptionError(context, "salesforceiqcrm", Integer.parseInt(response[0]), errorMessage, userMessage);
            ErrorLog.set(Integer.parseInt(response[0]), errorArr[0], errorArr[1], (errorArr[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);

        } catch (Exception e) {
            Log.e("CardData", "sendToSalesforceIQCrm; response E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Saves the card as an Apptivo lead or contact, chosen by Crm.isLeadNeedSave, then uploads
     * attachments once the save succeeds. Returns true for a "200" response with a non-empty body
     * even when some uploads fail; those failures only call showToastAttachError.
     */
    private boolean sendToApptivoCrm(Context context, String key, String secretKey) throws Exception {

        final String[] bcrFieldsForApptivoCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email",
                "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};
        // Tags: "adr <key>" goes into a single address object under that key, and "ph
        // <code>><label>" becomes a phone entry with that type code and label. Other keys go
        // straight onto the record. The description is read from the card field DescrWithoutUrls.
        final String[] crmFieldsForApptivoCrm = {"MiddleName", "firstName", "lastName", "ph PHONE_BUSINESS>Business", "ph PHONE_MOBILE>Mobile", "ph FAX>Fax", "JobDepartment", "jobTitle", "companyName", "website", "email",
                "adr addressLine1", "adr city", "adr state", "adr zipCode", "adr countryName", "skypeName", "twitterURL", "faceBookURL", "linkedInURL", "description"};

        // The loop indexes both arrays with the same i, so arrays of different lengths are
        // rejected before any field is read.
        if (bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length) {
            Log.e("CardData", "sendToApptivoCrm; bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length");
            return false;
        }

        JSONObject jsonForCrm = new JSONObject();
        JSONObject jsonApp = new JSONObject();
        JSONArray arrayPhones = new JSONArray();
        JSONArray arrayEmails = new JSONArray();

        boolean leadNeedSave = Crm.isLeadNeedSave(context);

        String middleName = "";
        String dep = "";
        String value;
        boolean constFlagAddress = false;
        boolean constFlagPhone = false;
        boolean constFlagEmail = false;
        for (int i = 0; i < bcrFieldsForApptivoCrm.length; i++) {

            value = getField(bcrFieldsForApptivoCrm[i], 0).trim();

            if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("MiddleName")) {
                // MiddleName and JobDepartment are only stored here; FirstName and JobPosition,
                // which come later in the arrays, absorb them, e.g. "Ann" and "Q" become "Ann Q".
                middleName = value.trim();
            } else if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobDepartment")) {
                dep = value;
            } else {
                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    value = String.format("%s %s", value, middleName).trim();
                }
                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(dep)) {
                    value = String.format("%s %s", value, dep).trim();
                }

                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                    String type, subtype;

                    // If any space-separated piece is valid, the first becomes the Business email
                    // and the rest become Home/OTHER ones, and the raw value is not added.
                    // Otherwise the value is added as a Business email, with its spaces removed
                    // when it is invalid.
                    if (!Utils.isEmailValid(value)) {
                        if (value.contains(" ")) {
                            for (String email : value.split(" ")) {
                                if (Utils.isEmailValid(email)) {
                                    if (!constFlagEmail) {
                                        type = "Business";
                                        subtype = "BUSINESS";
                                        constFlagEmail = true;
                                    } else {
                                        type = "Home";
                                        subtype = "OTHER";
                                    }

                                    arrayEmails.put(new JSONObject().put("emailAddress", email).put("emailTypeCode", subtype).put("emailType", type).put("id", "cont_email_input"));
                                }
                            }
                        }
                        if (constFlagEmail) {
                            continue;
                        }
                        value = value.replace(" ", "");
                    }

                    type = "Business";
                    subtype = "BUSINESS";
                    constFlagEmail = true;
                    arrayEmails.put(new JSONObject().put("emailAddress", value).put("emailTypeCode", subtype).put("emailType", type).put("id", "cont_email_input"));
                    continue;
                }

                if (crmFieldsForApptivoCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                    if (!constFlagAddress) {
                        constFlagAddress = true;
                    }
                    // The tag is cut off, e.g. "adr city" becomes "city". The element is
                    // overwritten in place, which stays within this call because the array is
                    // created anew on each call.
                    crmFieldsForApptivoCrm[i] = crmFieldsForApptivoCrm[i].split(" ")[1];
                    jsonForCrm.put(crmFieldsForApptivoCrm[i], value);
                } else if (crmFieldsForApptivoCrm[i].contains("ph ") && !TextUtils.isEmpty(value)) {
                    if (!constFlagPhone) {
                        constFlagPhone = true;
                    }

                    // "ph PHONE_MOBILE>Mobile" splits into the type code "PHONE_MOBILE" and the
                    // label "Mobile". The id prefix follows the lead or contact choice.
                    String type = crmFieldsForApptivoCrm[i].split(" ")[1];
                    String[] split = type.split(">");
                    type = split[0];
                    String label = split[1];
                    String phoneSection = (leadNeedSave) ? "lead" : "contact";
                    arrayPhones.put(new JSONObject().put("phoneTypeCode", type).put("phoneType", label).put("phoneNumber", value).put("id", phoneSection + "_phone_input"));
                } else if (!TextUtils.isEmpty(value)) {
                    jsonApp.put(crmFieldsForApptivoCrm[i], value);
                }
            }
        }
        // The address object gets its attribute id and is sent as a one-element array. Phones and
        // emails are added only when at least one was collected.
        if (constFlagAddress) {
            jsonForCrm.put("addressAttributeId", "address_section_attr_id");
            JSONArray arrayAddress = new JSONArray();
            arrayAddress.put(jsonForCrm);
            jsonApp.put("addresses", arrayAddress);
        }
        if (constFlagPhone) {
            jsonApp.put("phoneNumbers", arrayPhones);
        }
        if (constFlagEmail) {
            jsonApp.put("emailAddresses", arrayEmails);
        }

        // Both the entity and the wrapper name follow leadNeedSave, so a lead is saved as
        // leads/leadData and a contact as contacts/contactData.
        String entity;
        String data;
        if (leadNeedSave) {
            entity = "leads";
            data = "leadData";
        } else {
            entity = "contacts";
            data = "contactData";
        }
        Log.d("CardData", "sendToApptivoCrm; send to crm: " + jsonApp.toString(), 1);
        try {
            String[] response = Crm.requestToApptivoCrm(context, key, secretKey, RestClient.GET_METHOD, entity, "a:save", data, jsonApp);
            if (response == null) {
                return false;
            }
            if ("200".equalsIgnoreCase(response[0])) {
                // A "200" with an empty body counts as failure; the body is parsed later for the
                // new record's id.
                if (TextUtils.isEmpty(response[1])) {
                    Log.d("CardData", "sendToApptivoCrm; FAIL", 5);
                    return false;
                }
                Log.d("CardData", "sendToApptivoCrm; SUCC", 5);

                String contactId;
                // The labeled block lets break skip all attachment work when the card has no
                // Attach value, and the method still returns true.
                errorLoop:
                {
                    String attach = getField("Attach", 0);
                    if (TextUtils.isEmpty(attach)) {
                        break errorLoop;
                    }

                    try {
                        JSONObject parseJson = new JSONObject(response[1]);
                        // A lead's id is read as the string "lead.id" and a contact's as the
                        // integer "contact.contactId". If either is absent, the catch shows one
                        // attach-error toast and no file is uploaded.
                        contactId = (leadNeedSave) ? parseJson.getJSONObject("lead").getString("id") : "" + parseJson.getJSONObject("contact").getInt("contactId");

                        String filePath;
                        // Attach holds a JSON array of objects with filePath and isImgFile, where
                        // isImgFile defaults to true. Each file is titled by kind and index, e.g.
                        // the first image "bcr_img_0.", and the extension is appended later.
                        JSONArray arrAttach = new JSONArray(attach);
                        if (arrAttach.length() > 0) {
                            for (int i = 0; i < arrAttach.length(); i++) {
                                JSONObject jsonItem = arrAttach.getJSONObject(i);
                                if (jsonItem == null) {
                                    Log.e("CardData", "sendToApptivoCrm; attach file null json: item " + i);
                                    continue;
                                }
                                filePath = jsonItem.optString("filePath");
                                // A failed upload shows a toast, and the loop moves on to the next
                                // file.
                                if (!apptivoAttachFile(context, key, secretKey, filePath, String.format("%s_%d.", (jsonItem.optBoolean("isImgFile", true)) ? "bcr_img" : "bcr_voice_note", i), contactId, leadNeedSave)) {
                                    showToastAttachError(context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToApptivoCrm; attach file E: " + e.getMessage());
                        showToastAttachError(context);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uploads one file to the Apptivo document endpoint as a base64 form parameter linked to the
     * saved record. Returns true only for response code 200 with a non-null body. An empty path,
     * an empty or missing file, or an empty base64 string all return false before any request is
     * made.
     */
    private boolean apptivoAttachFile(Context context, String key, String secretKey, String filePath, String title, String idItem, boolean isLead) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            // File.length returns 0 both for an empty file and for a file that does not exist, so
            // both cases stop here.
            long fileLength = new File(filePath).length();
            if (fileLength == 0) {
                return false;
            }
            String base64 = Utils.fileToBase64(filePath);

            if (TextUtils.isEmpty(base64)) {
                return false;
            }

            // The object id that is sent depends only on whether the record is a lead.
            int objectId = isLead ? 4 : 2;

            String url = "https://api.apptivo.com/app/dao/document";
            Log.d("CardData", "apptivoAttachFile; url: " + url, 5);

            RestClient restClient = new RestClient(url);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // The title ends with a dot, so the extension from Utils.getFileExt is appended to it
            // to form the document name; the same extension is sent as the type.
            restClient.addParam("docName", title + Utils.getFileExt(filePath));
            restClient.addParam("docTitle", "doc title");
            restClient.addParam("docType", Utils.getFileExt(filePath));
            restClient.addParam("docSize", "" + fileLength);
            restClient.addParam("a", "uploadDoc");
            restClient.addParam("objectId", "" + objectId);
            restClient.addParam("objectRefId", idItem);
            restClient.addParam("apiKey", secretKey);
            restClient.addParam("accessKey", key);
            restClient.addParam("encodedDocStr", base64);

            try {
                restClient.execute(RestClient.POST_METHOD);
                String response = restClient.getResponse();
                int responseCode = restClient.getResponseCode();
                Log.d("CardData", String.format("apptivoAttachFile; send file;  code - %d   response - %s ", responseCode, response), 5);

                return ((responseCode == 200) && (response != null));

            } catch (Exception e) {
                Log.e("CardData", String.format("apptivoAttachFile; E23 %s", e.getMessage()));
            }

        } catch (Exception e) {
            Log.e("CardData", "apptivoAttachFile; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Saves the card as a Solve contact; a company named on the card is first created as its own
     * item and then linked to the contact by id. Returns true only for a "201" response.
     */
    private boolean sendToSolveCrm(Context context, String key, String secretKey) throws Exception {
        if (bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }

        JSONObject jsonForCrm = new JSONObject();
        JSONObject jsonCompany;

        // addInfo collects social handles for the Description, and idCompany stays empty unless
        // the company request succeeds.
        String addInfo = "";
        String address = "";
        String idCompany = "";

        String middleName = "";
        String dep = "";
        String value;

        int len = bcrFieldsForSolveCrm.length;
        for (int i = 0; i < len; i++) {
            value = getField(bcrFieldsForSolveCrm[i], 0).trim();
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment")) {
                dep = value;
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") && !TextUtils.isEmpty(value)) {
                // skype, twitter, facebook and linkedin come before Description in the arrays, so
                // every handle found ends up in it, e.g. "skype:ann; \r".
                addInfo += "skype:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") && !TextUtils.isEmpty(value)) {
                addInfo += "twitter:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") && !TextUtils.isEmpty(value)) {
                addInfo += "facebook:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") && !TextUtils.isEmpty(value)) {
                addInfo += "linkedin:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")) {
//                save to crm company
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // The company is created right away, partway through the loop. On a null response,
                // a non-201 code or an exception, the contact is still sent, just without the
                // link.
                try {

                    jsonCompany = new JSONObject().put("name", value);
                    String[] response = Crm.requestToSolveCrm(context, key, secretKey, RestClient.POST_JSON_METHOD, "companies", "", jsonCompany);

                    if (response == null) {
                        continue;
                    }

                    if ("201".equalsIgnoreCase(response[0])) {
                        jsonCompany = new JSONObject(response[1]);
                        jsonCompany = jsonCompany.optJSONObject("item");
                        // The id is read from the "item" object of the response; when that object
                        // is absent, idCompany keeps its earlier value.
                        idCompany = (jsonCompany != null) ? jsonCompany.optString("id") : idCompany;
                    } else {
                        Log.e("CardData", "sendToSolveCrm; create company Fail");
                    }

                } catch (Exception e) {
                    Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                }

                continue;
            } else {
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(addInfo)) {
                    value = String.format("%s %s", value, addInfo).trim();
                }
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    value = String.format("%s %s", value, middleName).trim();
                }
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(dep)) {
                    value = String.format("%s %s", value, dep).trim();
                }

                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("email")) {
                    if (!TextUtils.isEmpty(value)) {
                        // An invalid value that holds spaces is replaced by its first valid piece,
                        // or by an empty string when there is none, which the check below then
                        // skips. An invalid value without spaces is sent unchanged.
                        if (!Utils.isEmailValid(value)) {
                            if (value.contains(" ")) {
                                String[] split = value.split(" ");
                                value = "";
                                for (String email : split) {
                                    if (Utils.isEmailValid(email)) {
                                        value = email;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                }

                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // StreetAddress, City, Region, ZipCode and Country all map to "address" and are
                // joined with ", " into businessaddress.
                if (crmFieldsForSolveCrm[i].equalsIgnoreCase("address")) {
                    address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
                } else {
                    jsonForCrm.put(crmFieldsForSolveCrm[i], value);
                }
            }
        }

        if (!TextUtils.isEmpty(address)) {
            jsonForCrm.put("businessaddress", address);
        }
        if (!TextUtils.isEmpty(idCompany)) {
            // The link object is parsed from text with the company id inserted as the value of
            // "id" inside add.relatedto.
            jsonForCrm.put("relateditems", new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", idCompany)));
        }
        Log.d("CardData", "sendToSolveCrm; send to crm", 1);
        try {
            String[] response = Crm.requestToSolveCrm(context, key, secretKey, RestClient.POST_JSON_METHOD, "contacts/", "", jsonForCrm);

            if (response == null) {
                return false;
            }

            if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);
                return true;
            }

            String errorMessage = "";
            // On failure, the message under the first key of the "errors" object is used; nothing
            // goes to ErrorLog when no message is found.
            JSONObject errorJson = new JSONObject(response[1]).optJSONObject("errors");
            if (errorJson != null) {
                errorMessage = errorJson.optString(errorJson.keys().next());
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                String[] errorArr = Utils.getSmartDescriptionError(context, "solvecrm", Integer.parseInt(response[0]), "", errorMessage);
                ErrorLog.set(Integer.parseInt(response[0]), errorArr[0], errorArr[1], (errorArr[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }

        return false;
    }

    /*
     * Builds a contact record from the card's fields and posts it to one of two CRMs. It also finds or
     * creates a "BCR Note" custom field and a company id for those records. sendToPipelineDealsCrm and
     * sendToPipedriveCrm walk parallel arrays of card field names and CRM keys by index, read each
     * value through getField, reshape it into JSON and send it through Crm request helpers whose
     * result holds a status code at index 0 and a body at index 1. Failures are reported through the
     * static ErrorLog. The static NEED_SEND_ERROR flag is cleared when a validation message has
     * already been logged. The amo custom field id is cached in GlobalVariables, so later calls skip
     * the network lookup.
     */

    /**
     * Returns true only when the CRM answers with status "200"; every other outcome logs to
     * ErrorLog and returns false.
     */
    private boolean sendToPipelineDealsCrm(Context aC, String aCrmFullUrl) throws Exception {

        // The loop below indexes both arrays with the same i, so a length mismatch would send
        // values under the wrong keys or overrun the shorter array.
        if(bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }

        // The record type comes from a Crm preference and is added to the person object after the
        // loop.
        String bType = Crm.isLeadNeedSave(aC)? "Lead" : "Contact";
        String bValue = "";
        String bMiddleName = "";
        String bDep = "";
        String tmpStr;

        JSONObject json =  new JSONObject();

        for(int i = 0; i < bcrFieldsForPipelineDealsCrm.length; i++) {
            bValue = getField(bcrFieldsForPipelineDealsCrm[i], 0).trim();
            // The middle name is only remembered here; its CRM key "MiddleName" is never sent.
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("MiddleName")) {
                bMiddleName = bValue.trim();
            } else {
                if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobDepartment")) {
                    bDep = bValue;
                } else {
                    // Example: FirstName "Ann" with MiddleName "Lee" is sent as first_name "Ann
                    // Lee".
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(bMiddleName))
                        bValue = String.format("%s %s", bValue, bMiddleName).trim();
                    // Example: JobPosition "Manager" with JobDepartment "Sales" is sent as
                    // position "Manager Sales".
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(bDep))
                        bValue = String.format("%s %s", bValue, bDep).trim();
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("email")) {
                        // A blank email is simply omitted, not treated as an error.
                        if (TextUtils.isEmpty(bValue))
                            continue;
                        if (!Utils.isEmailValid(bValue))
                        {
                            // A single invalid token aborts the whole send; a space-separated list
                            // is reduced to its first token that passes isEmailValid. For example,
                            // with three tokens where only the second is valid, only the second is
                            // sent.
                            if(!bValue.contains(" ")) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, aC.getString(R.string.invalid_email_address) + " - " + bValue
                                        , "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            } else {
                                String[] emails = bValue.split(" ");
                                tmpStr = "";
                                for (String e : emails)
                                    if (Utils.isEmailValid(e)) {
                                        tmpStr = e;
                                        break;
                                    }
                                if (TextUtils.isEmpty(tmpStr)) {
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, aC.getString(R.string.invalid_email_address) + " - " + bValue, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                bValue = tmpStr;
                            }
                        }
                    }
                    // Empty values are left out of the JSON entirely rather than sent as empty
                    // strings.
                    if (!TextUtils.isEmpty(bValue))
                        json.put(crmFieldsForPipelineDealsCrm[i], bValue);
                }
            }
        }
        json.put("type", bType);
        JSONObject jsonM = new JSONObject();
        // The CRM expects the fields wrapped under a "person" key.
        jsonM.put("person", json);

        Log.d("CardData", "sendToPipelineDealsCrm; send to crm", 5);
        String[] resCrm = Crm.requestToPipelineDealsCrm(aC, aCrmFullUrl, RestClient.POST_JSON_METHOD,
                "people.json", "", jsonM);
        // A null result means the request produced no response, and nothing is logged here.
        if (resCrm == null)   return false;

        // Comparing against the literal keeps this safe if resCrm[0] is null.
        if("200".equalsIgnoreCase(resCrm[0]))
        {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC", 5);
            return true;
        }

        // The numeric status is used as the error code in the ErrorLog entries below.
        int httpResp = Utils.strToInt(resCrm[0], 0);
        try{
            // The error body is expected to be a JSON array whose first element carries "msg". A
            // parse failure or a blank msg (through the explicit throw) both end in the catch,
            // leaving the fallback below to log.
            JSONArray errors = new JSONArray(resCrm[1]);
            tmpStr = "";
            JSONObject ojError = errors.getJSONObject(0);
            if (ojError != null)
                tmpStr = ojError.optString("msg");
            if(!TextUtils.isEmpty(tmpStr))
            {
                String[] sErr = Utils.getSmartDescriptionError(aC, "pipelinedealscrm", httpResp, "", tmpStr);
                ErrorLog.set(httpResp, sErr[0], sErr[1], sErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            }
            else
                throw new Exception("");
        }catch(Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrm; E: " + e.getMessage());
        }

        // Fallback: if nothing was logged above, the raw response body becomes the error text.
        if (!TextUtils.isEmpty(resCrm[1]) && !ErrorLog.isError())
            ErrorLog.set(httpResp, resCrm[1], "", false, ErrorLog.TypeTask.SAVE);

        return false;
    }

    /**
     * Returns "userId;fieldId" from the account JSON, for example current_user 7 and a contact
     * field "BCR Note" (case-insensitive) with id 42 give "7;42". It returns "userId; " when no
     * such field exists, and null on any parse error.
     */
    private String getIdAmoCustomField(String aJsonStr)
    {
        int idCurrentUser = 0;
        String idCrmCstmField = "";
        String cstmName = "", cstmId="";

        try {
            JSONObject jAC = new JSONObject(aJsonStr);
            JSONObject resp = jAC.getJSONObject("response");
            JSONObject accObj = resp.getJSONObject("account");
            idCurrentUser = accObj.getInt("current_user");
            JSONObject contactsArr = accObj.getJSONObject("custom_fields");
            JSONArray customFieldsArr = contactsArr.getJSONArray("contacts");
            for(int n = 0; n < customFieldsArr.length(); n++)
            {
                JSONObject object = customFieldsArr.getJSONObject(n);
                cstmName = object.optString("name");
                if(!TextUtils.isEmpty(cstmName) && cstmName.equalsIgnoreCase("BCR Note")) {
                    cstmId = object.optString("id");
                    idCrmCstmField = idCurrentUser + ";" + cstmId;
                    break;
                }
            }
            if(TextUtils.isEmpty(idCrmCstmField)) {
                // The trailing space matters: String.split drops trailing empty strings, so "7;"
                // would split into one element, while "7; " gives two, and the caller reads ar[1].
                idCrmCstmField = idCurrentUser + "; ";
            }
            return idCrmCstmField;
        }catch(Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the amo custom field id: from the cache, else by looking it up in the current
     * account, else by creating the field. Any failure yields "".
     */
    private String getAmoCustomField(Context aC, String aCrmFullUrl)
    {
        String amoCustField = "";

        Log.d("CardData", "getAmoCustomField", 5);
        // Once cached in GlobalVariables, no request is made for the rest of the process.
        if(!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)) {
            amoCustField = GlobalVariables.amoCrmCustomField;
            return amoCustField;
        }

        try {
            String httpUrl = String.format("%s/private/api/v2/json/accounts/current",
                    Utils.trimEndingW(Crm.getCrmUrl(aC)));

            String[] resCrm = requestToAmoCrm(aC, httpUrl, RestClient.GET_METHOD, "", true);
            if(resCrm == null)   return "";

            String response = resCrm[1];

            String idAmoCstmField = getIdAmoCustomField(response);
            // Covers both the null from a parse error and an empty result.
            if(TextUtils.isEmpty(idAmoCstmField)) {
                return "";
            }

            // ar[0] is the current user id and ar[1] is the field id or a single space when the
            // field is missing.
            String[] ar = idAmoCstmField.split(";");
            if(!TextUtils.isEmpty(ar[1].trim())) {
                GlobalVariables.amoCrmCustomField = ar[1].trim();
                amoCustField = ar[1].trim();
            }
            else
            {
                httpUrl = String.format("%s/private/api/v2/json/fields/set",
                        Utils.trimEndingW(Crm.getCrmUrl(aC)) );

                String fildType = "1"; String fildName = "BCR Note";
                // Creates a field named "BCR Note" of type 1, with the user id from ar[0] as its
                // origin.
                String sjson = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":%s,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}"
                        , fildName, fildType, ar[0]);
                Log.d("CardData", "getAmoCustomField create field " + sjson);

                resCrm = requestToAmoCrm(aC, httpUrl, RestClient.POST_JSON_METHOD, sjson, true);
                if(resCrm == null)
                    return "";
                response = resCrm[1];

                // Only a "200" reply is parsed; the new id is read from response.fields.add[0].id
                // and cached, so the next call returns it directly.
                if("200".equalsIgnoreCase(resCrm[0]))
                {
                  JSONObject js2 = new JSONObject(response);
                  response = js2.getJSONObject("response").getJSONObject("fields").getJSONArray("add").
                          getJSONObject(0).optString("id");
                  GlobalVariables.amoCrmCustomField = response;
                  amoCustField = GlobalVariables.amoCrmCustomField;
                    Log.d("CardData", "getAmoCustomField create field id:" + amoCustField);
                }
                else
                {
                    Log.e("CardData", "getAmoCustomField failed req:" + response);
                    amoCustField = "";
                }
            }

            return amoCustField;
        }catch(Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the key of the person field named "BCR Note", creating a text field with that name
     * when none exists. It returns "" on a failed request and whatever was found so far on an
     * exception.
     */
    private String getPipedriveCustomField(Context aC)
    {
        String crmField = "";
        String fieldKey = "";
        String fieldName = "";

        Log.d("CardData", "getPipedriveCustomField", 5);
        try{

            String[] resCrm = Crm.requestToPipedriveCrm(aC, RestClient.GET_METHOD, "personFields",
                    "", null, true);
            if (resCrm == null)   return "";

            if(!"200".equalsIgnoreCase(resCrm[0]))
            {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + resCrm[0]);
                return "";
            }

            String sResp = resCrm[1];
            JSONObject allPers = new JSONObject(sResp);

            JSONArray json = allPers.optJSONArray("data");
            if(json != null) {
                // Scans from the last entry backwards, so if several fields share the name, the
                // one listed last wins.
                for (int i = json.length() - 1; i > -1; i--)
                {
                    JSONObject obj = (JSONObject) json.get(i); if(obj == null) return "";
                    fieldKey = obj.optString("key");
                    fieldName = obj.optString("name");
                    if (fieldName.equalsIgnoreCase("BCR Note"))
                    {
                        crmField = fieldKey;
                        Log.d("CardData", "getPipedriveCustomField Seek! key ; " + fieldKey + "  name : " + fieldName, 1);
                        break;
                    }
                }

                // The create step runs only when the list reply contained a "data" array.
                if(TextUtils.isEmpty(crmField)) // Create
                {
                    JSONObject body = new JSONObject();
                    String typeFld = "text"; fieldName = "BCR Note";
                    body.put("name", fieldName);
                    body.put("field_type", typeFld);

                    resCrm = Crm.requestToPipedriveCrm(aC, RestClient.POST_JSON_METHOD, "personFields", "", body, true);
                    if (resCrm == null)   return "";

                    // Creation is judged by "201", unlike the "200" expected for the list request
                    // above.
                    if("201".equalsIgnoreCase(resCrm[0]))
                    {
                        sResp = resCrm[1];
                        JSONObject obj = new JSONObject(sResp);
                        obj = obj.getJSONObject("data");

                        fieldName = obj.optString("name");
                        fieldKey = obj.optString("key");
                        Log.d("CardData", "getPipedriveCustomField Create! key ; " + fieldKey + "  name : " + fieldName, 5);
                        crmField = fieldKey;
                    }
                    else
                    {
                        Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + resCrm[0]);
                        return "";
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }

        return crmField;
    }

    /**
     * Renames the sender map's "BCR Note" entry to the CRM field key and returns that key. For
     * example, {"BCR Note":"x"} with key "abc" becomes {"abc":"x"}. If there is no such entry or
     * the lookup fails, the map is left unchanged and "" is returned.
     */
    private String pipedriveCustFieldCheckExistsBCRNote(Context aC, JSONObject aJSON)
    {
        String fld = "BCR Note";
        String key = "";

        try {
            // org.json returns null from names() for an empty object, which ends in the catch and
            // yields "".
            for (int i = 0; i < aJSON.names().length(); i++) {
                String k = aJSON.names().getString(i);
                // The name match is case-insensitive; only the first matching name is handled
                // because of the break below.
                if (fld.equalsIgnoreCase(k)) {
                    key = getPipedriveCustomField(aC);
                    if (!TextUtils.isEmpty(key)) {
                        String val = aJSON.getString(k);
                        aJSON.remove(k);
                        aJSON.put(key, val);
                        // The companion entry (the name plus the suffix) moves with the note,
                        // stored under the new key as the array's string form.
                        JSONArray tmpVal2 = aJSON.optJSONArray(k + "_serv\u0456ce");
                        if (tmpVal2 != null) {
                            String tmpos = tmpVal2.toString();
                            aJSON.remove(k + "_serv\u0456ce");
                            aJSON.put(key + "_serv\u0456ce", tmpos);
                        }
                    }
                    break;
                }
            }
        }catch(Exception e)
        {
            key="";
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote; response E: " + e.getMessage());
        }
        return key;
    }

    /**
     * Pairs each value in aStrValue with the object at the same index of aTypePhone and uses its
     * "field_ext_set" as the phone type. isFirst applies only to the first appended entry. If
     * aTypePhone is shorter or null, the exception stops the loop and the entries already appended
     * stay.
     */
    private void pipedriveCustFieldParsePhone(Context aC, final String[] aStrValue, JSONArray aTypePhone
            , JSONArray aReturnJArr, boolean isFirst)
    {
        JSONObject oIt;
        String type;
        try {
            for (int i = 0; i < aStrValue.length; i++) {
                oIt = aTypePhone.getJSONObject(i);
                type = oIt.optString("field_ext_set", "");
                // Putting at length() appends to the end of the caller's array.
                aReturnJArr.put(aReturnJArr.length()
                        , getPipedriveTmpJson(type, aStrValue[i], isFirst));
                isFirst = false;
            }

        } catch (Exception e) {
        Log.e("CardData", "pipedriveCustFieldParsePhone; response E: " + e.getMessage());
        }
    }

    /**
     * Finds a company by name with a term search and returns its id. When the reply has no "data",
     * the company is added; otherwise the list is searched for an exact match or the company is
     * added. Any failure returns -1.
     */
    private int pipedriveGetCompanyId(Context aC, String aCompanyName) {
        try{

            String fltrUrl = String.format("term:%s", aCompanyName);
            String[] resCrm = Crm.requestToPipedriveCrm(aC, RestClient.GET_METHOD, "organizations/find",
                    fltrUrl, null, true);
            if (resCrm == null)   return -1;

            if (!"200".equalsIgnoreCase(resCrm[0]))
                return -1;
            String sResp = resCrm[1];
            JSONObject jsonA = new JSONObject(sResp);

            boolean success = jsonA.optBoolean("success");
            if (!success) return -1;

            JSONArray companies = jsonA.optJSONArray("data");
            int company_id;
            if (companies == null) {
                Log.d("CardData", "pipedriveGetCompanyId; company = null; " + aCompanyName, 5);
                company_id = addCompanyToPipedriveCrm(aC, aCompanyName);
            } else
                company_id = serchOrAddCompanyToPipedriveCrm(aC, aCompanyName, companies);

            return company_id;
        }catch(Exception e)
        {
            Log.e("CardData", "pipedriveGetCompanyId; response E: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Creates a person either from cstmItemsList mappings or from the fixed arrays below, then
     * uploads any attachments. It returns true on a "201" reply even if later attachment uploads
     * fail.
     */
    private boolean sendToPipedriveCrm(Context aC) throws Exception {
        // Paired by index with crmFieldsForPipedriCrm. Card fields containing "Name" are joined
        // into one name. "phone X" keys become phones of type X, and "email" keys become emails.
        // Keys starting with ':' go only into the BCR Note text, Company is turned into org_id,
        // and anything else is sent as is.
        String[] bcrFieldsForPipedriCrm = {
                "FirstName",    "MiddleName",   "LastName",
                "Work",         "Mobile",       "Fax",
                "Company",      "Email",        "JobDepartment",
                "JobPosition",  "Web",          "StreetAddress",
                "City",         "Region",       "ZipCode",
                "Country",      "twitter",      "skype",
                "facebook",     "linkedin",     "DescrWithoutUrls"
        };
        String[] crmFieldsForPipedriCrm = {
                "first_name",   "MiddleName",   "last_name",
                "phone work",   "phone mobile", "phone other",
                "org_id",       "email",        ":department",
                ":title",       ":website",     ":address",
                ":city",        ":state",       ":zip",
                ":country",     ":twitter",     ":skype",
                ":facebook",    ":linkedin",    ":note"
        };

        // Both arrays are indexed with the same i below.
        if(bcrFieldsForPipedriCrm.length != crmFieldsForPipedriCrm.length) {
            Log.e("CardData", "sendToPipedriveCrm; bcrFieldsForPipedriveCrm.length != bcrFieldsForPipedriveCrm.length");
            return false;
        }

        String bValue = "";
        String fullName = "";
        String sBCRNote = "";
        String cstmCrmFld = "";
        String tmpStr, tCrm, tmpV;
        JSONObject oit;
        JSONArray jArr;
        JSONArray jEmail = new JSONArray();
        JSONArray jPhone = new JSONArray();

        JSONObject personJSON = new JSONObject();

        // Clearing first makes the later ErrorLog.isError checks reflect only this send.
        ErrorLog.Clear();
        boolean needSendBCRNote = false;

        // FOR CUSTOM FIELDS
        if(cstmItemsList != null)
        {   Log.d("CardData", "sendToPipedriveCrm; pd with custom fields", 5);
            // The description field is turned into a map of CRM key to value; a null map aborts
            // the send with a generic custom-field error unless a more specific one was already
            // logged.
            JSONObject jcstmofSender = getMapFieldValue(aC, getField("DescrWithoutUrls", 0), ",");

            if(jcstmofSender == null)
            {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", aC.getString(R.string.err_handle_cstm_field_value)
                            , true, ErrorLog.TypeTask.SAVE);
                return false;
            }   Log.d("CardData", "sendToPipedriveCrm; getMapFieldValue = " + jcstmofSender.toString(), 5);

            if(!testCstmMandatoryField(aC, jcstmofSender, null))
               return false;

            boolean isFrstPh = true;
            // Renames the map's BCR Note entry to the CRM key at this point, so the lookups below
            // must translate "BCR Note" to the same key.
            cstmCrmFld = pipedriveCustFieldCheckExistsBCRNote(aC, jcstmofSender);

            for(int i=0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                SettingItemView aView = (SettingItemView)cstmItemsList.get(i);
                oit = aView.succGetFieldSet();
                if(oit == null) { Log.e("CardData", "sendToPipedriveCrm; set error skip!!! "); continue; }
                if(oit.optBoolean("ignore", false)) continue;
                // crm_field & crm_type
                tmpStr = oit.optString("crm_field", ""); tCrm = oit.optString("crm_type", "");
                if(TextUtils.isEmpty(tmpStr)) { Log.e("CardData", "sendToPipedriveCrm; crmFld empty!!! "); continue; }

                if("BCR Note".equalsIgnoreCase(tmpStr) && !TextUtils.isEmpty(cstmCrmFld))
                    tmpStr = cstmCrmFld;         // CRM key of the BCR Note custom field

                // Values are read by CRM key, so the map entry must already be under that key,
                // which is why the BCR Note rename above must come first.
                tmpV = jcstmofSender.optString(tmpStr, "");
                if(!TextUtils.isEmpty(tmpV)) {
                    if ("phone".equalsIgnoreCase(tmpStr)) {
                        // Several phones arrive joined by "!#!", with their types in the companion
                        // array at matching indexes.
                        String phoneValues[] = tmpV.split("!#!");
                        JSONArray jPhServ = jcstmofSender.optJSONArray(tmpStr + "_serv\u0456ce");
                        jArr =  new JSONArray();
                        pipedriveCustFieldParsePhone(aC, phoneValues, jPhServ, jArr, isFrstPh);
                        personJSON.put(tmpStr , jArr);

                        // Removing the value makes any later item mapped to "phone" find nothing
                        // and skip, so the array built here is not overwritten.
                        jcstmofSender.remove(tmpStr);
                        isFrstPh=false;
                    } else {
                        // For non-phone fields, multiple values are flattened into one
                        // space-separated string.
                        if(tmpV.contains("!#!"))
                            tmpV = tmpV.replaceAll("!#!", " ");
                        // A company name is replaced by its id; when it can't be resolved, the
                        // field is dropped rather than the send failing.
                        if("org_id".equalsIgnoreCase(tmpStr)) {
                            int comp_id = pipedriveGetCompanyId(aC, tmpV);
                            if(comp_id == -1) continue;
                            tmpV = "" + comp_id;
                        }
                        personJSON.put(tmpStr, tmpV);
                    }
                }
            }
        }
        else {  // NORMAL-------------
            Log.d("CardData", "sendToPipedriveCrm; pd without custom fields", 5); cstmCrmFld = ""; sBCRNote="";
            // The note field is fetched only when the "cr_custom_fld" preference is 1; otherwise
            // ':' fields are dropped.
            if(Crm.getIntPrefsByKey(aC, "cr_custom_fld") == 1){
                cstmCrmFld = getPipedriveCustomField(aC); if(!TextUtils.isEmpty(cstmCrmFld)) needSendBCRNote=true;}
            // Both flags stay true until the first phone or email is added: they mark that entry
            // as the first one, and at the end false means the array is non-empty.
            boolean atLeastOneEmail = true, atLeastOnePhone = true;

            for(int i = 0; i < bcrFieldsForPipedriCrm.length; i++) {
                bValue = getField(bcrFieldsForPipedriCrm[i], 0).trim();
                // FirstName, MiddleName and LastName are joined in array order, and trimming
                // absorbs blank parts: "Ann", "" and "Smith" give "Ann Smith".
                if (bcrFieldsForPipedriCrm[i].contains("Name")) {
                    fullName = (fullName + " " + bValue).trim();
                } else {
                    if(TextUtils.isEmpty(bValue)) continue;
                    else {
                        if (crmFieldsForPipedriCrm[i].contains("phone")) {
                            // The second word is the phone type, e.g. "phone mobile" gives
                            // "mobile".
                            tmpStr = crmFieldsForPipedriCrm[i].split(" ")[1];
                            JSONObject aTmpJ2 = getPipedriveTmpJson(tmpStr, bValue, atLeastOnePhone);
                            jPhone.put(aTmpJ2);
                            atLeastOnePhone = false;
                        } else if (crmFieldsForPipedriCrm[i].contains("email")) {
                            JSONObject aTmpJ2;
                            // In a space-separated list, the first valid address is typed "work"
                            // and the rest "other", and invalid tokens are dropped. A single value
                            // is sent without validation.
                            if(bValue.contains(" ")) {
                                String[] mails = bValue.split(" ");
                                for(int h = 0; h < mails.length; h++) {
                                    if (Utils.isEmailValid(mails[h])) {
                                        String emType = "other";
                                        if (atLeastOneEmail) emType = "work";
                                        aTmpJ2 = getPipedriveTmpJson(emType, mails[h], atLeastOneEmail);

                                        jEmail.put(aTmpJ2) ;
                                        atLeastOneEmail = false;
                                    }
                                }
                            } else {
                                aTmpJ2 = getPipedriveTmpJson("work", bValue, atLeastOneEmail);
                                jEmail.put(aTmpJ2);
                                atLeastOneEmail = false;
                            }
                        } else {
                            // Example: key ":city" with value "Paris" adds "city : Paris;\r" to
                            // the note text.
                            if (crmFieldsForPipedriCrm[i].contains(":")) {
                                if (needSendBCRNote) {
                                    int ibr = crmFieldsForPipedriCrm[i].indexOf(":");
                                    tmpStr = crmFieldsForPipedriCrm[i].substring(ibr + 1, crmFieldsForPipedriCrm[i].length());
                                    sBCRNote = sBCRNote + String.format("%s : %s;\r", tmpStr, bValue);
                                }
                            } else if (bcrFieldsForPipedriCrm[i].equalsIgnoreCase("Company")) {
                                int comp_id = pipedriveGetCompanyId(aC, bValue);
                                if (comp_id != -1) {
                                    personJSON.put(crmFieldsForPipedriCrm[i], comp_id);
                                }
                            } else
                                personJSON.put(crmFieldsForPipedriCrm[i], bValue);
                        }
                    }
                }
            }

            // A name is mandatory in this branch; without one, the send stops with a "not filled"
            // message.
            if(!TextUtils.isEmpty(fullName))
                personJSON.put("name", fullName);
            else{
                Log.e("CardData", "Err - empty Name");
                tmpStr = String.format(aC.getString(R.string.prefs_crm_not_filled_msg), "Name");
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, tmpStr, "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            if(!atLeastOnePhone)   personJSON.put("phone", jPhone);

            if(!atLeastOneEmail)   personJSON.put("email", jEmail);
        }

        // Add bcr_note
        if(!TextUtils.isEmpty(sBCRNote) && needSendBCRNote)
        {
            personJSON.put(cstmCrmFld, sBCRNote);
        }
        Log.d("CardData", "sendToPipedriveCrm; send to crm BCR Note - " + needSendBCRNote, 5);
        Log.d("CardData", "sendToPipedriveCrm; send to crm JSON - " + personJSON.toString(), 5);

        // The reply is [status, body]; null means no response was obtained.
        String[] resCrm = Crm.requestToPipedriveCrm(aC, RestClient.POST_JSON_METHOD, "persons", "", personJSON, true);
        if (resCrm == null)   return false;

        if("201".equalsIgnoreCase(resCrm[0]))
        {
            Log.d("CardData", "sendToPipedriveCrm; SUCC", 5);
            try
            {
                JSONObject oUlt = new JSONObject(resCrm[1]);

                boolean success = oUlt.optBoolean("success", false);
                // The person already exists at this point, so a missing success flag or id still
                // counts as a successful send and only skips attachments.
                if(!success) return true;

                oUlt = oUlt.getJSONObject("data");

                String pers_id = oUlt.optString("id");
                if(TextUtils.isEmpty(pers_id))
                    return true;

                // The Attach field holds a JSON array of objects carrying "filePath" and
                // "cardNote".
                jArr = null; tmpStr = getField("Attach", 0);

                if(!TextUtils.isEmpty(tmpStr))
                {
                    jArr = new JSONArray(tmpStr);
                    if(jArr.length() > 0)
                    {
                        tCrm = "";
                        for( int i=0; i < jArr.length(); i++ )
                        {
                            oit = jArr.getJSONObject(i);
                            if(oit == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + i);
                                continue;
                            }

                            tmpStr = oit.optString("filePath");
                            // The upload name is the card note plus a 1-based index and a dot,
                            // e.g. note "scan" at i 0 gives "scan_1.".
                            tCrm = String.format("%s_%d.", oit.optString("cardNote"), i+1);
                            boolean succ = pipedriveAttachFiles(aC, tmpStr, tCrm, pers_id);
                            // A failed upload only shows a toast; the loop continues and the
                            // method still returns true.
                            if(!succ)
                            {   showToastAttachError(aC);   }
                        }
                    }
                }

            }catch(Exception e)
            {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        }
        else
        {
            try
            {
                // A non-numeric status makes parseInt throw, which skips the error lookup and only
                // logs.
                int httpResp = Integer.parseInt(resCrm[0]);
                String sResp = resCrm[1];
                JSONObject oUlt = new JSONObject(sResp);
                // Only a reply with a non-empty "error" field gets an ErrorLog entry; otherwise
                // the method returns false without one.
                tmpStr = oUlt.optString("error");
                if (!TextUtils.isEmpty(tmpStr)) {
                    String[] sErr = Utils.getSmartDescriptionError(aC, "pipedrivecrm", httpResp, tmpStr, "");
                    ErrorLog.set(httpResp, sErr[0], sErr[1], sErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }

            }catch (Exception e2)
            {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e2.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the id of the first company whose name matches aCompanyName case-insensitively; if
     * none matches or the list can't be read, it adds the company and returns that result, or -1
     * if adding throws.
     */
    private int serchOrAddCompanyToPipedriveCrm(Context aC, String aCompanyName, JSONArray aComp)
    {
        int id = -1;
        String tmpName = "";
        JSONObject company;
       try{
           for( int i=0; i < aComp.length(); i++)
           {
               company = (JSONObject)aComp.get(i);
                tmpName = company.optString("name");
                if(TextUtils.isEmpty(tmpName)) continue;

               // Test name
               if(aCompanyName.equalsIgnoreCase(tmpName))
               {
                   // optInt gives 0 when the entry has no usable id.
                   id = company.optInt("id");
                   Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                   return id;
               }
           }
       }catch(Exception e)
       {   /* unreadable list: fall through and add the company */    }

       try{
           id = addCompanyToPipedriveCrm(aC, aCompanyName);
       }catch(Exception e)
       {   /* company could not be added, -1 is returned */    }
       return id;
    }

    /*
     * Builds a scanned card's contact data and sends it to external CRMs over REST, then attaches the
     * card's files to the new record. sendToHubspotCrm is the main path. It collects values through a
     * user-defined field mapping (cstmItemsList) or through the fixed bcrFieldsForStandartCrm list,
     * posts one contact, then uploads each file from the "Attach" field and writes file links back
     * into the contact. The Pipedrive and BPM helpers each make two dependent requests, where the
     * second uses an id returned by the first. Failures are reported as a false result plus an
     * ErrorLog entry, and invalid emails also clear the shared static NEED_SEND_ERROR flag.
     */

    /**
     * Posts an organization that carries only a name. The new id is returned only when the status
     * string is "201", the body has success true and a data object is present; every other case,
     * including a null result, returns -1. If data lacks "id", optInt yields 0 rather than -1.
     * JSON errors propagate to the caller.
     */
    private int addCompanyToPipedriveCrm(Context context, String company)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", company);
        String[] result = Crm.requestToPipedriveCrm(context, RestClient.POST_JSON_METHOD, "organizations/", "", json, true);
        int companyID = -1;
        if (result == null) return companyID;

        if ("201".equalsIgnoreCase(result[0])) {
            JSONObject jsob = new JSONObject(result[1]);
            boolean isSucc = jsob.optBoolean("success");
            if (isSucc){
                JSONObject dataJson = jsob.optJSONObject("data");
                if (dataJson == null) return companyID;

                companyID = dataJson.optInt("id");
                Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", company, companyID), 5);
            }
        }
        return companyID;
    }

    /**
     * Builds one {label, value, primary} entry. If building the object throws, it returns null
     * instead, so callers must check for null.
     */
    private JSONObject getPipedriveTmpJson(String label, String value, boolean primary){
        try{
            JSONObject jsonPhone = new JSONObject();
            jsonPhone.put("label", label);
            jsonPhone.put("value", value);
            jsonPhone.put("primary", primary);
            return jsonPhone;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Makes two requests. First it uploads the file as multipart with person_id, then it renames
     * the upload and sets its description using the returned file id. The result is true only if
     * the upload answers 201 with success true and the update answers 200. An empty path returns
     * false without any network call, and any exception is logged and returns false.
     */
    private boolean pipedriveAttachFiles(Context context, String filePath, String cardNote, String personID) {
        if (TextUtils.isEmpty(filePath)) return false;

        String urlPipedriveFiles = "https://api-proxy.pipedrive.com/files" ;
        String key = Crm.getCrmSecurityKey(context);
        try{

            RestClient restClient = new RestClient(urlPipedriveFiles);
            restClient.addMultipartFilePart("file", filePath);
            restClient.addMultipleParam("person_id", personID);
            restClient.addHeader("Authorization", "Bearer " + key);

            restClient.execute(RestClient.POST_MULTIPART_METHOD);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles; send file;  code - %d   responce - %s ", code, responce), 5);

            if (code == 201){
                Log.d("CardData", "pipedriveAttachFiles; SUCC", 5);
                JSONObject jsob = new JSONObject(responce);
                boolean isSucc = jsob.getBoolean("success");
                if (isSucc){
                    jsob = jsob.getJSONObject("data");
                    String fileID = jsob.getString("id");
                    jsob = new JSONObject();
                    // The name is cardNote plus the extension from Utils.getFileExt. The
                    // description drops every literal dot from cardNote, so "Card_0." becomes
                    // "Card_0".
                    jsob.put("name", cardNote+ Utils.getFileExt(filePath));
                    String des = cardNote.replace(".","");
                    jsob.put("description", des);

                    Log.d("CardData", "pipedriveAttachFiles; json: " + jsob.toString(), 5);

                    // update name and description of the uploaded file
                    urlPipedriveFiles = "https://api-proxy.pipedrive.com/files/" + fileID ;
                    RestClient restClient2 = new RestClient(urlPipedriveFiles);
                    restClient2.addHeader("Authorization", "Bearer " + key);
                    restClient2.setJSON(jsob);
                    // The inner try keeps an update failure logged separately from an upload
                    // failure, but both cases end in false.
                    try{
                        restClient2.execute(RestClient.PUT_JSON_METHOD);

                        responce = restClient2.getResponse();
                        code = restClient2.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles; update file; code - %s   responce - %s ", code, responce), 5);

                        if (code == 200){
                            return true;
                        }else{
                            return false;
                        }
                    }
                    catch (Exception e) {
                        Log.e("CardData", String.format("pipedriveAttachFiles;  update file; E: %s", e.getMessage()));
                    }
                    return false;

                }else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles; E: " + e.getMessage());
        }
        return  false;
    }

    /**
     * Step one posts a JSON record to FileLeadCollection or ContactFileCollection, linked through
     * LeadId or ContactId according to isLead. Step two uploads the file bytes to that record's
     * Data, authenticated by an .ASPXAUTH cookie holding the stored security key and the stored
     * BPMCSRF token. The result is true only when step two answers 204.
     */
    private boolean bpmAttachFiles(Context context, String filePath, String cardNote, String contactID, boolean isLead){
        Log.d("CardData","bpmAttachFiles("+filePath+", "+cardNote+", "+contactID+")", 5);
        if (TextUtils.isEmpty(filePath)) return false;
        String bpmurl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        String method = "FileLeadCollection";
        if (isLead==false) method= "ContactFileCollection";
        String securityKey = CrmData.getCrmSecurityKey(context);

        JSONObject json = new JSONObject();
        try {
            json.put("Name", cardNote + Utils.getFileExt(filePath));
            json.put("Notes", "File added from BCR");
            json.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            json.put("Version", "1");
            if (isLead) json.put("LeadId", contactID);
            else  json.put("ContactId", contactID);
        }catch (Exception e){
            Log.e("CardData", "bpmAttachFiles; json; E: " + e.getMessage());
            return  false;
        }
        Log.d("CardData", "bpmAttachFiles; jo for request: " + json.toString(), 5);

        // step 1: create the file record, step 2: upload its data
        String[] result = requestToBpmCrm(context, method, RestClient.POST_JSON_METHOD, json.toString(), true);
        // Only a "201" status moves on to the upload. Any other code logs the code and body and
        // returns false.
        if ("201".equalsIgnoreCase(result[0])) {
            if (result[1].isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step1); response isEmpty.");
                return false;
            }

            String response = result[1];
            Log.d("CardData", "bpmAttachFiles (step1); response = " + response, 7);
            String fileID;
            try {
                JSONObject jsob = new JSONObject(response);
                // The new id sits inside the "d" object. If "d" is absent, optJSONObject returns
                // null and the chained call throws, which the catch turns into false.
                fileID = jsob.optJSONObject("d").optString("Id");
            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles (step1); json; E: " + e.getMessage());
                return false;
            }

            if (fileID == null || fileID.isEmpty()) {
                Log.e("CardData","bpmAttachFiles (step2); fileID is empty or null.");
                return false;
            }

            // For example, method ContactFileCollection and fileID "abc" give bpmurl +
            // "ContactFileCollection(guid'abc')/Data".
            String url = bpmurl + method + "(guid'" +fileID + "')/" + "Data";
            try {
                RestClient restClient = new RestClient(url);
                restClient.addMultipartFilePart("FILES", filePath);
                restClient.addCookies(".ASPXAUTH", securityKey);
                restClient.addHeader("BPMCSRF", CrmData.getTmp2Field());
                restClient.execute(RestClient.PUT_MULTIPART_METHOD);

                String responce = restClient.getResponse();
                int responceCode = restClient.getResponseCode();
                Log.d("CardData", String.format("bpmAttachFiles; send file (step2);  code - %d   response - %s ", responceCode, responce), 5);

                if (responceCode == 204) {
                    Log.d("CardData", "bpmAttachFiles; success", 5);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles; E: " + e.getMessage());
            }

            return false;
        }else{
            Log.e("CardData", "bpmAttachFiles (step1); code: "+result[0]+"; response: "+result[1]);
        }
        return false;
    }

    /**
     * Looks up a contact profile by email, and a 200 answer means a contact with that email
     * exists. Any other code, and any exception, returns false, so false does not separate "not
     * found" from a network error. It uses a bearer token when a security key is stored, and
     * otherwise sends the password as hapikey.
     */
    private boolean hubspotSeekEmailDublicate(Context context,String email) {
        if (TextUtils.isEmpty(email)) return false;

        String psw = Crm.getCrmPassword(context);
        String key = Crm.getCrmSecurityKey(context);
        String url = "https://api.hubapi.com/";
        try {
            url += String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate; url: " + url, 5);

            // The hapikey is appended after the URL is logged, so the logged URL never contains
            // it.
            if (TextUtils.isEmpty(key)) url+= "?hapikey="+psw;
            RestClient restClient = new RestClient(url);

            if (!TextUtils.isEmpty(key)) restClient.addHeader("Authorization", "Bearer "+key);
            restClient.execute(RestClient.GET_METHOD);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate; code - %d   responce - %s ", code, responce), 5);

            if (code == 200){
                return true;
            } else{
                return false;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate; E: " + e.getMessage());
        }
        return  false;
    }

    /**
     * Creates one contact and returns true once that create answers 200, even if the attachment
     * steps fail afterwards. isRetry permits exactly one recursive call, made with false, after
     * refreshing an expired token on a 401.
     */
    private boolean sendToHubspotCrm(Context context, boolean isRetry) throws Exception {
        // HubSpot properties matching bcrFieldsForStandartCrm by index
        String[] hubField = { "MiddleName",
                "firstname", "lastname",
                "phone", "mobilephone", "fax", "department",  "jobtitle",
                "company",
                "website", "email",
                "address", "city", "state", "zip", "country",
                "soc skype", "twitterhandle", "soc facebook", "soc linkedin",
                "message"};

        String psw = Crm.getCrmPassword(context);
        String key = Crm.getCrmSecurityKey(context);
        // isPsw true means the password is sent as the hapikey parameter. A non-empty security key
        // switches to bearer auth, and the token is refreshed first if Crm.isHubspotTokenValid
        // reports it invalid.
        boolean isPsw=true;
        String url = "https://api.hubapi.com/contacts/v1/contact";
        if (!TextUtils.isEmpty(key)){
            isPsw=false;
            if (Crm.isHubspotTokenValid(context) == false){
                Crm.refreshHubspotToken(context);
                key = Crm.getCrmSecurityKey(context);
            }
        }

        // Fetches the owner id at most once per process while none is stored. The GlobalVariables
        // flag is set before the login call, so a failed lookup is not repeated.
        if (TextUtils.isEmpty(Crm.getCrmKey(context)) && !GlobalVariables.isHubspotOwnerIdRequest) {
            Log.d("CardData", String.format("sendToHubspotCrm; ownerId req "), 5);
            GlobalVariables.isHubspotOwnerIdRequest = true;
            Crm.hubspotCrmLogin(context, psw, key, true);
        }

        if (Utils.isDebugMode(context))
            Log.d("CardData",String.format("sendToHubspotCrm; password set: %b secret set: %b ", !TextUtils.isEmpty(psw), !TextUtils.isEmpty(key)), 5);


        String resField="",fieldName="";
        String description = "", selectedJobDepart = "", extraDescr = "", erMessage = "", middleName="";
        JSONArray jArray = new JSONArray();
        JSONObject json1 = new JSONObject(), fromMap = null;
        boolean isCstm = cstmItemsList != null ? true : false;
        String data="";
        if (isCstm) {
            Log.d("CardData","sendToHubspot; pd with custom fields", 5);
            // Custom field values are parsed from the DescrWithoutUrls field split on ";". A null
            // map aborts the send and logs an error only if none is already recorded.
            fromMap = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
            if (fromMap == null){
                if (ErrorLog.isError()==false) ErrorLog.set(0,"",context.getString(R.string.err_handle_cstm_field_value),true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToHubspot; getMapFieldValue = "+fromMap.toString(), 5);

            if (!testCstmMandatoryField(context, fromMap, new String[]{"hubspot_owner_id"})) return false;

            for (int i=0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    SettingItemView lpv = (SettingItemView) cstmItemsList.get(i);
                    // Each item's field set supplies crm_field and an ignore flag. Items with no
                    // set, with ignore true or with an empty crm_field are skipped.
                    json1 = lpv.succGetFieldSet();
                    if (json1 == null) {
                        Log.e("CardData", "sendToHubspotCrm; set error skip!!! ");
                        continue;
                    }
                    if (json1.optBoolean("ignore", false)) continue;

                    resField = json1.optString("crm_field", "");
                    if (TextUtils.isEmpty(resField)) {
                        Log.e("CardData", "sendToHubspotCrm; crmFld empty!!! ");
                        continue;
                    }

                    data = fromMap.optString(resField, "");
                    // Each "!#!" becomes a space, so "Main!#!Street" is sent as "Main Street".
                    if (data.contains("!#!")) data = data.replaceAll("!#!", " ");
                    // Forcing "1" lets the owner field pass the empty check. The switch then
                    // replaces it with the stored key, and skips the field if no key is stored.
                    if ("hubspot_owner_id".equalsIgnoreCase(resField)) data = "1";
                    if (TextUtils.isEmpty(data)) continue;
                    switch (resField){
                        // The message is held back instead of being sent here, so it can be merged
                        // with any extra emails and sent once after the loop.
                        case "message":
                            fromMap.remove(resField);
                            erMessage = data;
                            data = "";
                            break;
                        case "email":
                            if (!Utils.isEmailValid(data)){
                                String nData="";
                                String aEmails[]=data.split(" ");
                                if (aEmails.length > 1) {
                                    if (Utils.isEmailValid(aEmails[0])){//two email , first is valid
                                        int pos = data.indexOf(" ");
                                        if (pos > -1)
                                            nData = data.substring(pos);
                                        data = aEmails[0];
                                        if (TextUtils.isEmpty(nData) == false)
                                            extraDescr = String.format("%sEmail:%s;\r", extraDescr, nData);
                                        break;
                                    }
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address)+" - "+aEmails[0], "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+data,"",true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            break;
                        case "hubspot_owner_id":
                            data = Crm.getCrmKey(context);
                            if (TextUtils.isEmpty(data)) continue;
                            break;
                    }

                    if (TextUtils.isEmpty(data) == false) {
                        json1 = new JSONObject();
                        json1.put("property", resField);
                        json1.put("value", data);
                        jArray.put(json1);
                        fromMap.remove(resField);
                    }
                }
            }
            // The combined text is also saved in description so the attachment step can rebuild
            // the message later.
            if (TextUtils.isEmpty(extraDescr) == false) erMessage = erMessage+" "+extraDescr;
            description = erMessage;
            if (TextUtils.isEmpty(erMessage) == false) {
                json1 = new JSONObject();
                json1.put("property", "message");
                json1.put("value", erMessage);
                jArray.put(json1);
            }
        }else{
            // hubField is indexed in parallel with bcrFieldsForStandartCrm, so both arrays must
            // keep the same length and order.
            Log.d("CardData","sendToHubspot; pd WITHOUT custom fields", 5);
            for (int i=0; i < bcrFieldsForStandartCrm.length ; i++) {
                data = getField(bcrFieldsForStandartCrm[i], 0).trim();
                // The Description slot takes its value from DescrWithoutUrls instead of
                // Description.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) data = getField("DescrWithoutUrls", 0).trim();
                // This relies on order: MiddleName (index 0) comes before FirstName (index 1), so
                // "Ann" with middle name "Marie" is sent as firstname "Ann Marie". The MiddleName
                // slot itself is never sent.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = data;
                }else
                if (hubField[i].contains("soc ") && TextUtils.isEmpty(data)==false){
                    // Social fields become description text rather than properties. For example,
                    // "soc skype" with "ann.s" appends "skype:ann.s; \r" to extraDescr.
                    extraDescr = String.format("%s%s:%s; \r", extraDescr, hubField[i].split(" ")[1], data);
                }else {
                    // Same email rule as the custom path: a valid first address is kept, the
                    // remaining addresses go to extraDescr, and otherwise the card is rejected.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && TextUtils.isEmpty(data)==false && !Utils.isEmailValid(data)){
                        String nData="";
                        String aEmails[]=data.split(" ");
                        if (aEmails.length > 1){//two or more email
                            if (!Utils.isEmailValid(aEmails[0])){
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+aEmails[0],"",true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            int pos = data.indexOf(" ");
                            if (pos > -1)
                                nData = data.substring(pos);
                            data = aEmails[0];
                            if (TextUtils.isEmpty(nData)==false)
                                extraDescr = String.format("%sEmail:%s;\r", extraDescr, nData);
                        }else{
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+data,"",true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    // The department is not sent on its own. Because JobDepartment (index 6) comes
                    // before JobPosition (index 7), "Manager" plus "Sales" becomes jobtitle
                    // "Manager Sales".
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")){
                        selectedJobDepart = data;
                        continue;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")){
                        if (TextUtils.isEmpty(middleName)==false)
                            data = String.format("%s %s", data, middleName).trim();
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")){
                        if (TextUtils.isEmpty(selectedJobDepart)==false)
                            data = String.format("%s %s", data, selectedJobDepart).trim();
                    }
                    // Description is the last entry in the list, so by this point extraDescr
                    // already holds every social and extra-email note.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")){
                        if (TextUtils.isEmpty(extraDescr)==false){
                            data = String.format("%s %s", data, extraDescr).trim();
                        }
                        description = data;
                    }
                    if (TextUtils.isEmpty(data) == false){
                        json1 = new JSONObject();
                        json1.put("property", hubField[i]);
                        json1.put("value", data);
                        jArray.put(json1);
                    }
                }
            }
            // Adds the owner as its own property whenever a stored key exists.
            data = Crm.getCrmKey(context);
            if(TextUtils.isEmpty(data)==false){
                json1 = new JSONObject();
                json1.put("property", "hubspot_owner_id");
                json1.put("value", data);
                jArray.put(json1);
            }
        }

        JSONObject json = new JSONObject();
        json.put("properties", jArray);

        Log.d("CardData", "sendToHubspotCrm; json: " + json.toString(), 5);

        RestClient restClient = new RestClient(url);
        restClient.addHeader("Content-Type", "application/json");
        if (isPsw==false){
            restClient.addHeader("Authorization", "Bearer "+key);
            Log.d("CardData", "sendToHubspotCrm; OAuth ", 5);
        }else{
            restClient.addParam("hapikey", psw);
        }

        restClient.setJSON(json);

        try {
            restClient.execute(RestClient.POST_JSON_METHOD);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("sendToHubspotCrm; code - %d   responce - %s ", code, responce), 5);

            // Only 200 counts as created. Errors in the attachment stage are logged and do not
            // change the true result.
            if (code == 200){
                Log.d("CardData", "sendToHubspotCrm; SUCC", 5);
                data = getField("Attach", 0);
                if (TextUtils.isEmpty(data) == false) {
                    String pathS;
                    try{
                        JSONObject jsob = new JSONObject(responce);
                        int vid = jsob.getInt("vid");

                        // The Attach field holds a JSON array of objects with filePath and
                        // cardNote. The response's vid identifies the new contact for the note and
                        // update calls.
                        JSONArray attachArray = new JSONArray(data);
                        boolean isSuccAttach = false;

                        int acount = attachArray.length();
                        if (acount > 0) {
                            for (int i = 0; i < acount; i++) {
                                json1 = attachArray.getJSONObject(i);
                                if (json1 == null) {
                                    Log.e("CardData", "sendToHubspotCrm; attach file null json: item " + i);
                                    continue;
                                }
                                pathS = json1.optString("filePath");
                                // The upload name is cardNote, an underscore, the index and a dot;
                                // for example, "Card" at index 2 gives "Card_2.".
                                fieldName = String.format("%s_%d.", json1.optString("cardNote"), i);
                                // An empty result means the upload failed. On success, the first
                                // uploaded object's id and friendly_url are written back into this
                                // attach item as file_id and crm_path.
                                erMessage = hubspotAddFile(context, pathS, fieldName);
                                if (TextUtils.isEmpty(erMessage)==false){
                                    json1 = new JSONObject(erMessage);
                                    jArray = json1.getJSONArray("objects");
                                    long fileAddedId = jArray.getJSONObject(0).optLong("id", -1);
                                    String hpath = jArray.getJSONObject(0).optString("friendly_url");
                                    if (TextUtils.isEmpty(hpath)) {
                                        Log.e("CardData", "sendToHubspotCrm; attach file Error item " + i);
                                        showToastAttachError(context);
                                        continue;
                                    }

                                    json1 = attachArray.getJSONObject(i);
                                    json1.put("crm_path", hpath);
                                    json1.put("file_id", fileAddedId);
                                    isSuccAttach = true;
                                }else{
                                    showToastAttachError(context);
                                }
                            }
                        }
                        // Runs only if at least one file uploaded. It adds a note listing the
                        // files, then rewrites the message property as the saved description
                        // followed by the attachment text.
                        if (isSuccAttach){
                            if(hubspotAddNote(context, vid,attachArray)){
                                Log.d("CardData", "sendToHubspotCrm; Note added successfully", 5);
                            }
                            erMessage = getPartDescrAboutAttach(attachArray);

                            jArray = new JSONArray();
                            json1 = new JSONObject();
                            json1.put("property", "message");
                            json1.put("value", description+" \r "+erMessage);
                            jArray.put(json1);
                            json = new JSONObject();
                            json.put("properties", jArray);

                            if(!hubspotUpdadeDescr(context, vid,json)){
                                Log.e("CardData", "sendToHubspotCrm attach descr update Er");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToHubspotCrm; E56: " + e.getMessage());
                    }
                }
                return true;
            }else{
                // A body that is not JSON is logged raw, and the method returns false.
                try {
                    json = new JSONObject(responce);
                }catch (Exception e) {
                    ErrorLog.set(code,"", "", responce, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // With bearer auth, isRetry true, a 401 and a body containing "is expired", the
                // token is refreshed and the send runs again with isRetry false, so a second
                // expiry cannot loop.
                if (isPsw == false && isRetry && code == 401){
                    if (responce.contains("is expired")){
                        boolean isOK = Crm.refreshHubspotToken(context);
                        if (isOK == false) return false;
                        return sendToHubspotCrm(context, false);
                    }
                }
                erMessage = json.optString("message");
                // A rejected refresh token clears the stored password and security key and asks
                // the user to log in again.
                if (code == 400 && "BAD_REFRESH_TOKEN".equalsIgnoreCase(json.optString("status"))){
                    String reloginMessage = context.getString(R.string.please_relogin);
                    CrmData.saveCrmPsw(context, "", false);
                    CrmData.saveCrmSecurityKey(context, "", true);
                    ErrorLog.set(code, reloginMessage, "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // When the helper's third element is "true", its first two elements are recorded
                // as the error message and detail.
                String[] aTest = Utils.getSmartDescriptionError(context, "hubspotcrm", code, erMessage, responce);

                if ("true".equalsIgnoreCase(aTest[2])) {
                    ErrorLog.set(code,aTest[0],aTest[1],true, ErrorLog.TypeTask.SAVE);
                } else {
                    // Otherwise the first validationResults message is used, falling back to the
                    // whole array's text when that message is empty.
                    try {
                        data = "";
                        jArray = json.optJSONArray("validationResults");
                        if (jArray != null) {
                            json1 = jArray.getJSONObject(0);
                            if (json1 != null)
                                data = json1.optString("message");
                            if (TextUtils.isEmpty(data))
                                data = jArray.toString();
                        }
                    }catch (Exception e){
                        Log.e("CardData", "sendToHubspotCrm; E0: "+e.getMessage());
                    }
                    // With neither a validation message nor a top-level message, the raw response
                    // is recorded.
                    if (TextUtils.isEmpty(data) && TextUtils.isEmpty(erMessage)) {
                        ErrorLog.set(code,"",responce, false, ErrorLog.TypeTask.SAVE);
                    } else{
                        ErrorLog.set(code,erMessage,"",data, false, ErrorLog.TypeTask.SAVE);
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions from the request itself are logged, and the method falls through to
            // false.
            Log.e("CardData", "sendToHubspotCrm; E: " + e.getMessage());
        }
        return  false;
    }

    /*
     * Pushes the fields of one card record to three CRM services and uploads the card's attached
     * files. Every value is read through getField(name, 0). The Highrise path logs in, builds a person
     * XML document with the DOM API from paired field-name tables, serializes it and posts it. The
     * Insightly path creates a lead or a contact, retries once on one specific country error, and then
     * uploads each file listed in the Attach field. The Hubspot helpers upload a file, update a
     * contact profile and create a note that links uploaded file ids to a contact vid, choosing bearer
     * or query-key auth from the stored Crm credentials.
     */
	
	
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
				restClient.execute(RestClient.POST_MULTIPART_METHOD);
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
			restClient.execute(RestClient.POST_JSON_METHOD);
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
				rs.execute(RestClient.POST_JSON_METHOD);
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
			Log.e("CardData", result == null ? "sendToInsightlyCrm; E: " + e.getMessage()
					: "sendToInsightlyCrm; Error code: " + result[0] + "; message: " + result[1]);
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

			restClient.execute(RestClient.POST_MULTIPART_METHOD);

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
			restClient.execute(RestClient.POST_XML_METHOD);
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

    /*
     * Turns the values of one scanned card into a lead or contact and posts it to a CRM web API,
     * reporting failures through ErrorLog and returning true only when the record is created. Card
     * values are read with getField by card field name, and parallel arrays map each card field to the
     * API field at the same index, so the arrays must keep the same order and length. The Freshsales
     * flow creates the record, then sends a note and any file attachments for the returned id. The
     * Base flow builds one nested JSON body. The Suite helpers find an account id by searching first
     * and creating only when nothing matches.
     */

    /**
     * Returns true once the lead or contact is created, even if the note or attachments later
     * fail; a false return has usually logged its reason through ErrorLog.
     */
    private boolean sendToFreshsalesCrm(Context context) {

        // The owner id comes from the stored security key, or else from a lookup by the CRM user
        // name; it is parsed as a long later, so a non-numeric value makes the whole save return
        // false through the outer catch.
        String owner_id = Crm.getCrmSecurityKey(context);
        if (TextUtils.isEmpty(owner_id))
            owner_id = Crm.freshsalesGetOwnerId(context, Crm.getCrmUserName(context));
        // Entries written as "d Name" are not sent as
        // fields but appended to the note as "Name:value".
        final String[] crmFieldsForFreshsalesCrm = { "MiddleName", "first_name", "last_name", "work_number", "mobile_number", "d Fax",
                "department", "job_title", "company", "d Web", "email", "address", "city", "state",
                "zipcode", "country", "d Skype", "twitter", "facebook", "linkedin","recent_note" };
        // The same choice sets both the JSON root key and the endpoint: "lead" posts to
        // /api/leads, "contact" to /api/contacts.
        boolean isLeadType = Crm.isLeadNeedSave(context);
        String crm_module = "lead";
        if (!isLeadType)
            crm_module = "contact";

        try {
            String field = "", _middleName = "", _description = "";
            JSONObject main = new JSONObject();
            JSONObject data = new JSONObject();

            // MiddleName sits before FirstName in the arrays, so it is captured first and then
            // merged into the first name.
            for (int i = 0; i < crmFieldsForFreshsalesCrm.length; i++) {
                field = getField(bcrFieldsForStandartCrm[i], 0);
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    _middleName = field;
                    continue;
                }
                // Example: FirstName "Ann" and MiddleName "Marie" give first_name "Ann Marie";
                // with no middle name the first name is sent unchanged.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    if (!TextUtils.isEmpty(_middleName))
                        field = String.format("%s %s", field, _middleName).trim();
                }
                // A missing last name stops the save before any request is made.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    if (TextUtils.isEmpty(field)) {
                        String str = context.getString(R.string.fill_mandatory_field_msg) + " " + "LastName";
                        ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
                // Description is the last entry, so every custom "d" field has already been
                // collected; the description text without URLs is put in front of them, e.g. "Met
                // at expo Fax:123 Web:x.com". This runs even when the card has no Description
                // value.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    _description = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), _description).trim();
                    continue;
                }
                // Empty values are skipped, so an absent email is never validated or sent.
                if (TextUtils.isEmpty(field))
                    continue;

                // Example: "d Fax" splits to "Fax", so a fax of 555 adds "Fax:555" to the note
                // text.
                if (crmFieldsForFreshsalesCrm[i].contains(" ")) { // custom field, goes to the note
                    String custom_field_name = crmFieldsForFreshsalesCrm[i].split(" ")[1];
                    _description = String.format("%s %s:%s", _description, custom_field_name, field).trim();
                } else {
                    // A lead carries the company inline as {"name": ...}; a contact needs an
                    // account id, found by search or else created, and the company is left out if
                    // both fail.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                        if (isLeadType){
                            JSONObject company = new JSONObject().put("name",field);
                            data.put("company", company);
                        }
                        else {
                            String id_company = freshsalesSearchCompany(context, field);
                            if (TextUtils.isEmpty(id_company))
                                id_company = freshsalesAddCompany(context, field);
                            if (!TextUtils.isEmpty(id_company))
                                data.put("sales_account_id", Long.parseLong(id_company));
                        }
                    } else {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            if (field.contains(" ")) {
                                boolean is_valid = false;
                                for (String s : field.split(" ")) {
                                    if (Utils.isEmailValid(s)) {
                                        is_valid = true;
                                        field = s;
                                        break;
                                    }
                                }
                                if (!is_valid) {
                                    String str = context.getString(R.string.invalid_email_address) + " - " + field;
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            } else {
                                if (!Utils.isEmailValid(field)) {
                                    String str = context.getString(R.string.invalid_email_address) + " - " + field;
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            }
                        }
                        data.put(crmFieldsForFreshsalesCrm[i], field);
                    }
                }

            }

            // An owner id of zero is treated as no owner and not sent.
            if (!TextUtils.isEmpty(owner_id)) // Add owner_id
                if (Long.parseLong(owner_id)!=0)
                    data.put("owner_id",Long.parseLong(owner_id));

            main.put(crm_module,data);

            // rs holds the status code as text at index 0 and the response body at index 1; a null
            // rs means the request itself failed.
            String[] rs = Crm.requestToFreshsalesCrm(context, RestClient.POST_JSON_METHOD, String.format("/api/%ss", crm_module),
                    "", main);
            if (rs==null) return false;
            Log.d("CardData", "sendToFreshsalesCrm; response() " + rs[1]+"; code - "+rs[0],1);
            String resp_value = rs[1];
            // Only a 200 status counts as success; the new record's id is read from
            // body[crm_module].id and targets the note and attachments.
            if ("200".equalsIgnoreCase(rs[0])) {
                if (resp_value == null) {
                    ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                long _id =  new JSONObject(rs[1]).getJSONObject(crm_module).getLong("id");
                // attach note
                if (!TextUtils.isEmpty(_description)){
                    JSONObject note = new JSONObject();
                    note.put("description",_description);
                    String _crm_module = crm_module.substring(0,1).toUpperCase() + crm_module.substring(1);
                    note.put("targetable_type",_crm_module);
                    note.put("targetable_id",_id);
                    JSONObject body = new JSONObject();
                    body.put("note",note);
                    Crm.requestToFreshsalesCrm(context, RestClient.POST_JSON_METHOD, "/api/notes",
                            "", body );
                }
                // attach files
                String _fileJson = getField("Attach", 0);
                // The Attach value is a JSON array of objects holding filePath and cardNote; each
                // file is uploaded separately.
                if (!TextUtils.isEmpty(_fileJson)){
                    try {
                        JSONArray attach = new JSONArray(_fileJson);
                        if (attach.length() > 0) {
                            for (int i = 0; i < attach.length(); i++) {
                                JSONObject jo = attach.getJSONObject(i);
                                if (jo==null){
                                    Log.e("CardData", "sendToFreshsalesCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String filePath = jo.optString("filePath");
                                // Example: cardNote "front" at index 0 gives the file name
                                // "front_0.".
                                String fileName = String.format("%s_%d.", jo.optString("cardNote"), i);
                                boolean rs_afa = freshsalesAttachFiles(context, fileName, filePath, _id, isLeadType);
                                // A failed upload only shows a toast and the loop goes on; a parse
                                // error stops the remaining uploads, but the save still returns
                                // true.
                                if (!rs_afa)
                                    showToastAttachError(context);
                            }
                        }
                    }
                    catch (Exception e){
                        Log.e("CardData", "sendToFreshsalesCrm; E56: " + e.getMessage());
                    }
                }

                return true;
            } else {
                // On a non-200 reply the first entry of errors.message, if present, is logged with
                // the numeric status, and the method falls through to return false.
                if (resp_value == null)
                    return false;

                JSONObject json_r = new JSONObject(resp_value);
                JSONObject errors = json_r.optJSONObject("errors");
                if (errors!=null){
                    JSONArray jMessage = errors.optJSONArray("message");
                    if (jMessage!=null && jMessage.length()>0){
                        String str = jMessage.getString(0);
                        if (!TextUtils.isEmpty(str))
                            ErrorLog.set(Utils.strToInt(rs[0],0), "", str, false, ErrorLog.TypeTask.SAVE);
                    }
                }

            }

        } catch (Exception e) {
            // Any exception, including JSON parse errors in the success branch, ends here and the
            // method returns false.
            if (!TextUtils.isEmpty(e.getMessage()))
                Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
        }

        return false;
    }

    /**
     * Creates an account with the given name and returns its id as text; it returns "" when there
     * is no reply or no body, and null on another status or an exception, both of which the caller
     * treats as empty.
     */
    private String freshsalesAddCompany(final Context context, final String company_name){
        String rez = "";

        try {
            JSONObject company = new JSONObject().put("name",company_name);
            JSONObject main = new JSONObject().put("sales_account",company);

            String[] rs = Crm.requestToFreshsalesCrm(context, RestClient.POST_JSON_METHOD, String.format("/api/%ss", "sales_account"),
                    "", main);
            if (rs==null) return rez;
            Log.d("CardData", "freshsalesAddCompany; response() " + rs[1]+"; code - "+rs[0],5);
            String resp_value = rs[1];
            if ("200".equalsIgnoreCase(rs[0])){
                if (resp_value==null){
                    Log.e("CardData", "freshsalesAddCompany; NULL Response");
                    return rez;
                }
                // The id is read from body.sales_account.id and turned into text.
                return ""+ new JSONObject(rs[1]).getJSONObject("sales_account").getLong("id");
            }
        }
        catch (Exception e){
            Log.e("CardData", "freshsalesAddCompany; E: "+e.getMessage());
        }

        return null;
    }

    /**
     * Looks up accounts by name and returns the first match's id as text; "" when the request
     * fails or the body is null, null when there is no match, another status or an exception.
     */
    private String freshsalesSearchCompany(final Context context, final String company_name){
        String rez = "";

        try {
            // The name is URL-encoded so spaces and symbols survive in the query string.
            String seek_request = URLEncoder.encode(company_name,"UTF-8");
            String[] rs = Crm.requestToFreshsalesCrm(context, RestClient.GET_METHOD,
                    String.format("/api/lookup?q=%s&f=name&entities=sales_account",seek_request),"",null);
            if (rs==null) return rez;
            Log.d("CardData", "freshsalesSearchCompany; response " + rs[1]+"; code - "+rs[0],5);
            String resp_value = rs[1];
            if ("200".equalsIgnoreCase(rs[0])){
                if (resp_value==null){
                    Log.e("CardData", "freshsalesSearchCompany; NULL Response");
                    return rez;
                }
                JSONObject json = new JSONObject(rs[1]);
                // The reply nests the result array under sales_accounts.sales_accounts; only the
                // first hit is used, so with duplicate names the first one returned wins.
                JSONArray ids = json.getJSONObject("sales_accounts").getJSONArray("sales_accounts");
                if (ids!=null && ids.length()>0){
                    long id_company = ids.getJSONObject(0).getLong("id");
                    Log.d("CardData", "freshsalesSearchCompany; SUCC "+id_company,5);
                    return "" + id_company;
                }
            }
        }
        catch (Exception e){
            Log.e("CardData", "freshsalesSearchCompany; E: "+e.getMessage());
        }

        return null;
    }

    /**
     * Uploads one file as a multipart form linked to the lead or contact with the given id;
     * success means status 201, and any other status or an exception gives false.
     */
    private boolean freshsalesAttachFiles(final Context context, String fileName, String filePath, long targetId, boolean is_lead) throws Exception {
        String target_Type = "Lead";
        if (!is_lead)
            target_Type = "Contact";
        String rez = "";
        // The base URL comes from Crm.freshsalesGetUrl, and this call runs outside the try block.
        String url = String.format("%s/api/documents", Crm.freshsalesGetUrl(context, ""));
        Log.d("CardData", "freshsalesAttachFiles; url = " + url, 5);
        try {
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "multipart/form-data");
            client.addHeader("Authorization", "Token token=" + Crm.getCrmKey(context));
            // The file is read from filePath; the name the CRM shows comes from file_name, not
            // from the path.
            client.addMultipartFilePart("file",filePath);
            client.addMultipleParam("file_name",fileName);
            client.addMultipleParam("targetable_id",""+targetId);
            client.addMultipleParam("targetable_type",target_Type);

            client.execute(RestClient.POST_MULTIPART_METHOD);
            rez = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData", "freshsalesAttachFiles; response = " + rez+" code = "+responseCode, 5);
            if (responseCode!=201){
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAttachFiles; E: "+e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Sends the card to Base CRM as a lead or a contact.
     */
    private boolean sendToBaseCrm(Context context, String _username, String _password)
            throws Exception {
        // The loop indexes both arrays with the same i, so differing lengths would map fields to
        // the wrong keys.
        if (bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length) {
            Log.e("CardData", "sendToBaseCrm; bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length");
            return false;
        }

        // A failed login ends the save before any field is read.
        String applicationToken = Crm.baseCrmLogin(context, _username, _password, false);
        if (TextUtils.isEmpty(applicationToken)) {
            return false;
        }

        boolean is_lead = Crm.isLeadNeedSave(context);
        String crm_module = "leads";
        if (!is_lead) {
            crm_module = "contacts";
        }

        boolean need_to_save_address = false;
        JSONObject main = new JSONObject();
        JSONObject address = new JSONObject();
        String field = "", _middleName = "";
        for (int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
            field = getField(bcrFieldsForBaseCrm[i], 0);
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("MiddleName")) {
                _middleName = field;
                continue;
            }

            // For a contact the company becomes a separate organization whose id is sent as
            // contact_id; for a lead it is kept and sent as organization_name.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Company")) {
                if (!is_lead) {
                    if (!TextUtils.isEmpty(field)) {
                        int _company_id = baseAddCompany(context, field);
                        if (_company_id != -1)
                            main.put("contact_id", _company_id);
                    }
                    continue;
                }
            }
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("FirstName")) {
                if (!TextUtils.isEmpty(_middleName))
                    field = String.format("%s %s", field, _middleName).trim();
            }
            // Example: JobPosition "Manager" and JobDepartment "Sales" give title "Manager Sales";
            // Base has no separate department field here.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("JobPosition")) {
                if (!TextUtils.isEmpty(getField("JobDepartment", 0)))
                    field = String.format("%s %s", field, getField("JobDepartment", 0)).trim();
            }
            // Email is checked only when present; with spaces the first valid token is kept, and
            // an invalid value stops the save.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Email")) {
                if (!TextUtils.isEmpty(field)) {
                    if (field.contains(" ")) {
                        boolean is_valid = false;
                        for (String s : field.split(" ")) {
                            if (Utils.isEmailValid(s)) {
                                is_valid = true;
                                field = s;
                                break;
                            }
                        }
                        if (!is_valid) {
                            String str = context.getString(R.string.invalid_email_address) + " - " + field;
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else {
                        if (!Utils.isEmailValid(field)) {
                            String str = context.getString(R.string.invalid_email_address) + " - " + field;
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                }

            }

            // Empty values are dropped, so the body holds only fields the card has.
            if (TextUtils.isEmpty(field))
                continue;

            // Address parts are gathered into one object, and need_to_save_address marks that at
            // least one of them had a value.
            if (crmFieldsForBaseCrm[i].equalsIgnoreCase("line1") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("city") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("postal_code") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("state") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("country")) {
                address.put(crmFieldsForBaseCrm[i], field);
                need_to_save_address = true;
            } else
                main.put(crmFieldsForBaseCrm[i], field);
        }

        // With no address value, no empty address object is sent.
        if (need_to_save_address) {
            main.put("address", address);
        }

        // The API expects the record wrapped as {"data": {...}}.
        JSONObject jsonData = new JSONObject();
        jsonData.put("data", main);

        Log.d("CardData", "jsonData = " + jsonData.toString());

        String[] rs = baseRequest(context, RestClient.POST_JSON_METHOD, crm_module, "",
                jsonData.toString());
        if (rs == null)
            return false;

        Log.d("CardData",
                "sendToBaseCrm; client.getResponse() " + rs[1] + "; code - " + rs[0],
                1);

        String resp_value = rs[1];
        // Only status 200 with a body counts as success; 200 with no body is logged and fails.
        if ("200".equalsIgnoreCase(rs[0])) {
            if (resp_value == null) {
                ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToBaseCrm; response = " + resp_value, 5);
            return true;
        } else {
            if (resp_value == null) {
                ErrorLog.set(Utils.strToInt(rs[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }

            // Error details come from the last entry of the errors array; if the reply cannot be
            // parsed, both strings stay empty and only the status code is logged.
            String errorMessage = "", errorDetails = "";
            try {
                JSONObject json_r = new JSONObject(resp_value);
                JSONArray errors = json_r.optJSONArray("errors");
                if (errors == null)
                    throw new Exception("");

                JSONObject error = errors.optJSONObject(errors.length() - 1).optJSONObject("error");
                errorDetails = error.optString("details");
                errorMessage = error.optString("message");

            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage()))
                    Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
            }

            // The text status becomes an int through Utils.strToInt, with 0 as the fallback.
            ErrorLog.set(Utils.strToInt(rs[0], 0), errorMessage, errorDetails, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBaseCrm; Error code: " + errorMessage + "; message: " + errorDetails);
        }
        return false;
    }

    /**
     * Returns the id of an organization with this name, searching first and creating only when
     * none is found; -1 means an empty name or a failure.
     */
    private int baseAddCompany(Context context, String company_name) {
        if (TextUtils.isEmpty(company_name))
            return -1;
        int rez = -1;

        try {
            // Search parameters use the "key=value" per-line form that baseRequest parses.
            String[] rs = baseRequest(context, RestClient.GET_METHOD, "contacts",
                    String.format("name=%s\nis_organization=true\n", company_name), "");
            if (rs != null && "200".equalsIgnoreCase(rs[0])) {
                try {
                    JSONArray companys = new JSONObject(rs[1]).getJSONArray("items");
                    if (companys.length() > 0) {
                        JSONObject data = companys.getJSONObject(0).getJSONObject("data");
                        rez = data.getInt("id");
                    }
                } catch (Exception e) {
                    Log.e("CardData", "baseAddCompany; E0: " + e.getMessage());
                }
            }
            // A found id is returned at once, so no duplicate organization is created.
            if (rez > -1) {
                return rez;
            }

            // Creates the organization with {"data": {"name": ..., "is_organization": true}} and
            // reads the new id from data.id.
            JSONObject main = new JSONObject();
            main.put("name", company_name);
            main.put("is_organization", true);

            JSONObject jo = new JSONObject().put("data", main);
            Log.d("CardData", "baseAddCompany; jo: " + jo.toString(), 5);

            rs = baseRequest(context, RestClient.POST_JSON_METHOD, "contacts", "", jo.toString());
            if (rs == null)
                return -1;
            if (!"200".equalsIgnoreCase(rs[0]))
                return -1;

            JSONObject json_r = new JSONObject(rs[1]);
            JSONObject data = json_r.getJSONObject("data");
            rez = data.getInt("id");

        } catch (Exception e) {
            Log.e("CardData", "baseAddCompany; E: " + e.getMessage());
            return rez;
        }

        return rez;
    }

    /**
     * Calls the Base API and returns {status code as text, response body}, or null when execution
     * throws; type is passed through to RestClient.execute.
     */
    private String[] baseRequest(Context context, int type, String functionName, String params, String body) {
        String url = "https://api.getbase.com/v2/" + functionName;
        Log.d("CardData", "baseRequest; url: " + url, 5);
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context));
        // params are "key=value" rows separated by new lines
        if (!TextUtils.isEmpty(params)) {
            // Example: "name=Acme\nis_organization=true\n" splits into two rows, since trailing
            // empty strings are dropped, giving params name=Acme and is_organization=true.
            String[] rows = params.split("\n");
            if (rows != null && rows.length > 0) {
                for (int i = 0; i < rows.length; i++) {
                    // Each row is split at its first "=", so a value may contain "=".
                    String[] kv = rows[i].split("=", 2);
                    client.addParam(kv[0], kv[1]);
                }
            }
        }

        if (!TextUtils.isEmpty(body))
            client.setJSON(body);
        try {
            client.execute(type);
            String rez = client.getResponse();
            int response_code = client.getResponseCode();
            Log.d("CardData", "baseRequest;  code: " + response_code + ";  response = " + Utils.subStr(rez, 10000, true),
                    5);
            // The status is turned into text so callers can compare it with "200".
            return new String[] { "" + response_code, rez };
        } catch (Exception e) {
            Log.e("CardData", "baseRequest; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the id of an account whose name equals company_name ignoring case; "" when the
     * search finds no exact match, null when there is no session, the request fails or an
     * exception occurs.
     */
    private String suiteSeekCompanyId(Context context, String company_name, String session_id) {
        try {
            String rez = null;
            if (TextUtils.isEmpty(session_id))
                return rez;

            String sURL = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context)) + "?method=search_by_module&input_type=json&response_type=json&rest_data=";
            // JSONObject.quote adds the quotes and escapes the name, so quote marks in it cannot
            // break the JSON.
            String json = String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}",
                    session_id, JSONObject.quote(company_name));
            // The whole JSON goes into the rest_data query value, so it is URL-encoded.
            sURL = sURL + URLEncoder.encode(json, "UTF-8");

            Log.d("CardData", "suiteSeekCompanyId; company = " + company_name, 5);
            Log.d("CardData", "suiteSeekCompanyId; url = " + sURL, 5);
            String[] result = Crm.suiteRequest(context, RestClient.GET_METHOD, sURL, "", "");
            if (result == null)
                return rez;
            if (!"200".equalsIgnoreCase(result[0]))
                return rez;
            // A 200 body shorter than 100 characters is treated as having no results and yields
            // null.
            if (result[1].length() < 100) {
                return rez;
            }

            JSONArray entry_list = new JSONObject(result[1]).getJSONArray("entry_list");
            for (int j = 0; j < entry_list.length(); j++) {
                JSONObject ajo = entry_list.getJSONObject(j);
                JSONArray records = ajo.getJSONArray("records");
                // Any module with an empty records list ends the search with "".
                if (records.length() == 0)
                    return "";
                for (int i = 0; i < records.length(); i++) {
                    JSONObject json_r = records.getJSONObject(i);
                    String found_company = suiteGetValueFromJson(json_r.optJSONObject("name"));
                    if (TextUtils.isEmpty(found_company))
                        continue;
                    // Only an exact case-insensitive name match is accepted; partial matches from
                    // the search are skipped.
                    if (found_company.equalsIgnoreCase(company_name))
                        return suiteGetValueFromJson(json_r.optJSONObject("id"));
                }
            }

            return "";
        } catch (Exception e) {
            Log.e("CardData", String.format("suiteSeekCompanyId; E - %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Reads the "value" string of a name/value object; returns "" for a null object, a missing
     * value or an empty string.
     */
    private String suiteGetValueFromJson(JSONObject jo) {
        if (jo == null)
            return "";
        String str = "";
        try {
            str = jo.getString("value");
        } catch (Exception e) {
            return "";
        }
        try {
            if (!TextUtils.isEmpty(str))
                return str;
        } catch (Exception e) {
            return str;
        }
        return "";
    }

    /**
     * Returns an account id for the name, reusing a match when one exists; an empty name gives ""
     * without any request.
     */
    private String suiteGetCompanyId(Context context, String company_name, String session_id) {
        if (TextUtils.isEmpty(company_name))
            return "";

        try {
            String rez = suiteSeekCompanyId(context, company_name, session_id);
            if (!TextUtils.isEmpty(rez))
                return rez;
            // Both null and "" from the search lead here, so a failed search also tries to create
            // an account.
            return suiteCreateAccount(context, company_name, session_id);
        } catch (Exception e) {
            Log.e("CardData", "suiteGetCompanyId; E: "+e.getMessage());
        }

        return "";
    }

	private String suiteCreateAccount(Context ctx, String name, String sessionid) throws Exception{
		String id = null;
		Log.d("CardData", "suiteCreateAccount; " + name, 5);
		if (TextUtils.isEmpty(sessionid))return null;
		JSONObject jso = new JSONObject();
			       jso.put("name", name);
		           jso.put("assigned_user_id", CrmData.getCrmSecurityKey(ctx));
			       jso.put("lead_source", "BCR");
			       jso.put("status", "New");
		           
		JSONObject jso2= new JSONObject();
			       jso2.put("session", sessionid);
			       jso2.put("module", "Accounts");
			       jso2.put("name_value_list", jso);
			       
		String sJSO = jso2.toString();       
		String url = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(ctx));
	   	Log.d("CardData", "suiteCreateAccount; name_value_list = " + jso.toString(), 5);
        String[] response = Crm.suiteRequest(ctx, RestClient.POST_JSON_METHOD, url, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
        if (response == null)
        	return null;
        try{
        	
           if (!"200".equalsIgnoreCase(response[0])) return null;

           id = new JSONObject(response[1]).getString("id");
        }catch(Exception e){ Log.e("CardData", String.format("suiteCreateAccount; E - %s", e.getMessage())); return null; }
		
       
		return id;
	}
	
	private boolean  sendToSuiteCrm(Context ctx, String user, String pass, String url, String assignUserId) throws Exception{
		   String  crmLogon = Crm.suiteLoginCrm(ctx, user, pass, url, true);
		   if(!TextUtils.isEmpty(crmLogon))
			   Log.d("CardData", "sendToSuiteCrm; session opened", 5);
		  
		   else return false;
		    
		   String id, middleName = "";
		   JSONObject jso = new JSONObject();
		   boolean isLead = Crm.isLeadNeedSave(ctx);
		   if(cstmItemsList!=null){
			    
				 if(cstmFieldItem==0)isLead=true;else isLead=false; //item 0 - default lead item
				
				 JSONObject jsoCstmVl = getMapFieldValue(ctx, this.getField("DescrWithoutUrls",0),","); 
				 if(!testCstmMandatoryField(ctx, jsoCstmVl, new String[]{"assigned_user_id"}))return false;
				
				 if(jsoCstmVl==null) {ErrorLog.set(0, "",ctx.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);return false;}
				 
				 Log.d("CardData", "sendToSuiteCrm; getMapFieldValue = " + jsoCstmVl.toString(), 5);
				 
				 for(int i=0;i<cstmItemsList.size();i++){
					   
					  if(cstmItemsList.get(i) instanceof SettingItemView){
						    SettingItemView siv = (SettingItemView) cstmItemsList.get(i);
						    JSONObject jfs = siv.succGetFieldSet(); 
						    if(jfs==null) {Log.e("CardData", "sendToSuiteCrm; set error skip!!! "); continue;}
						    
						    if(jfs.optBoolean("ignore", false)) continue;
						    
						    String crmFld = jfs.optString("crm_field", "");
						    if(TextUtils.isEmpty(crmFld)){Log.e("CardData", "sendToSuiteCrm; crmFld empty!!! "); continue;}
							
						    String val = jsoCstmVl.optString(crmFld, "");
					
							if(val.contains("!#!")) val = val.replaceAll("!#!", " ");
							
							
						    if("assigned_user_id".equalsIgnoreCase(crmFld))
						    	val = assignUserId;
						    
						    if(TextUtils.isEmpty(val))continue;
						    
						    
						    if("account_id".equalsIgnoreCase(crmFld)){
						       val = suiteGetCompanyId(ctx, val, crmLogon);
						       if(TextUtils.isEmpty(val))
						    	   continue;
						    }
					       
							JSONArray jsa = jsoCstmVl.optJSONArray(crmFld + "_serv\u0456ce");
							
							if(jsa != null){
								 JSONObject jso2 = jsa.optJSONObject(0);
								 if(jso2 != null)
								 if("multienum".equalsIgnoreCase(jso2.optString("crm_type"))){
									
									String VV[] = val.split(",");
									String tmpVal = "";
									String sep = "";
									
									for(int it=0;it<VV.length;it++){
										if(it>0)
											sep = ",";
										tmpVal = String.format("%s%s^%s^", tmpVal, sep, VV[it]);
									}
			
									val = tmpVal;
								 }
							}
							
							jso.put(crmFld, val);
						    
				 }}
		   }else{
		   
				    for(int i=0;i<bcrFieldsForSuiteCrm.length;i++){
					   
					   String V = getField(bcrFieldsForSuiteCrm[i],0);
					   
					   if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("MiddleName")){
						    middleName=V;
						    continue;
					   }
					   
					   if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("FirstName"))
						   if(!TextUtils.isEmpty(middleName))
							   V = String.format("%s %s", V, middleName).trim();
							  
					   
					   if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("Company")){
						   if(!TextUtils.isEmpty(V)){
						    if(isLead){
						    	jso.put( "account_name", V);
						    }else{
						       id = suiteGetCompanyId(ctx, V, crmLogon);
						       if(!TextUtils.isEmpty(id))
							   jso.put( "account_id", id);
						}}}else{
							   if(!TextUtils.isEmpty(V))
						           jso.put(crmFieldsForSuiteCrm[i],V);
					}}
					
				   jso.put("assigned_user_id",assignUserId);
				   
				   if(Utils.isCampaign(ctx)){
					   String tmpV=Crm.getTmp2Value(ctx,"campaign_id");
					   if(!TextUtils.isEmpty(tmpV))
						   jso.put("campaign_id", tmpV);
				   }
				   
				   jso.put("lead_source","BCR");
				   jso.put("status", "New");
    	   }
		   	
		   String sJSO; 
		   
	   	          id = isLead ? "Leads" : "Contacts";
	   	
		   JSONObject jso2 = new JSONObject();
			      jso2.put("session", crmLogon);
			      jso2.put("module",  id);
			      jso2.put("name_value_list", jso);
				
			      sJSO = jso2.toString();
	    
		   String apiUrl = Crm.getSuiteCrmApiUrl(url);
		   
		   Log.d("CardData", "sendToSuiteCrm; name_value_list = " + jso.toString(), 5);
	       
		   String[] response = Crm.suiteRequest(ctx, RestClient.POST_JSON_METHOD, apiUrl, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
	       if (response == null)
	          return false;
	       
		   JSONObject jso3 = null;
           try{
	          if (!"200".equalsIgnoreCase(response[0])) return false;
           
        	  jso3 = new JSONObject(response[1]);
        	  
	          String crmSaveID=jso3.getString("id");
	          
	          if(TextUtils.isEmpty(crmSaveID))return false;
	 
	          String att = getField("Attach", 0);
           
	          if(!TextUtils.isEmpty(att)){
	        
		         JSONArray jsa = new JSONArray(att);  
		         
		         if(jsa.length()>0){
		    	    for(int i=0;i<jsa.length();i++){
		    		   JSONObject j = jsa.getJSONObject(i);
		    		   if(j==null){Log.e("CardData", "sendToSuiteCrm; attach file null json: item " + i); continue;}
		    		   suiteAttachFile(ctx, crmLogon, assignUserId, url, j.optString("filePath"), String.format("file_%d.",i), crmSaveID, j.optString("cardNote"), isLead);
		    	}}
	          }
	          
	       }catch(Exception e){
	    	   if(jso3 != null)
	    		   ErrorLog.set(0, jso3.optString("name"), jso3.optString("description"), false, ErrorLog.TypeTask.SAVE);
	        	return false;
	       }
		
		return true;
	}
	
	
	private boolean testCstmMandatoryField(Context ctx, JSONObject jsoCstmVl, String[] exeptMand){
		try{
	
		 for(int i=0;i<cstmItemsList.size();i++){
			   
			  if(cstmItemsList.get(i) instanceof SettingItemView){
				 
					 SettingItemView siv = (SettingItemView) cstmItemsList.get(i);
					 
					 String editTxt = siv.getEditText();  
					 
					 JSONObject jfs = siv.succGetFieldSet(); 
					  
					 if(jfs==null) continue;  
					  
					 if("enumeration".equalsIgnoreCase(jfs.optString("type", ""))){
						   editTxt = jfs.optString("defaultValue", "");
					 }
					  
					if(!TextUtils.isEmpty(editTxt)) continue;
					
					 if(jfs.optBoolean("ignore", false)) continue;
					 if(jfs.optBoolean("mandatory", false)){
						    String cType = jfs.optString("crm_type");
						    
						    String crmFld = jfs.optString("crm_field");
						    
						    if(TextUtils.isEmpty(crmFld))continue;
						    
						    if(exeptMand!=null){ //ignore mandatory fields
						    	boolean fnd = false;
						    	for(int j=0;j<exeptMand.length;j++){
						    		if(crmFld.equalsIgnoreCase(exeptMand[j])){
						    			fnd=true;
						    			break;
						    		}
						    	}
						    	
						    	if(fnd) continue;
						    }
						    
						    
						    editTxt = "";
						    
						    if(jsoCstmVl!=null)
						       editTxt = jsoCstmVl.optString(crmFld, "");
						    
						    if(TextUtils.isEmpty(editTxt)){
						    	
						    	String crm_lbl = jfs.optString("ocrLabel", "");
						    	
						    	      if(TextUtils.isEmpty(crm_lbl)) crm_lbl = jfs.optString("crm_label", "");
						    	
						    	      String err = ctx.getString(R.string.fill_mandatory_fields_msg);
						    	
						    	      if(!TextUtils.isEmpty(crm_lbl)) err += "\n[" + crm_lbl + "]";
						    	
						    	ErrorLog.set(0, err,"", true, ErrorLog.TypeTask.SAVE);
						    	Log.e("CardData", "testCstmMandatoryField; error " +  err);
						    	return false;
			}}}}		
		}catch(Exception e){Log.e("CardData", "testCstmMandatoryField; E: " + e.getMessage()); return true;}
		return true;
	}

	public JSONObject getMapFieldValue(final Context ctx, String descr, final String delimiter){
		JSONObject jso = new JSONObject();
		
		try{
		 String ES="";

		 JSONObject jsoDescr = null;
		 String crmFieldDescr= "";
		 
		 for(int i=0;i<cstmItemsList.size();i++){
		   String edittxt, crmFld, f, crm, key;
		   
		   if(cstmItemsList.get(i) instanceof SettingItemView){
			 
		 SettingItemView siv = (SettingItemView) cstmItemsList.get(i);
			 
		 edittxt = siv.getEditText();
		 
		 key = siv.getLayoutTag();
		 
		 if(TextUtils.isEmpty(key)) {Log.e("CardData", "getMapFieldValue; empty TAG: item " + i); continue;}
		 
		 JSONObject jsonItem = new JSONObject(key);
		 
		 if(jsonItem.optBoolean("ignore", false)) {Log.e("CardData", "getMapFieldValue; Ignored item " + key); continue;}
		 
		 f = jsonItem.optString("field", "");
		 crmFld = jsonItem.optString("crm_field", "");
		 
		 if(TextUtils.isEmpty(crmFld)) {Log.e("CardData", "getMapFieldValue; Error empty CRM Field: " + key); continue;}
		 
		 boolean isDescr = false;
		 if("Description".equalsIgnoreCase(f)){
		   
				if(jsoDescr == null)
				   jsoDescr = new JSONObject(jsonItem.toString());
				 
				 crmFieldDescr = crmFld;
				 
		   isDescr = true;
		 }
		 
		 ES = jso.optString(crmFld, "");
		 
		 
		 boolean  isEnum = "enumeration".equalsIgnoreCase(jsonItem.optString("type", ""));
		 if(TextUtils.isEmpty(edittxt) && isEnum)
			  edittxt = "1";
		 
		 
		 if("tp_campaign".equalsIgnoreCase(jsonItem.optString("crm_type", "")))
			 edittxt =  Crm.getTmp2Value(ctx, "campaign_id");
		 
		 if(TextUtils.isEmpty(edittxt)) continue;
		 
         if(isEnum){// ENUM: the value is built from the options matched in the default value
    	  String defVal = jsonItem.optString("defaultValue", "");
    	  
    	  JSONArray jsa = jsonItem.optJSONArray("options");
    	  
    	  if(jsa == null) {Log.e("CardData", "getMapFieldValue; Error empty OPTIONS Arr: " + key); continue;}
    		   
    	  edittxt = "";
    	  boolean find=false;
    	  	    for(int i2=0; i2 < jsa.length(); i2++) {
    	    		JSONObject jsonObj = jsa.optJSONObject(i2);
    	    		if(jsonObj == null) continue;
    	    		
    	    		crm = getCustFieldValueFromEnum(jsonObj.optString("name"), defVal);
    	    		
    	    		if(!TextUtils.isEmpty(crm)){
    	    			edittxt = String.format("%s%s%s", edittxt, TextUtils.isEmpty(edittxt) ? "" : delimiter, crm);
    	    			find = true;
    	    		}
    	  }
    	  
    	  if(!find) {Log.e("CardData", "getMapFieldValue; Error OPTIONS Arr dnt find val: " + defVal); continue;}
         }
         
   	     if(!TextUtils.isEmpty(ES)){
   	    	 if(isDescr)
   	    		 edittxt = String.format("%s%s%s", edittxt, ";", ES);
   	    	 else
   	    		 edittxt = String.format("%s%s%s", ES, isEnum ? ";" : "!#!", edittxt);
   	     }
   	     
		     jso.put(crmFld, edittxt);
		 
			JSONArray jsa = jso.optJSONArray(crmFld + "_serv\u0456ce");
			if(jsa == null) jsa = new JSONArray();

			jsa.put(jsa.length(), new JSONObject(jsonItem.toString()));
		    jso.put(crmFld + "_serv\u0456ce", jsa);
	     }
	  }
		 
	  if(!TextUtils.isEmpty(descr)){
	   
		 if(TextUtils.isEmpty(crmFieldDescr))
		  Log.e("CardData", "getMapFieldValue;dont seek descr ocr field");
		 else {
			 
		  	 ES = jso.optString(crmFieldDescr, ""); 
			 
		     String crm = TextUtils.isEmpty(ES) ? "" : ES + ";\n";
			 
			 jso.put(crmFieldDescr, String.format("%s%s", crm, descr));
			 
			 if(jso.optJSONArray(crmFieldDescr + "_serv\u0456ce")==null) {
				  JSONArray jsa = new JSONArray();
				  if(jsoDescr!=null){ 
				  jsa.put(jsa.length(), jsoDescr);
				  jso.put(crmFieldDescr + "_serv\u0456ce", jsa);
		}}}  }
		}catch(Exception e){Log.e("CardData", "getMapFieldValue; E: " + e.getMessage()); return null; }
		
		return jso;
	}
	
	private String getCustFieldValueFromEnum(String strInput, String defaultValue){
		String out = "";
		
		if(TextUtils.isEmpty(defaultValue)) return out;
		
		
		int   i =  0;
		boolean dobj=true;
		JSONObject jsoObj = null;
		JSONArray  jsaObj = null;
		
		try{
		 jsoObj = new JSONObject(defaultValue);
		 dobj = false;
		}catch(Exception e){}
		
		try{
		if(dobj){
		   jsaObj = new JSONArray(defaultValue);
		}else{
		   return jsoObj.getString("label").equalsIgnoreCase(strInput) ? jsoObj.getString("value") : "";
		}
		
	    while(i < jsaObj.length())
	    {
	       JSONObject jsonObj = jsaObj.getJSONObject(i);
	       if(jsonObj.getString("label").equalsIgnoreCase(strInput))
	            return jsonObj.getString("value");
	      
	       ++i;
	    }
	  }catch(Exception e){Log.e("CardData", "getCustFieldValueFromEnum; E: " + e.getMessage());}
		return out;
	}
	
	private String[] suiteRequestSendFile(Context ctx, String requestUrl, String JSON){
		RestClient client = new RestClient(requestUrl);
		   client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		           try{
		        	   client.setJSON("method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" + URLEncoder.encode(JSON,"UTF-8"));
		        	  
		                  client.setUsedSelfSignedCertificat(true);
		            	  client.execute(RestClient.POST_JSON_METHOD);
		                  String response = client.getResponse();
		            int responseStatus = client.getResponseCode();
		           
		            Log.d("CardData", "suiteRequestSendFile;  code: " + responseStatus + ";  response = " + Utils.subStr(response,10000,true), 5);
			        return new String[] {"" + responseStatus, response};
		            
		           }catch(Exception e){Log.e("CardData", "suiteRequestSendFile; E: " + e.getMessage()); }
		
		return null;
	}
	
	private boolean suiteAttachFile(Context ctx, String crmLogon, String assignedUserId, String url, String filePath, String FilePrefix, String idBean, String sNote, boolean lead) throws Exception{
		
		
		if(TextUtils.isEmpty(crmLogon))
		   return  false;
		
		try{
		      String fileBody = Utils.fileToBase64(filePath);
		      
		      if(TextUtils.isEmpty(fileBody))
		    	  return false;
		      
		      JSONObject jso = new JSONObject();
        		     jso.put("assigned_user_id", assignedUserId);
        		     if(lead){
        		    	 jso.put("lead_id", idBean);
        		    	 jso.put("parent_id", idBean);
        		    	 jso.put("parent_type", "Leads");
        		     }else{
        		         jso.put("contact_id", idBean);
        		     }
        		     jso.put("name", "BCR file");
        		     jso.put("description", sNote);
        		
        		JSONObject jso2= new JSONObject();
 			           jso2.put("session", crmLogon);
 			           jso2.put("module_name", "Notes");
 			           jso2.put("name_value_list", jso);
 			       
		       String sJSO = jso2.toString();       
		        	      url = Crm.getSuiteCrmApiUrl(url);
		        Log.d("CardData", "suiteAttachFile; name_value_list = " + jso.toString(), 5);
		        String[]  response = Crm.suiteRequest(ctx, RestClient.POST_JSON_METHOD, url, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
		 		    if (!"200".equalsIgnoreCase(response[0])) return false;
		   
		 		JSONObject jso3 = new JSONObject(response[1]);
		 		String id = jso3.getString("id");
		 		
		 		jso = new JSONObject();
		 			jso2 = new JSONObject();
		 			  jso2.put("id", id);
		 		      jso2.put("filename", FilePrefix + Utils.getFileExt(filePath));
		 		      jso2.put("file", fileBody);
		 		      
		 		      jso.put("session", crmLogon);
		 		      jso.put("note", jso2);
		 		      
		 		 
		 		String fileJson = jso.toString();
		 		String noteJson = jso2.toString();
		 		
		 		Log.d("CardData", "suiteAttachFile; fileData = " + ((noteJson.length() > 140) ? noteJson.substring(0,140) : noteJson), 5);
		 		
		 		String[] responseA = suiteRequestSendFile(ctx, url, fileJson);	 		
		 		
		 		if(!responseA[0].equals("200")) return false;
				
				if(responseA[1] == null) return false;
				
				return true;
		 	    
		}catch(Exception e){Log.e("CardData", String.format("suiteAttachFile; E: %s", e.getMessage()));}
		
		return false;
	 }
	
	private String getDescriptionFieldName(){
		 String res = "";
		 try{
		 for(int i=0;i<cstmItemsList.size();i++){
           if(cstmItemsList.get(i) instanceof SettingItemView){
              SettingItemView siv = (SettingItemView) cstmItemsList.get(i);
			  String key = siv.getLayoutTag();
			  if(!TextUtils.isEmpty(key)){
			    JSONObject jsonItem = new JSONObject(key);
			    String ocrfld = jsonItem.optString("field", "");
				String crmFld = jsonItem.optString("crm_field", "");
				if(TextUtils.isEmpty(crmFld)) {Log.e("CardData", "getDescriptionFieldName; Error empty CRM Field: " + key); continue;}
				 if("Description".equalsIgnoreCase(ocrfld))
				   return crmFld;
		   }}
		 } }catch(Exception e){Log.e("CardData", "getDescriptionFieldName; E: " + e.getMessage());}
		
		return res;
	}

    /*
     * Sends one card to a Salesforce-style REST API as a lead or a contact, then optionally adds a
     * reminder task, a campaign membership and file attachments. sendToSalesForceCrm builds the JSON
     * body in one of two ways: from the custom field entries in cstmItemsList, or through
     * getSalesForceDataJson. It posts the body to the sobjects endpoint and reads back a pair of
     * status code and body. Errors go to ErrorLog. The method calls itself again after a token refresh
     * on a 401 session error, or after adding a rejected field to arrExcludeSalesForceFld, which keeps
     * its entries across those retries.
     */

    private boolean sendToSalesForceCrm(Context context, String crmLogin, String crmPassword, String crmRedirectURI) throws Exception {

        boolean isSalesForceInpersonal = Utils.isSalesForceNewAuthorize(context);

        // With the new authorization flow the stored key is reused; otherwise a token is requested
        // with the login, password and redirect URI. An empty token ends the send with false.
        String token = ((isSalesForceInpersonal)? Crm.getCrmKey(context) : Crm.salesForceCrmGetToken(context, crmLogin, crmPassword, crmRedirectURI));
        if(TextUtils.isEmpty(token))
            return false;

        Log.d("CardData", "sendToSalesForceCrm; token received", 5);

        boolean bIsLeadNeedSave = Crm.isLeadNeedSave(context);

        JSONObject jsonData;
		String descriptionValue;
		String descriptionField;

		// Cstm Fields

		if(cstmItemsList != null){
			// bIsLeadNeedSave is recomputed here, so on this path the preference read above has no
			// effect.
			bIsLeadNeedSave = cstmFieldItem == 0;

			descriptionField = getDescriptionFieldName();

			// The value stored under "DescrWithoutUrls" is split on ';' by getMapFieldValue into a
			// JSON object, which is later looked up by each entry's crm_field.
			String mulitFieldsList = getField("DescrWithoutUrls", 0 );
			JSONObject item = getMapFieldValue( context, mulitFieldsList, ";" );
			// The mandatory field test runs before the null check below, so it may receive a null
			// item.
			if( !testCstmMandatoryField( context, item, null ) ){
				return false;
			}

			if( item == null ) {
				ErrorLog.set( 0, "", context.getString( R.string.err_handle_cstm_field_value ), true, ErrorLog.TypeTask.SAVE );
				return false;
			}

			Log.d( "CardData", "sendToSalesForceCrm; getMapFieldValue = " + item.toString(), 5 );

			jsonData = new JSONObject();
			descriptionValue = "";
			String additionalEmails = "";
			for( int x = 0; x < cstmItemsList.size(); x++ ) {
				if (cstmItemsList.get(x) instanceof SettingItemView) {
					SettingItemView item_view = (SettingItemView) cstmItemsList.get(x);

					JSONObject field_set = item_view.succGetFieldSet();
					if (field_set == null) {
						Log.e("CardData", "sendToSalesForceCrm; set error skip!!! ");
						continue;
					}

					// Entries flagged "ignore" and entries of crm_type "tp_campaign" are never
					// sent as record fields.
					if (field_set.optBoolean("ignore", false))
						continue;

					String crm_type = field_set.optString("crm_type", "");
					if ("tp_campaign".equalsIgnoreCase(crm_type))
						continue;

					String crmFld = field_set.optString("crm_field", "");
					if (TextUtils.isEmpty(crmFld)) {
						Log.e("CardData", "sendToSalesForceCrm; crmFld empty!!! ");
						continue;
					}

					// A field with no mapped value becomes "", and empty values are never put into
					// jsonData.
					String value = item.optString(crmFld, "");

					if(value.contains("!#!"))
						value = value.replaceAll("!#!", " ");

					// A non-empty description is removed from item and held back. It is written
					// once after the loop so that extra emails can be appended to it.
					if(crmFld.equalsIgnoreCase(descriptionField) && !TextUtils.isEmpty(value)){
						item.remove(crmFld);
						descriptionValue = value;
						continue;
					}

					switch(crmFld){
						case "Email":
							if (!Utils.isEmailValid(value)) {
								String[] emails = Utils.getEmailsArrFromLine(value);
								if (emails != null) {
									value = emails[0];
									if (emails.length > 1) {
										additionalEmails = context.getString(R.string.additional_email) + " ";
										for( int y = 1; y < emails.length; y++)
											additionalEmails += emails[y] + "; ";
									}
								}else{
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
							}
							break;
						case "AccountId":
							// The listed punctuation is stripped before the name is resolved to an
							// account id. If resolution returns empty, the field is left out. If
							// the value was already empty after stripping, it falls through and is
							// skipped by the emptiness check.
							value = value.replaceAll("[!{}():%^-]", "").trim();
							if(!TextUtils.isEmpty(value)) {
								value = getSalesForceAccountId(context, value, token);
								if(TextUtils.isEmpty(value))
									continue;
							}
							break;
					}

					if (!TextUtils.isEmpty(value)) {
						JSONObject objFldItem = null;
						// When several metadata entries exist, the one whose "field" equals crmFld
						// wins. Otherwise the entry with the greatest "length" is used, and with
						// ">=" the later entry wins a tie. For example, lengths 40 and 80 with no
						// name match select the 80 entry.
						JSONArray arrFlds = item.optJSONArray( crmFld + "_serv\u0456ce");
						if(arrFlds != null) {
							if (arrFlds.length() > 1) {
								// prefer the entry for this field, otherwise the longest one
								int maxFldLenght = 0;
								JSONObject maxFldItem = null;
								for (int g = 0; g < arrFlds.length(); g++) {
									JSONObject iFld = arrFlds.optJSONObject(g);
									if (iFld != null) {
										String fld = iFld.optString("field");
										int iFldLen = iFld.optInt("length", 0);
										if (iFldLen >= maxFldLenght) {
											maxFldLenght = iFldLen;
											maxFldItem = iFld;
										}
										if (crmFld.equalsIgnoreCase(fld)) {
											objFldItem = iFld;
											break;
										}
									}
								}
								if (objFldItem == null)
									objFldItem = maxFldItem;
							} else
								objFldItem = arrFlds.optJSONObject(0);
						}

						if( objFldItem != null ){
							int MaxSize = objFldItem.optInt("length", 0);
							// A limit of 0 means no cut. Otherwise an over-long value is cut to
							// MaxSize characters, so an 80-character value with a limit of 40
							// keeps 40.
							if(MaxSize > 0 && value.length() > MaxSize){
								Log.e("CardData", "sendToSalesForceCrm; Warning: cut field: " + crmFld, 5);
								value = value.substring(0, MaxSize);
							}

							String fieldType = objFldItem.optString("crm_type");
							// For boolean fields, only "Yes" in any case becomes true; any other
							// text is sent as false. The value is stored as a JSON boolean rather
							// than a string.
							if("boolean".equalsIgnoreCase( fieldType )){
								value = value.equalsIgnoreCase("Yes")? "true" : "false";
                                jsonData.put(crmFld, value.equalsIgnoreCase("true"));
								continue;
							}
						}

						jsonData.put(crmFld, value);
					}
				}
			}

			// additionalEmails is appended after the held description, then the result is trimmed.
			// If both are empty, the description field is not sent.
			descriptionValue += " " + additionalEmails;
			descriptionValue = descriptionValue.trim();
			if(!TextUtils.isEmpty(descriptionValue))
				jsonData.put(descriptionField, descriptionValue);
		} else {

		// Default Fields

			if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
				// The two mapping arrays are paired by index, so a length mismatch stops the send
				// before any request is made.
				Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
				return false;
			}

            ErrorLog.Clear();
            jsonData = getSalesForceDataJson(context, bIsLeadNeedSave, token);
            if (jsonData == null)
                return false;

            // Stops without sending while the authorization launch flag is set.
            if (Utils.isLaunchAuthorize(context)) {
                // show auth
                return false;
            }

            if (!bIsLeadNeedSave) {
                // For contacts the token is obtained again after building the data.
                // getSalesForceDataJson received the earlier token.
                token = ((Utils.isSalesForceNewAuthorize(context)) ? Crm.getCrmKey(context) : Crm.salesForceCrmGetToken(context, crmLogin, crmPassword,
                        crmRedirectURI));

                if (TextUtils.isEmpty(token))
                    return false;
            }

            // The description is kept so that the attachment update below can write the old text
            // followed by the attachment links.
            descriptionValue = jsonData.optString("Description");
            descriptionField = "Description";
        }

        String urlApi = "services/data/v20.0/";
        // Example endpoint path: "services/data/v20.0/sobjects/lead/" for a lead, "…/contact/" for
        // a contact.
        urlApi += String.format("sobjects/%s/", ((bIsLeadNeedSave) ? "lead" : "contact"));

        String urlApiSave = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), urlApi);

        Log.d("CardData", "sendToSalesForceCrm; url = " + urlApiSave + "; jsonData = " + jsonData.toString(), 5);

        ErrorLog.Clear();
        // response[0] holds the status code as text and response[1] the body. A null result ends
        // the send with false.
        String[] response = Crm.salesforceRequest(context, token, urlApiSave, RestClient.POST_JSON_METHOD, jsonData.toString(), true);
        if (response == null)
            return false;

        int responseCode = Utils.strToInt(response[0], 0);
        String responseJsonStr = response[1];

        // 201 is the only code treated as created. Its body is read for "success" and "id".
        if (responseCode == 201) {
            if (TextUtils.isEmpty(responseJsonStr))
                return false;

            JSONObject responseJson = new JSONObject(responseJsonStr);
            if (responseJson.getBoolean("success")) {
                if (arrExcludeSalesForceFld != null)
                    Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);

                String crmId = responseJson.optString("id");
                if (crmId == null)
                    return false;

                // The reminder, campaign and attachment steps only log their own failures; the
                // method still returns true.
                if (Utils.isRemainder(context))
                    remindSalesForceCreate(context, token, crmId);

                if (Utils.isCampaign(context))
                    addContactToCampaign(context, token, crmId, bIsLeadNeedSave);

                // "Attach" holds a JSON array of objects with "filePath" and "cardNote". Item x is
                // uploaded under the name "<cardNote>_<x>." followed by what getFileExt returns.
                String attachFld = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFld)) {
                    try {
                        JSONArray arrAttch = new JSONArray(attachFld);
                        boolean needUpdateAttachInDescription = false;
                        JSONObject item;
                        for (int x = 0; x < arrAttch.length(); x++) {
                            item = arrAttch.getJSONObject(x);
                            if (item != null) {
                                String attachUrl = salesForceAttachFiles(context, token, item.optString("filePath"), String.format("%s_%d.", item.optString("cardNote"), x), crmId, bIsLeadNeedSave);
                                if (TextUtils.isEmpty(attachUrl)) {
                                    Log.e("CardData", "sendToSalesForceCrm; attach file Error item " + x);
                                    // An empty crm_path marks a failed upload, so
                                    // getPartDescrAboutAttach leaves that item out.
                                    item.put("crm_path", "");
                                    showToastAttachError(context);
                                    continue;
                                }

                                item.put("crm_path", attachUrl);
                                needUpdateAttachInDescription = true;
                            } else
                                Log.e("CardData", "sendToSalesForceCrm; attach file null json: item " + x);
                        }

                        // The description is patched only if at least one upload produced a URL.
                        if (needUpdateAttachInDescription && !salesforceUpdateDescription(context, token, descriptionField, crmId, getPartDescrAboutAttach(arrAttch), bIsLeadNeedSave, descriptionValue))
                            Log.e("CardData", "sendToSalesForceCrm attach descr update Er");
                    } catch (Exception e) {
                        // Any failure while parsing or uploading attachments is logged, and the
                        // save still counts as done.
                        Log.e("CardData", "sendToSalesForceCrm; E56: " + e.getMessage());
                    }
                }

                return true;
            }

            // A 201 with "success" false is read as an error object with "message" and "code".
            JSONObject jsonError = responseJson.getJSONObject("error");
            String errmes = jsonError.optString("message");
            String erCode = jsonError.optString("code");

            ErrorLog.set(responseCode, erCode, errmes, false, ErrorLog.TypeTask.SAVE);

            Log.e("CardData", "sendToSalesForceCrm; Error code: " + erCode + "; message: " + errmes, 5);
        } else if (Utils.isSalesForceNewAuthorize(context) && (responseCode == 401) && (responseJsonStr.contains("INVALID_SESSION_ID") || responseJsonStr.contains("INVALID_HEADER_TYPE"))) {
            // Only on the new authorization flow, and only for these two 401 session errors.
            // newToken itself is not passed; the repeated call obtains its token again at the top.
            String newToken = Crm.salesForceCrmGetTokenNew(context, crmRedirectURI);

            if (TextUtils.isEmpty(newToken))
                return false;

            return sendToSalesForceCrm(context, crmLogin, crmPassword, crmRedirectURI);
        } else {
            try {
                // Any other status is expected to carry an array whose first object has
                // "errorCode" and "message". A missing part throws, and the exception message is
                // then recorded instead.
                JSONArray jsonResponse = new JSONArray(responseJsonStr);
                JSONObject item = jsonResponse.getJSONObject(0);

                if (item == null)
                    throw new Exception("Error read JObject!");

                String erCode = item.optString("errorCode", "");
                if (TextUtils.isEmpty(erCode))
                    throw new Exception("Error read errorCode");

                String erMessage = item.optString("message", "");
                if (TextUtils.isEmpty(erMessage))
                    throw new Exception("Error read message");

                if (responseCode == 400) {
                    if ("INVALID_FIELD".equalsIgnoreCase(erCode)) {
                        // The name derived from the message with this pattern is added to the
                        // exclusion list. If it was newly added, the whole send is repeated;
                        // otherwise the error is recorded and false is returned.
                        String invalidField = Utils.hidePartStr(erMessage, "(.*\\')(\\w+)\\'.*$", 1, "").trim();
                        if (!TextUtils.isEmpty(invalidField)) {
                            // addFieldToExcludeArrSalesForce refuses duplicates and stops adding
                            // once the list holds 11 names, which limits how many times this path
                            // can repeat the send.
                            if (addFieldToExcludeArrSalesForce(invalidField))
                                return sendToSalesForceCrm(context, crmLogin, crmPassword, crmRedirectURI);

                            ErrorLog.set(responseCode, erCode, erMessage, true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(erCode) && !CrmData.isMultiMode()) {
                        // Outside multi mode, an integrity error is prefixed with the custom
                        // fields setting title, separated by a blank line.
                        erMessage = String.format("%s\n\n%s", context.getString(R.string.setting_cust_fields), erMessage);
                    }
                }

                String[] msg_details = Utils.getSmartDescriptionError(context, "salesforcecrm", responseCode, erCode, erMessage);

                // The third element is compared as the text "true" to get the flag passed to
                // ErrorLog.
                ErrorLog.set(responseCode, msg_details[0], msg_details[1], msg_details[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } catch (Exception e) {
                ErrorLog.set(responseCode, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);

                Log.e("CardData", String.format("sendToSalesForceCrm; Error code: %d; message: %s", responseCode, e.getMessage()));
            }
        }

        return false;
    }

	/**
	 * Groups the uploaded links by consecutive cardNote, compared case-insensitively. For notes A,
	 * A, B with links u1, u2, u3 it returns "A: u1, u2;\rB: u3". A note that repeats after a
	 * different one starts a new group, and any exception yields "".
	 */
	private String getPartDescrAboutAttach(JSONArray arrAttch) {
		String part = "";
		try{
			String lastCardNote = "";
			for (int x = 0; x < arrAttch.length(); x++) {
				JSONObject item = arrAttch.getJSONObject(x);
				if(item != null){
					String crm_path = item.optString("crm_path");
					if(!TextUtils.isEmpty(crm_path)){
						String cardNote = item.optString("cardNote");
						if(cardNote.equalsIgnoreCase(lastCardNote)){
							part = String.format("%s, %s", part, crm_path);
						}else{
							lastCardNote = cardNote;
							String separator = (TextUtils.isEmpty(part)) ? "" : ";\r";
							part = String.format("%s%s%s: %s", part, separator, cardNote, crm_path);
						}
					}
				}
			}
		}catch (Exception e){
			Log.e("CardData", String.format("getPartDescrAboutAttach; E: %s", e.getMessage()));
			part = "";
		}

		return part;
	}

    /**
     * Returns a URL built from the CRM base URL and the new attachment id, or "" when there is no
     * token, the file gives no Base64 text, the status is not 201, or anything throws.
     */
    private String salesForceAttachFiles(Context context, String token, String filePath, String fileName, String CrmId, boolean isLead){
		if(TextUtils.isEmpty(token))
			return "";

		String fileBas64 = Utils.fileToBase64(filePath);
		if(TextUtils.isEmpty(fileBas64))
			return "";

		// The attachment is linked to the saved record through its ParentId.
		String data = "ParentId";

		JSONObject obj = new JSONObject();
		try {
			obj.put(data, CrmId);
			obj.put("Name", fileName + Utils.getFileExt(filePath));
			obj.put("body", fileBas64);

			String urlCreateAttach = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", "Attachment"));
			Log.d("CardData", "addFileToContactInSalesForceCrm; url = " + urlCreateAttach, 5);

			String[] response = Crm.salesforceRequest(context, token, urlCreateAttach, RestClient.POST_JSON_METHOD, obj.toString(), true);
			if(response == null)
				return "";

			int responseCode = Utils.strToInt(response[0], 0);
			String responseJson = response[1];
			if( responseCode == 201) {
				JSONObject json = new JSONObject(responseJson);
				if (json.getBoolean("success")) {
					String Id = json.getString("id");
					urlCreateAttach = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), Id);
					Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url = " + urlCreateAttach, 2);

					return urlCreateAttach;
				}
			}
		}catch (Exception e){
			Log.e("CardData", String.format("addFileToContactInSalesForceCrm; E: %s", e.getMessage()));
		}

		return "";
    }

	/**
	 * Replaces the description with oldDescr, a carriage return, and addDescr. The update is sent
	 * with an _HttpMethod parameter of PATCH, and only a 204 response counts as success. The
	 * declared JSONException can come from building the body.
	 */
	public boolean salesforceUpdateDescription(Context context, String token, String descriptionField, String ContactId, String addDescr, boolean isLead, String oldDescr) throws JSONException {
		if(TextUtils.isEmpty(token))
			return false;

		String urlApiSave = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", ((isLead) ? "lead" : "contact") + "/" + ContactId));

		JSONObject obj = new JSONObject();
		obj.put(descriptionField, oldDescr + "\r" + addDescr);

		Log.d("CardData", "salesforceUpdateDescription; url = " + urlApiSave, 5);
		Log.d("CardData", "salesforceUpdateDescription; new path = " + addDescr, 5);

		RestClient client = new RestClient(urlApiSave);
		client.setEnableTLS_1_1(true);
		client.addHeader("Content-Type", "application/json");
		client.addHeader("Authorization", "Bearer " + token);
		client.addParam("_HttpMethod", "PATCH");
		client.setJSON(obj);
		try {
			client.execute(RestClient.POST_JSON_METHOD);
		} catch (Exception e) {
			Log.e("CardData", "salesforceUpdateDescription; E: " + e.getMessage());
			return false;
		}
		Log.d("CardData", "salesforceUpdateDescription; code - " + client.getResponseCode(), 5);

		if (client.getResponseCode() == 204)
			return true;

		return false;
	}

	/**
	 * Creates a task linked to the saved record through WhoId, due remind_task_value minutes from
	 * now; a negative setting counts as 0. All errors are only logged.
	 */
	private void remindSalesForceCreate(Context context, String token, String CrmContactId){
		JSONObject jsonRequest;

		try {
			jsonRequest = new JSONObject();
			jsonRequest.put("Priority", "Normal");
			jsonRequest.put("Status", "Not started");

			String descrOfRemind = Crm.getPrefsByKey(context, "remind_descr");
			if(!TextUtils.isEmpty(descrOfRemind))
				jsonRequest.put("Description", descrOfRemind);

			jsonRequest.put("WhoId", CrmContactId);
			jsonRequest.put("Subject", context.getString(R.string.remind_subj));

			Calendar currentDT = Calendar.getInstance();

			int remindTaskValue = Crm.getIntPrefsByKey(context, "remind_task_value");
			remindTaskValue = (remindTaskValue < 0) ? 0 : remindTaskValue;
			// The 60L makes the product long, so a large minute count cannot overflow int
			// arithmetic.
			long remindDateTime = currentDT.getTimeInMillis() + remindTaskValue * 60L * 1000L;  // in ms

			jsonRequest.put("IsReminderSet", true);
			SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The UTC time "yyyy-MM-dd HH:mm:ss" has its single space replaced with 'T' for
			// ReminderDateTime. For ActivityDate the time part is dropped, keeping only the date.
			// For example, 90 minutes after 10:00 UTC gives a ReminderDateTime ending in
			// "T11:30:00".
			jsonRequest.put("ReminderDateTime", gmtFormat.format(new Date(remindDateTime)).replaceAll("[\\s]", "T"));
			jsonRequest.put("ActivityDate", gmtFormat.format(new Date(remindDateTime)).replaceAll("(\\s\\S+)$", ""));

			String urlCreateContactSave = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "task"));
			Log.d("CardData", "remindSalesForceCreate; url = " + urlCreateContactSave + "; jsonData = " + jsonRequest.toString(), 5);

			Crm.salesforceRequest(context, token, urlCreateContactSave, RestClient.POST_JSON_METHOD, jsonRequest.toString(), true);
		}catch (Exception e){
			Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
		}
	}
	
	/**
	 * Adds the saved record to the campaign stored under "campaign_id", linked as LeadId or
	 * ContactId with status "Sent". It does nothing without a token or a campaign id.
	 */
	private void addContactToCampaign(Context context, String token, String CrmContactId, boolean isLead){
		if(TextUtils.isEmpty(token))
			return;

		String CampainId = Crm.getTmp2Value(context, "campaign_id");
		if(TextUtils.isEmpty(CampainId))
			return;
		
		JSONObject jsonRequest = new JSONObject();
		try{
			jsonRequest.put("CampaignId", CampainId);
			if(isLead)
				jsonRequest.put("LeadId", CrmContactId);
			else
				jsonRequest.put("ContactId", CrmContactId);
			jsonRequest.put("Status", "Sent");

			String urlCreateContactSave = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", "CampaignMember"));
			Log.d("CardData", "addContactToCampaign; url = " + urlCreateContactSave + "; jsonData = " + jsonRequest.toString(), 5);

			Crm.salesforceRequest(context, token, urlCreateContactSave, RestClient.POST_JSON_METHOD, jsonRequest.toString(), true);
		}catch (Exception e){
			Log.e("CardData", String.format("addContactToCampaign; E %s", e.getMessage()));
		}
	}
		
	/**
	 * Returns true only when the name is newly stored. It returns false for an empty name, a
	 * case-insensitive duplicate, or when the list already holds more than 10 names. Each addition
	 * copies into a one-longer array.
	 */
	private boolean addFieldToExcludeArrSalesForce(String field){
		if(TextUtils.isEmpty(field))
			return false;

		if(arrExcludeSalesForceFld == null){
			arrExcludeSalesForceFld = new String[1];
			arrExcludeSalesForceFld[0] = field;
			return true;
		}

		if(arrExcludeSalesForceFld.length > 10)
			return false;

		for( int x = 0; x < arrExcludeSalesForceFld.length; x++)
			if(field.equalsIgnoreCase(arrExcludeSalesForceFld[x]))
				return false;

		int old_len = arrExcludeSalesForceFld.length;
		String[] tmp = new String[ old_len + 1];
		System.arraycopy(arrExcludeSalesForceFld, 0, tmp, 0, old_len);
		tmp[old_len] = field;

		int new_len = old_len + 1;
		arrExcludeSalesForceFld = new String[new_len];
		System.arraycopy(tmp, 0, arrExcludeSalesForceFld, 0, new_len);
		return true;
	}

	/**
	 * Puts a backslash before every listed character, e.g. "a-b(c)" becomes "a\-b\(c\)". The
	 * backslash is handled first, so the backslashes added for later characters are not escaped a
	 * second time. Null or empty input is returned unchanged.
	 */
	private String corectionStringForSearch(String sInput) {
		char[] specialSymbols = {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')', '^', '~', '*', ':', '"', '\'', '+', '-'};

		if (TextUtils.isEmpty(sInput))
			return sInput;

		for (char specialSymbol : specialSymbols)
			sInput = corectionStrOnChar(sInput, specialSymbol);

		return sInput;
	}

	private String corectionStrOnChar(String str, char ckar) {
		int pos = str.indexOf(ckar);
		if (pos < 0)
			return str;

		// Escapes the first occurrence and recurses on the rest of the string, so every occurrence
		// is escaped and the recursion depth equals the number of occurrences.
		return String.format("%s\\%s%s", str.substring(0, pos), ckar, corectionStrOnChar(str.substring(pos + 1, str.length()), ckar));
	}

    /*
     * Turns the scanned card fields returned by getField into a new record on one of two CRM back
     * ends. For Salesforce it builds a JSON object from two parallel name tables and, for contacts,
     * links the record to a company account that it finds or creates through the search and sobjects
     * REST calls. For the BPM service it builds a lead or a contact payload. City, region and country
     * names are resolved to record ids, and any text that has no field of its own is folded into
     * Notes. Every BPM call goes through requestToBpmCrm, which adds the auth cookie and CSRF token
     * and logs in again once on a 401.
     */

    /**
     * Returns the Id of the account whose Name equals the company name, ignoring case; returns ""
     * when there is no response, no match or an empty result, and null on any exception or a
     * non-200 code.
     */
    private String searchSalesForceAccountId(Context ctx, String companyName, String accessToken) {

        try {
            // The cleaned name is used both in the FIND query and in the exact-name comparison
            // below.
            companyName = corectionStringForSearch(companyName);
            String query = "FIND {" + companyName + "} IN Name Fields RETURNING account(id,Name)";

            JSONArray paramArr = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("value", query);
            param.put("key", "q");
            paramArr.put(0, param);
            JSONObject params = new JSONObject();
            params.put("isParam", true);
            params.put("params", paramArr);

            String crmUrl = Crm.getCrmUrl(ctx);
            String urlSearch = String.format("%ssearch/", "services/data/v20.0/");
            urlSearch = Crm.getSalesForceCrmApiSaveUrl(crmUrl, urlSearch);

            Log.d("CardData", "searchSalesForceAccountId; url " + urlSearch + ";  company - " + companyName);
            String response[] = Crm.salesforceRequest(ctx, accessToken, urlSearch, RestClient.GET_METHOD, params.toString(), true);
            // An absent response counts as "not found", which makes getSalesForceAccountId go on
            // to create the account.
            if (response == null) return "";

            if ("200".equalsIgnoreCase(response[0])) {
                JSONArray arrFound = new JSONArray(response[1]);
                if (arrFound.length() == 0) return "";

                for (int i = 0; i < arrFound.length(); i++) {
                    JSONObject value = (JSONObject) arrFound.get(i);
                    String companyNameFound = value.getString("Name");
                    // The search can return partial matches, so only an exact name match (ignoring
                    // case) is accepted; for "Acme", an account named "Acme Ltd" is skipped.
                    if (companyName.equalsIgnoreCase(companyNameFound)) {
                        return value.optString("Id");
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSalesForceAccountId; E %s", e.getMessage()));
            return null;
        }
        return null;
    }

    /**
     * Creates an account with the given name and returns its id; returns "" when there is no
     * response and null on a non-201 code, on success=false or on an exception.
     */
    private String addSalesForceAccount(Context ctx, String companyName, String accessToken) {

        try {
            String crmUrl = Crm.getCrmUrl(ctx);
            String urlSearch = String.format("%ssobjects/%s/", "services/data/v20.0/", "account");
            urlSearch = Crm.getSalesForceCrmApiSaveUrl(crmUrl, urlSearch);

            JSONObject params = new JSONObject().put("name", companyName);

            Log.d("CardData", "addSalesForceAccount; url = " + urlSearch + "; jsonData = " + params.toString(), 5);
            String response[] = Crm.salesforceRequest(ctx, accessToken, urlSearch, RestClient.POST_JSON_METHOD, params.toString(), true);
            if (response == null) return "";

            // Only a 201 reply whose body has success=true yields an id.
            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject jsonRes = new JSONObject(response[1]);
                boolean isCreated = jsonRes.optBoolean("success");
                if (isCreated) {
                    return jsonRes.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount; E %s", e.getMessage()));
            return null;
        }
        return null;
    }

    /**
     * Finds or creates the account: "" for a blank name, null when the search failed, otherwise
     * the found id or the result of addSalesForceAccount.
     */
    private String getSalesForceAccountId(Context ctx, String companyName, String accessToken) {

        if (TextUtils.isEmpty(companyName.trim())) {
            return "";
        }

        // A null result means the search itself failed, so no account is created in that case;
        // this avoids making a duplicate when the lookup could not run.
        String accountId = searchSalesForceAccountId(ctx, companyName, accessToken);
        if (accountId == null) {
            return null;
        }

        if (!TextUtils.isEmpty(accountId)) {
            Log.d("CardData", String.format("getSalesForceAccountId found Id - %s", accountId));
            return accountId;
        } else {
            accountId = addSalesForceAccount(ctx, companyName, accessToken);
        }
        return accountId;
    }

    /**
     * Builds the Salesforce payload by walking the two parallel field tables; returns null when an
     * exception occurs or when the email field holds no address at all, and isLeadSave chooses
     * between lead and contact field rules.
     */
    private JSONObject getSalesForceDataJson(Context ctx, boolean isLeadSave, String accessToken) {
        Log.d("CardData", "getSalesForceDataJson; ", 5);
        boolean isExcludeFld = arrExcludeSalesForceFld != null;
        String middleName = "";
        String jobDepartment = "";
        String excludedStr = "";
        String addStr = "";
        String accountId = "";

        JSONObject jsonObject = new JSONObject();
        // fill json
        try {
            for (int i = 0; i < bcrFieldsForSalesForceCrm.length; i++) {
                String fld = getField(bcrFieldsForSalesForceCrm[i], 0);
                // MiddleName is held back and never sent on its own, and for leads JobDepartment
                // is held back too; both are merged into later fields.
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = fld;
                    continue;
                } else if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isLeadSave) {
                    jobDepartment = fld;
                    continue;
                }

                // Example: FirstName "John" with MiddleName "Paul" is sent as "John Paul".
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    fld = String.format("%s %s", fld, middleName).trim();
                }
                // Leads only: JobPosition "Manager" with JobDepartment "Sales" becomes "Manager
                // (Sales)"; for contacts the department keeps its own Department field.
                if (isLeadSave && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                    fld = String.format("%s (%s)", fld, jobDepartment).trim();
                }

                String crmFld = crmFieldsForSalesForceCrm[i];
                if (!TextUtils.isEmpty(fld)) {
                    // Contact rules: Website, Latitude, Longitude and Status are dropped, Company
                    // becomes an account link, and address fields take the Mailing prefix.
                    if (!isLeadSave) {
                        if ((crmFld.equalsIgnoreCase("Website"))
                                || (crmFld.equalsIgnoreCase("Latitude"))
                                || (crmFld.equalsIgnoreCase("Longitude"))
                                || (crmFld.equalsIgnoreCase("Status"))) {
                            continue;
                        } else if (crmFld.equalsIgnoreCase("Company")) {
                            // These characters are removed from the name before it is used for the
                            // account search and creation.
                            String companyName = fld.replaceAll("[!{}():%^-]", "").trim();
                            if (TextUtils.isEmpty(companyName)) continue;

                            // The company text itself is never sent for contacts; only a non-empty
                            // account id is added, as accountid.
                            accountId = getSalesForceAccountId(ctx, companyName, accessToken);

                            if (!TextUtils.isEmpty(accountId)) {
                                jsonObject.put("accountid", accountId);
                            }
                            continue;
                        } else if ((crmFld.equalsIgnoreCase("Street"))
                                || (crmFld.equalsIgnoreCase("City"))
                                || (crmFld.equalsIgnoreCase("State"))
                                || (crmFld.equalsIgnoreCase("Country"))
                                || (crmFld.equalsIgnoreCase("PostalCode"))) {
                            // For example Street becomes MailingStreet; the exclusion check below
                            // compares this prefixed name.
                            crmFld = "Mailing" + crmFld;
                        }
                    }

                    // A value that fails the single-address check is split into addresses; with
                    // none found the whole save is cancelled by returning null.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(fld)) {
                        String[] arrEmails = Utils.getEmailsArrFromLine(fld);
                        if (arrEmails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + fld,
                                    "", true, ErrorLog.TypeTask.SAVE);
                            return null;

                        } else {
                            fld = arrEmails[0];
                            if (arrEmails.length > 1) {
                                addStr = ctx.getString(R.string.additional_email) + " ";
                                for (int k = 1; k < arrEmails.length; k++) {
                                    addStr = String.format("%s%s; ", addStr, arrEmails[k]);
                                }
                            }
                        }
                    }

                    // Titles longer than 127 characters are cut to their first 126.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title") && fld.length() > 127) {
                        fld = fld.substring(0, 126);
                    }

                    // Description comes after Email and after all address and job fields in the
                    // table, so addStr and most of excludedStr are complete here; excluded fields
                    // listed after Description never reach it.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(addStr)) {
                            fld = String.format("%s\r%s", addStr, fld);
                        }
                        if (!TextUtils.isEmpty(excludedStr)) {
                            fld = String.format("%s\r%s", fld, excludedStr);
                        }
                    }

                    // excluded fields are collected as text instead of being sent as own fields
                    if (isExcludeFld) {
                        // Example: with City excluded on a lead, "City:Boston\r" is appended to
                        // excludedStr and the field is not sent.
                        if (foundFieldInExcludeSalesForce(crmFld)) {
                            excludedStr = String.format("%s%s:%s\r", excludedStr, crmFld, fld);
                            continue;
                        }
                    }
                    jsonObject.put(crmFld, fld);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            // Any JSON or lookup exception cancels the whole payload, not just the field that
            // failed.
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return null;
        }
        return jsonObject;
    }

    /**
     * Case-insensitive linear search of the exclude list; callers must check first that the list
     * is not null.
     */
    private boolean foundFieldInExcludeSalesForce(String fld) {
        boolean bFound = false;
        for (int k = 0; k < arrExcludeSalesForceFld.length; k++) {
            if (fld.equalsIgnoreCase(arrExcludeSalesForceFld[k])) {
                Log.d("CardData", "Exclude field - " + fld, 5);
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * Creates a lead or a contact, depending on Crm.isLeadNeedSave, and uploads the card
     * attachments to it; returns true on a 201 reply, even when an attachment fails, and false
     * otherwise, with every exception caught and logged here.
     */
    private boolean sendToBpmOnlineCrm(Context ctx, String userName, String password, String url) throws Exception {
        String[] response = null;
        String contactId = "";

        try {
            boolean isLeadSave = Crm.isLeadNeedSave(ctx);
            Log.d("CardData", "sendToBpmOnlineCrm; isLeadSave: " + isLeadSave);
            // password is passed in the builders' second position; the payload is built from
            // getField, not from this string.
            response = (isLeadSave) ? bpmAddLead(ctx, password, true) : bpmAddContact(ctx, password, true);

            if (response == null) return false;

            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject res = (new JSONObject(response[1]))
                        .optJSONObject("d");

                // The new record's Id sits under "d" in the reply; without it the save still
                // counts as done, but nothing can be attached.
                contactId = res.optString("Id");
                Log.d("CardData", "sendToBpmOnlineCrm; contactId: " + contactId);
                if (TextUtils.isEmpty(contactId)) return true;

                // Attach holds a JSON array of objects with filePath and cardNote.
                String attachFlds = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFlds)) {
                    JSONArray attachArr = new JSONArray(attachFlds);
                    if (attachArr.length() > 0) {
                        for (int l = 0; l < attachArr.length(); l++) {
                            JSONObject jsonObj = attachArr.getJSONObject(l);
                            if (jsonObj == null) {
                                Log.e("CardData", "sendToBpmOnlineCrm; attach file null json: item " + l);
                            } else {
                                // Each upload gets the name cardNote, underscore, index and a dot;
                                // for example cardNote "front" at index 0 gives "front_0.".
                                if (!bpmAttachFiles(ctx, jsonObj.optString("filePath"),
                                        String.format("%s_%d.", jsonObj.optString("cardNote"), l),
                                        contactId, isLeadSave)) {

                                    // A failed upload only shows a toast, and the loop moves on to
                                    // the next file.
                                    showToastAttachError(ctx);
                                }
                            }
                        }
                    }
                }

                return true;
            }
            // A non-numeric code makes parseInt throw, which the catch below logs before returning
            // false.
            ErrorLog.set(Integer.parseInt(response[0]), "", response[1], false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmCrm; Error code: " + (response != null ? response[0] : null)
                    + "; message: " + (response != null ? response[1] : null));
        }
        return false;
    }

    /**
     * Builds and posts a lead; returns null when the table lengths differ or the card has no last
     * name, otherwise the {code, body} pair from requestToBpmCrm.
     */
    private String[] bpmAddLead(Context ctx, String password, boolean isError) throws Exception {
        String skState = "soc";
        String strSkState = "";
        String givenNames = "";
        String jobDepartment = "";

        // Entries named "soc" have no lead field; their card values are gathered into the Notes
        // text, and "add Department" is never sent because JobDepartment is merged into the job
        // title.
        String crmFieldsForBpmLeadCrm[] = {
                "MiddleName",
                "GivenName",
                "Contact",
                "BusinesPhone",
                "MobilePhone",
                "Fax",
                "LeadName",
                "add Department",
                "FullJobTitle",
                "Website",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "soc",
                "soc",
                "soc",
                "soc",
                "Notes"
        };

        // Both tables have 21 entries; a mismatch would pair card fields with the wrong CRM
        // fields.
        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
            Log.e("CardData", "bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // fill json
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            // getField is assumed non-null here, since trim is called on its result.
            String fld = getField(bcrFieldsForBpmCrm[i], 0).trim();

            // Names are merged in table order: the middle name is stored, the first name is put in
            // front of it, and the result is put in front of the last name.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fld)) {
                givenNames = fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                // GivenName is never sent because of this continue; the first name only reaches
                // the lead through the Contact value.
                givenNames = String.format("%s %s", fld, givenNames).trim();
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                // Example: Anna, K and Lee give Contact "Anna K Lee".
                fld = String.format("%s %s", givenNames, fld).trim();
            }

            // Social values become lines such as "skype: anna.k; \r" in strSkState, which is later
            // added to Notes.
            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase(skState) && !TextUtils.isEmpty(fld)) {
                strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(fld)) {
                    // A name that matches no record is kept as text in Notes, so it is not lost.
                    String id = bpmGetIdFromTitle(ctx, bcrFieldsForBpmCrm[i], fld);
                    if (!TextUtils.isEmpty(id)) {
                        jsonObject.put(crmFieldsForBpmLeadCrm[i], id);
                    } else {
                        strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                    }
                }

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                // Account always gets the company text, even when it is empty; QualifiedAccountId
                // is set only when an id came back.
                String contragentId = bpmSearchOrCreateContragent(ctx, fld);
                if (!TextUtils.isEmpty(contragentId)) {
                    jsonObject.put("QualifiedAccountId", contragentId);
                }
                jsonObject.put("Account", fld);

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                // JobDepartment comes before JobPosition in the table, so jobDepartment is complete
                // when the position is built.
                jobDepartment += fld;
            } else {
                // Example: department "Sales" and position "Manager" give FullJobTitle "Sales
                // Manager".
                if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                    fld = String.format("%s %s", jobDepartment, fld);
                }

                // Street, zip, work phone and fax have no lead field used here and go into the
                // Notes text.
                if (!TextUtils.isEmpty(fld) && (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {
                    strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                } else {
                    // DescrWithoutUrls is the last table entry, so strSkState already holds every
                    // collected line when it is appended here.
                    if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Notes")) {
                        fld = String.format("%s %s", fld, strSkState).trim();
                    }
                    if (!TextUtils.isEmpty(fld)) {
                        jsonObject.put(crmFieldsForBpmLeadCrm[i], fld);
                    }
                }
            }
        }
        // A fixed lead type id is sent with every lead.
        jsonObject.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");
        // The last name is checked only after the loop, so city, region, country and company
        // lookups have already run when this rejects the card.
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String strErr = String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName));

            NEED_SEND_ERROR = false;
            ErrorLog.set(0, strErr, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        String strParamToCrm = jsonObject.toString();
        Log.d("CardData", "json - " + strParamToCrm);

        // Method 3 is one of the codes that requestToBpmCrm sends as a JSON body.
        return requestToBpmCrm(ctx, "LeadCollection/", RestClient.POST_JSON_METHOD, strParamToCrm, true);
    }

    /**
     * Returns the Id of the first City, Region or Country record whose Name contains the value, or
     * "" when there is no reply, the reply is not 200 or has no results.
     */
    private String bpmGetIdFromTitle(Context ctx, String title, String value) throws Exception {

        // Any title other than country or region, ignoring case, falls back to the city
        // collection.
        String url = "CityCollection";
        if (title.equalsIgnoreCase("country")) {
            url = "CountryCollection";
        } else if (title.equalsIgnoreCase("region")) {
            url = "RegionCollection";
        }

        // quotes are doubled so the value stays inside the OData string literal
        String params = "$select=Id, Name&$filter=substringof('" + value.replace("'", "''") + "', Name)";
        String[] response = requestToBpmCrm(ctx, url, RestClient.GET_METHOD, params, true);
        if (response == null) return "";
        String id;
        String strRes = response[1];
        if ("200".equalsIgnoreCase(response[0])) {
            Log.d("CardData", "bpmGetIdFromTitle; response = " + strRes, 5);
            JSONObject jsonRes = new JSONObject(strRes);
            // The OData verbose reply nests its rows under d.results; only the first match is
            // used.
            JSONArray res = jsonRes.optJSONObject("d").optJSONArray("results");
            if (res.length() > 0) {
                id = res.getJSONObject(0).optString("Id");
                return id;
            }
        }
        return "";
    }

    /**
     * Builds and posts a contact; returns null on a table length mismatch, otherwise the {code,
     * body} pair from requestToBpmCrm.
     */
    private String[] bpmAddContact(Context ctx, String password, boolean isError) throws Exception {
        String strCompany = "";
        String strFax = "";
        String strWeb = "";
        String jobDepartment = "";
        String addr_info = "";
        JSONObject jsonObject = new JSONObject();

        // Entries starting with "add" are never sent as fields; their values go into Notes or, for
        // the department, into the job title.
        String crmFieldsForBpmContactCrm[] = {
                "MiddleName",
                "GivenName",
                "Surname",
                "Phone",
                "MobilePhone",
                "add Fax",
                "add Company",
                "add Department",
                "JobTitle",
                "add Web",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "Skype",
                "Twitter",
                "Facebook",
                "LinkedIn",
                "Notes"
        };

        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmContactCrm.length) {
            Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        // fill json
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fld = getField(bcrFieldsForBpmCrm[i], 0).trim();

            // Fax and company are held back and added to Notes as labelled lines.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(fld)) {
                strFax += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fld)) {
                strCompany += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                // Resolved ids are sent as CityId, RegionId or CountryId; unresolved names become
                // address lines in Notes.
                if (!TextUtils.isEmpty(fld)) {
                    String id = bpmGetIdFromTitle(ctx, bcrFieldsForBpmCrm[i], fld);
                    if (!TextUtils.isEmpty(id)) {
                        jsonObject.put(crmFieldsForBpmContactCrm[i], id);
                    } else {
                        addr_info += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                    }
                }
                // The continue also skips an empty value, so no empty id field is sent.
                continue;

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jobDepartment += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !jobDepartment.isEmpty()) {
                // Example: department "Sales" and position "Manager" give JobTitle "Sales
                // Manager".
                fld = String.format("%s %s", jobDepartment, fld);
            }

            // Web, street and zip are kept as Notes text rather than as contact fields.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fld)) {
                strWeb += fld;
            } else if ((bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) && !TextUtils.isEmpty(fld)) {
                addr_info += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
            } else {
                // DescrWithoutUrls is last in the table, so all held-back values are ready here.
                if (crmFieldsForBpmContactCrm[i].equalsIgnoreCase("Notes")) {
                    if (!TextUtils.isEmpty(strFax)) {
                        // Example: notes "Met at fair" with fax 123 become "Met at fair;\r\nFax:
                        // 123"; with empty notes the text starts with ";".
                        fld = String.format("%s;\r\nFax: %s", fld, strFax);
                    }
                    if (!TextUtils.isEmpty(strWeb)) {
                        fld = String.format("%s;\r\nWebsite: %s", fld, strWeb);
                    }
                    if (!TextUtils.isEmpty(strCompany)) {
                        fld = String.format("%s;\r\nCompany: %s", fld, strCompany);
                    }
                    if (!TextUtils.isEmpty(addr_info)) {
                        fld = String.format("%s;\r\n%s", fld, addr_info);
                    }
                }
                if (!TextUtils.isEmpty(fld)) {
                    jsonObject.put(crmFieldsForBpmContactCrm[i], fld);
                }
            }
        }
        String strParamToCrm = jsonObject.toString();
        Log.d("CardData", "json - " + strParamToCrm);

        // Unlike the lead path, the contact is posted without a last-name check.
        return requestToBpmCrm(ctx, "ContactCollection", RestClient.POST_JSON_METHOD, strParamToCrm, true);
    }
    
    /**
     * Sends one request to the BPM service and returns {code as text, body}; returns null when no
     * auth key can be got, when execute throws or on any other exception, and isError allows
     * exactly one re-login and retry.
     */
    private String[] requestToBpmCrm(Context ctx, String PART_URL, int method, String params, boolean isError) {
        String crmUrl = CrmData.getCrmUrl(ctx);
        crmUrl = Crm.getBpmOnlineCrmApiServiceUrl(crmUrl);
        try {
            // The stored auth key is sent as the .ASPXAUTH cookie; when it is empty, a login is
            // tried before the request is sent.
            String aspxAuth = CrmData.getCrmSecurityKey(ctx);
            String bpmcsrf = CrmData.getTmp2Field();
            if (TextUtils.isEmpty(aspxAuth)) {
                aspxAuth = Crm.bpmOnlineCrmLogin(ctx, CrmData.getCrmUserName(ctx), CrmData.getCrmPassword(ctx), CrmData.getCrmUrl(ctx));
                if (TextUtils.isEmpty(aspxAuth)) {
                    Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
                    return null;
                }
            }
            Log.d("CardData", "requestToBpmCrm; url = " + crmUrl + PART_URL + ";\nparams = " + params, 5);

            RestClient rClient = new RestClient(crmUrl + PART_URL);
            // Both headers ask the service for the OData verbose JSON format that the parsers
            // above read.
            rClient.addHeader("Content-Type", "application/json;odata=verbose");
            rClient.addHeader("Accept", "application/json;odata=verbose");
            rClient.addCookies(".ASPXAUTH", aspxAuth);

            // When a CSRF token is stored it is sent as both a header and a cookie.
            if (!TextUtils.isEmpty(bpmcsrf)) {
                rClient.addHeader("BPMCSRF", bpmcsrf);
                rClient.addCookies("BPMCSRF", bpmcsrf);
            }

            // methods 3 and 9 send a JSON body, the others send query parameters
            if (method == RestClient.POST_JSON_METHOD || method == RestClient.PATCH_JSON_METHOD) {
               rClient.setJSON(new JSONObject(params));
            }
            else {
                // Example: "$select=Id, Name&$filter=x" gives the parameters $select = "Id, Name"
                // and $filter = "x".
                if (params.contains("&")) {
                    // Pieces start at each "&$", so an "&" or "=" inside a value stays in it.
                    String[] arr = params.split("&(?=\\$)");
                    for (String str : arr) {
                        // Each piece must contain "="; one without it makes index 1 throw, and the
                        // outer catch then returns null.
                        rClient.addParam(str.split("=", 2)[0], str.split("=", 2)[1]);
                    }
                }
                else if (!TextUtils.isEmpty(params)) {
                    rClient.addParam(params.split("=")[0], params.split("=")[1]);
                }
            }

            try {
                // A transport failure is logged and reported as null, the same as a missing key.
                rClient.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
                return null;
            }

            String response = rClient.getResponse();
            int responseCode = rClient.getResponseCode();
            Log.d("CardData", "requestToBpmCrm; " + " code: " + responseCode + ";  response = " + response);
            // on 401 log in again and retry once
            if (responseCode == 401 && isError) {
                // The retry call reads the key from CrmData again and passes isError=false, so a
                // second 401 is returned as is.
                aspxAuth = Crm.bpmOnlineCrmLogin(ctx, CrmData.getCrmUserName(ctx), CrmData.getCrmPassword(ctx), CrmData.getCrmUrl(ctx));
                if (!TextUtils.isEmpty(aspxAuth)) {
                    return requestToBpmCrm(ctx, PART_URL, method, params, false);
                }
            }
            // Any code other than a retried 401, including errors, is returned to the caller to
            // check.
            return new String[]{"" + responseCode, response};
        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
        }
        return null;
    }

    /*
     * Pushes a scanned business card's fields into one of two web CRMs and creates or looks up the
     * related company records there. For the bpm side, bpmSearchOrCreateContragent finds an account by
     * name or falls back to bpmCreateContragent. sendToBpmOnlineCrmOld maps card fields and resolved
     * lookup ids into one JSON contact post. For the Bitrix side, sendToBitrix24 builds form
     * parameters for a lead or contact and may call bitrixGetCompanyId. After the record is created it
     * uploads attachments through bitrixAttachFile and then rewrites the record's comments. Failures
     * are reported through ErrorLog, and the shared NEED_SEND_ERROR flag is cleared whenever a
     * user-facing message has already been written.
     */

    /**
     * Returns an existing account Id whose Name contains the title, otherwise whatever
     * bpmCreateContragent returns. Returns null for an empty title, or when the search request
     * itself yields null.
     */
    private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {
        if(title.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
            return null;
        }
        String id = "";
        String[] result = null;
        // Single quotes are doubled so the title stays inside the OData string literal, so O'Neil
        // becomes substringof('O''Neil', Name).
        String urlParam = "$select=Id&$filter=substringof('"+ title.replace("'", "''") + "', Name)";
        try {
            result = requestToBpmCrm(context, "AccountCollection", RestClient.GET_METHOD,
                    urlParam, true);
            if(result == null) {
                return null;
            }
            // requestToBpmCrm returns a pair: index 0 holds the status code as text and index 1
            // holds the body.
            String strResult = result[1];
            if("200".equalsIgnoreCase(result[0])) {
                JSONObject obj = new JSONObject(strResult);
                // Verbose OData wraps the rows as d.results; only the first match is used, even
                // when several accounts contain the title.
                JSONArray jsonArray = obj.optJSONObject("d").optJSONArray("results");
                if(jsonArray.length() > 0) {
                    obj = jsonArray.getJSONObject(0);
                    id = obj.getString("Id");
                    if(!TextUtils.isEmpty("id")) {
                        return id;
                    }
                }
            }
            // A non-200 status, an empty result list and a parse exception all fall through to the
            // create call below.
            Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
        }
        return bpmCreateContragent(context, title);
    }

    /**
     * Creates an account named after the title and returns its new Id. Returns null for an empty
     * title and an empty string when the request gives no result, the status is not 200/201, the
     * body is missing, or an exception is caught.
     */
    private String bpmCreateContragent(Context context, String title) throws Exception {

        try {
            if (title.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent; title is empty");
                return null;
            }
            String id = "";
            // Request body is a single-key object, e.g. {"Name":"Acme"}.
            String parameters = new JSONObject().put("Name", title).toString();
            String[] result = requestToBpmCrm(context, "AccountCollection", RestClient.POST_JSON_METHOD,
                    parameters, true);
            boolean codeOK = false;

            if(result == null) {
                return id;
            }
            // The status code is accepted as 201 or 200; any other code leaves id empty.
            if("201".equalsIgnoreCase(result[0]) || "200".equalsIgnoreCase(result[0])) codeOK = true;
            String strResult = result[1];
            if(codeOK) {
                if(strResult == null) {
                    return id;
                }
                JSONObject obj = new JSONObject(strResult);
                JSONObject dObj = obj.optJSONObject("d");
                // optString yields an empty string when d carries no Id, so callers must treat ""
                // as a failure.
                id = dObj.optString("Id");
            }
            return id;

        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Builds one contact JSON from card fields, resolves City, Region, Country and owner to ids
     * (creating missing lookup rows), then posts it. Returns true only on HTTP 201. Every failure
     * is logged through ErrorLog before false is returned.
     */
    private boolean sendToBpmOnlineCrmOld(String login, String pass, String url) throws Exception {
        // fieldForSend and bpmMetadataNames are index-aligned: card field i is written under
        // remote name i, so both arrays must change together.
        String[] fieldForSend = new String[]  { "CompanyPlusFullName", "FullName", "Work", "Mobile",
                "Fax", "Company", "JobPosition", "Web", "Email", "StreetAddress", "ZipCode", "Description"};

        String[] bpmMetadataNames = new String[]  { "LeadName", "Contact", "BusinesPhone", "MobilePhone",
                "Fax", "Account", "FullJobTitle", "Website", "Email", "Address", "Zip", "Notes"};
        // These extra card fields have no column of their own and are appended as labelled text to
        // the Description value.
        String[] socialFields = {"skype", "twitter", "facebook", "linkedin", "JobDepartment", "Home", "LeadSource"};
        String[] socialFields_Names = {"Skype", "Twitter", "Facebook", "LinkedIn", "Department", "Home", "Lead Source"};

        String[] bpmlookupFields = {"City", "Region", "Country", "Login"};
        String[] lookupFields_IdCollection = {"CityId", "RegionId", "CountryId", "OwnerId"};
        String[] lookupFields_Collection = {"CityCollection", "RegionCollection", "CountryCollection", "EmployeeCollection"};

        JSONObject jsObj = new JSONObject();

        for (int i = 0; i < fieldForSend.length; i++) {
            String fieldValue = getField(fieldForSend[i], 0);
            // For example, with Description "Met at fair", skype "ann.k" and LeadSource "Expo",
            // the value becomes "Met at fairSkype: ann.k; \rLead Source: Expo; \r".
            if (fieldForSend[i].equalsIgnoreCase("Description")) {
                for (int j = 0; j < socialFields.length; j++) {
                    String socialField = getField(socialFields[j], 0);
                    if (!TextUtils.isEmpty(socialField)) {
                        fieldValue += socialFields_Names[j] + ": " + socialField + "; \r";
                    }
                }
            }

            // Empty values are left out of the JSON entirely rather than sent as blanks.
            if (!TextUtils.isEmpty(fieldValue)) {
                jsObj.put(bpmMetadataNames[i], fieldValue);
            }
        }

        // The three lookup arrays are index-aligned: card field, target id column and the
        // collection searched for it.
        for (int i = 0; i < bpmlookupFields.length; i++) {
            String valueText = getField(bpmlookupFields[i], 0);
            // The Login entry ignores the card and uses the account login, so OwnerId resolves to
            // the signed-in user's employee record.
            if(bpmlookupFields[i].equalsIgnoreCase("Login")) {
                valueText = login;
            }
            if (!TextUtils.isEmpty(valueText)) {
                try {
                    String city_IdDestination = Crm.getIdByNameForCollectionInBpmOnlineCrm(login, pass, url,
                            lookupFields_Collection[i], "Name", valueText);
                    // The lookup helper can return the literal text "null", so that is treated the
                    // same as an empty id.
                    if (TextUtils.isEmpty(city_IdDestination) || city_IdDestination.equalsIgnoreCase("null")) { //create id by name
                        city_IdDestination = Crm.createIdByNameForCollectionInBpmOnlineCrm(login, pass, url,
                                lookupFields_Collection[i], "Name", valueText);
                    }
                    if (!TextUtils.isEmpty(city_IdDestination) &&
                            !city_IdDestination.equalsIgnoreCase("null"))
                        jsObj.put(lookupFields_IdCollection[i], city_IdDestination);
                } catch (Exception e) {
                    // One failed lookup aborts the whole send before any contact is posted.
                    ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
                    Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
                    return false;
                }
            }
        }

        String jsonData = jsObj.toString();
        String urlStr = Crm.getBpmOnlineCrmApiServiceUrl(url) + "ContactCollection";
        Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
        Log.d("CardData", "sendToBpmOnlineCrm; url = " + urlStr, 5);
        RestClient restClient = new RestClient(urlStr);
        restClient.addHeader("Content-Type", "application/json;odata=verbose");
        restClient.addHeader("Accept", "application/json;odata=verbose");
        restClient.addBaseAuthorization(login, pass);
        restClient.setJSON(jsObj);
        try {
            restClient.execute(RestClient.POST_JSON_METHOD);
        } catch (Exception e) {
            ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
            return false;
        }

        // The first U+FEFF character is stripped so the JSON parser below can read the body.
        String response = restClient.getResponse().replaceFirst("\uFEFF", "");

        Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);

        // Only 201 counts as success here; a 200 or any other code is treated as an error.
        if (restClient.getResponseCode() == 201) {
            return true;
        }
        if (response == null) {
            return false;
        }

        // Each known error code has its own body shape; other codes, such as 400, return false
        // without writing an ErrorLog entry.
        try {
            if (restClient.getResponseCode() == 401) {
                JSONObject jObj = new JSONObject(response);
                String message = jObj.optString("Message");
                String stackTrace = jObj.optString("StackTrace");
                String exceptionType = jObj.optString("ExceptionType");
                ErrorLog.set(restClient.getResponseCode(), "ExceptionType: " + exceptionType + "; StackTrace: " + stackTrace,
                        message, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + message + "; StackTrace: " + stackTrace +
                        "; ExceptionType: " + exceptionType, 1);
            } else if (restClient.getResponseCode() == 403) {
                ErrorLog.set(restClient.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
            } else if (restClient.getResponseCode() == 500) {
                // The 500 body is nested as error, then innererror, then internalexception; a
                // missing level throws and is caught below.
                JSONObject jObj = new JSONObject(response);
                JSONObject job = jObj.getJSONObject("error");
                String code = job.optString("code");
                jObj = job.getJSONObject("innererror");
                String message = jObj.optString("message");
                String stackTrace = jObj.optString("stacktrace");
                String exceptionType = jObj.optString("type");
                String internalexception = jObj.getJSONObject("internalexception").getString("message");
                ErrorLog.set(restClient.getResponseCode(), code, internalexception, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + internalexception + "; Message" +
                        message + "; StackTrace: " + stackTrace + "; ExceptionType: " + exceptionType);
            }
        } catch (Exception e) {
            // When the error body cannot be parsed, the parse message is logged with the status
            // code instead of the server's text.
            ErrorLog.set(restClient.getResponseCode(), e.getLocalizedMessage(), "",
                    false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Returns the ID of the company whose TITLE matches companyName ignoring case, creating the
     * company when none matches. Returns "" for an empty name, a missing webhook URL or any
     * failure.
     */
    private String bitrixGetCompanyId(Context context, String companyName) {
        if(TextUtils.isEmpty(companyName)) {
            return "";
        }
        try {
            RestClient restClient;
            // The stored CRM password value is the source for the webhook base URL.
            String urlStr = Crm.getCrmPassword(context);
            urlStr = Crm.bitrixGetUrlWithWebhook(urlStr, false);
            if(TextUtils.isEmpty(urlStr)) {
                return "";
            }
            restClient = new RestClient(urlStr + "/crm.company.list/");
            // The percent sign is sent URL-encoded as part of the filter key, and the list may
            // contain partial matches. The loop below therefore keeps only an exact title.
            restClient.addParam("filter[%25TITLE]", companyName);
            restClient.addParam("select[1]", "TITLE");
            restClient.addParam("select[2]", "ID");
            restClient.execute(RestClient.GET_METHOD);
            if(restClient.getResponseCode() == 200) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(restClient.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    if(jsonArray.length() > 0) {
                        String strTitle;
                        for(int pos = 0; pos < jsonArray.length(); pos++) {
                            jsonObject = jsonArray.getJSONObject(pos);
                            strTitle = jsonObject.optString("TITLE");
                            if(!TextUtils.isEmpty(strTitle) && strTitle.equalsIgnoreCase(companyName)) {
                                String comId = jsonObject.getString("ID");
                                Log.d("CardData", "bitrixGetCompanyId; find company: " + companyName);
                                return comId;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed list response is only logged; control still goes on to create
                    // the company.
                    Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
                }
            }
            //if company doesn't find - create new one
            restClient = new RestClient(urlStr + "/crm.company.add/");
            restClient.addParam("fields[" +
                    "TITLE]", companyName);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            Log.d("CardData", "bitrixGetCompanyId; try add company: " + companyName);
            restClient.execute(RestClient.POST_METHOD);
            String response = restClient.getResponse();
            Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
            if(restClient.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(response);
                // The add method returns the new numeric id in result, which is turned into a
                // string for the COMPANY_ID parameter.
                return "" + jsonObject.getInt("result");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
        }
        return "";
    }

    /**
     * Creates a lead or contact from the card, depending on Crm.isLeadNeedSave. It then uploads
     * any attached files and rewrites the record's comments to list them. Returns true when the
     * create call gives HTTP 200 with a positive result id. Returns false after logging the reason
     * otherwise.
     */
    private boolean sendToBitrix24(Context context, String urlStr, String appCode) throws Exception {
        // With a non-empty urlStr, the saved CRM account info is overwritten with a bare scheme
        // and empty values and a refresh message is logged. Outside multi mode the preferences
        // screen is opened, and nothing is sent.
        if(!TextUtils.isEmpty(urlStr)) {
            String text = context.getString(R.string.dlg_bitrix_refresh_connect);
            String webhook = "http://";
            //clean prefs
            Crm.saveCrmAccountInfo(context, webhook, "", "",
                    "", "", true);

            ErrorLog.set(0, text, "", false, ErrorLog.TypeTask.SAVE);
            if(!CrmData.isMultiMode()) {
                context.startActivity(new Intent(context, CrmPreferencesActivity.class));
            }
            return false;
        }

        // Index-aligned with bitrixMetadataNames. Several card fields share PHONE or WEB, and
        // those become numbered entries of one multi-value field.
        String[] fieldForSend = new String[]  { "FirstName", "LastName", "MiddleName",
                "Work", "Mobile", "Fax", "Company", "JobPosition", "Skype", "Web", "Twitter", "Facebook", "Linkedin",
                "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"};

        String[] bitrixMetadataNames = new String[]  { "NAME", "LAST_NAME", "SECOND_NAME",
                "PHONE", "PHONE", "PHONE", "COMPANY_TITLE", "POST", "IM", "WEB", "WEB", "WEB", "LINKEDIN",
                "EMAIL", "ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION", "ADDRESS_POSTAL_CODE",
                "ADDRESS_COUNTRY", "COMMENTS"};

        // The endpoint base is derived from appCode; the true flag is used only for the logged URL
        // on the next lines.
        urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false);
        if(TextUtils.isEmpty(urlStr)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error),
                    "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }

        boolean isSaveAsLead = Crm.isLeadNeedSave(context);
        String addUrl = isSaveAsLead ? "/crm.lead.add/" : "/crm.contact.add/";
        urlStr += addUrl;
        RestClient restClient = new RestClient(urlStr);
        Log.d("CardData", "sendToBitrix24 url = " + Crm.bitrixGetUrlWithWebhook(appCode, true) + addUrl, 5);

        // numPhone and numWeb give each repeated PHONE or WEB entry its own index, so later values
        // do not overwrite earlier ones.
        int numPhone = 0;
        int numWeb = 0;
        String parameters = "";
        String descrWithoutUrls = "";

        for (int i = 0; i < fieldForSend.length; i++) {
            String fieldValue = getField(fieldForSend[i], 0);
            if (TextUtils.isEmpty(fieldValue)) {
                continue;
            }
            // For example, with Work and Mobile filled and Fax empty, this sends fields[PHONE][0]
            // with type Work and fields[PHONE][1] with type Mobile.
            if (bitrixMetadataNames[i].equalsIgnoreCase("phone")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numPhone, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numPhone, "VALUE_TYPE"), fieldForSend[i]);
                numPhone++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("web")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numWeb, "VALUE"), fieldValue);
                if(!TextUtils.isEmpty(fieldForSend[i])) {
                    restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numWeb, "VALUE_TYPE"), fieldForSend[i]);
                }
                numWeb++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("LINKEDIN")) {
                restClient.addParam(String.format("fields[WEB][%d][%s]", numWeb, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[WEB][%d][%s]", numWeb, "VALUE_TYPE"), "WEB");
                numWeb++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("im")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], 0, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], 0, "VALUE_TYPE"), fieldForSend[i]);
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("email")) {
                if (fieldValue.contains(" ")) {
                    String[] emails = fieldValue.split(" ");
                    boolean isEmailRight = false;
                    for (int ii = 0; ii < emails.length; ii++) {
                        if (Utils.isEmailValid(emails[ii])) {
                            restClient.addParam(String.format("fields[%s][%d][%s]", "EMAIL", ii, "VALUE"), emails[ii]);
                            isEmailRight = true;
                        }
                    }
                    if (!isEmailRight) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue,
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else {
                    if (Utils.isEmailValid(fieldValue)) {
                        restClient.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), fieldValue);
                    } else {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue,
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            } else if (!isSaveAsLead && fieldForSend[i].equalsIgnoreCase("company")) {
                String companyId = bitrixGetCompanyId(context, fieldValue.trim());
                if(!TextUtils.isEmpty(companyId)) {
                    restClient.addParam("fields[COMPANY_ID]", companyId);
                }
            } else {
                // The comment text is kept so the later update can rebuild COMMENTS with the
                // attachment part appended.
                if(fieldForSend[i].equalsIgnoreCase("DescrWithoutUrls")) {
                    descrWithoutUrls = fieldValue;
                }
                restClient.addParam(String.format("fields[%s]", bitrixMetadataNames[i]), fieldValue);
            }

        }

        // The title is "First Middle Last" with the gaps trimmed: first "Ann " trims to "Ann",
        // then adding Lee gives "Ann Lee".
        parameters = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
        parameters = String.format("%s %s", parameters, getField("LastName", 0)).trim();
        restClient.addParam("fields[TITLE]", parameters);

        restClient.addParam("fields[STATUS_ID]", "NEW");
        // A stored campaign id becomes the source unless multi mode is on or none is stored, in
        // which case OTHER is used.
        String sourceId = Crm.getTmp2Value(context, "campaign_id");
        if(CrmData.isMultiMode() || TextUtils.isEmpty(sourceId)) {
            sourceId = "OTHER";
        }

        restClient.addParam("fields[SOURCE_ID]", sourceId);
        restClient.addParam("fields[OPENED]", "Y"); //make this unit public and available for all
        restClient.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader"); //Source Description
        restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // This encoded string is built only for the debug log; the request itself is sent from the
        // client's own parameter list.
        parameters = "";
        for (NameValuePair pair : restClient.getParams()) {
            String tmp = pair.getName() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
            // The first pair is added without a leading ampersand; every later pair is joined with
            // one.
            if (parameters.length() > 1) {
                parameters = parameters + "&" + tmp;
            } else {
                parameters = parameters + tmp;
            }
        }

        Log.d("CardData", "sendToBitrix24 ;params: " + parameters, 5);

        try {
            restClient.execute(RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }

        String response = restClient.getResponse();
        Log.d("CardData", "sendToBitrix24; response = " + response, 5);

        if (restClient.getResponseCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // result holds the new record's id; a missing key throws and drops to the error
                // handling below.
                int result = jsonObject.getInt("result");
                //check for attached files
                String uri = getField("Attach", 0);
                if (TextUtils.isEmpty(uri)) {
                    return result > 0 ? true : false;
                }
                // A cached folder id is reused across sends; -1 means it is not yet known and must
                // be fetched.
                int folderId = GlobalVariables.bitrix24FolderIdNumber;
                if (folderId == -1) {
                    folderId = bitrixGetFolderIdForAttachFile(appCode);
                }
                // Without a folder the record is still reported as created; only a toast is shown
                // and one stored preference may be switched off.
                if (folderId == -1) {
                    showToastAttachError(context);
                    if(Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
                        Crm.savePrefsByKey(context, "btrnoaer", false);
                    }
                    return result > 0 ? true : false;
                }

                JSONArray jsArr = new JSONArray(uri);
                uri = "";
                boolean isAttachFiles = false;
                if (jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject obj = jsArr.getJSONObject(i);
                        if (obj == null) {
                            Log.e("CardData", "sendToBitrix24; attach file null json: item " + i);
                            continue;
                        }
                        uri = obj.optString("filePath");
                        // Each item's upload URL is stored back as crm_path (empty on failure),
                        // which getPartDescrAboutAttach then reads from the same array.
                        uri = bitrixAttachFile(context, appCode, uri, folderId);
                        if (TextUtils.isEmpty(uri)) {
                            Log.e("CardData", "sendToBitrix24; attach file Error item " + i);
                            obj.put("crm_path", "");
                            showToastAttachError(context);
                        } else {
                            obj.put("crm_path", uri);
                            isAttachFiles = true;
                        }
                    }
                }
                // When no file was uploaded, the cached folder id is reset so the next send looks
                // it up again.
                if (!isAttachFiles) { //if files not attached
                    GlobalVariables.bitrix24FolderIdNumber = -1;
                    return result > 0 ? true : false;
                }

                //update lead/contact
                String updMethod = isSaveAsLead ? "/crm.lead.update/" : "/crm.contact.update/";
                String partDescrAboutAttach = getPartDescrAboutAttach(jsArr);
                urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false) + updMethod;
                restClient = new RestClient(urlStr);
                restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // The update targets the record just created, using the id from the create
                // response.
                restClient.addParam("id", "" + result);
                restClient.addParam("fields[COMMENTS]", (descrWithoutUrls + partDescrAboutAttach));

                // A failed comment update is only logged; the send still counts as successful
                // because the record already exists.
                try {
                    restClient.execute(RestClient.GET_METHOD);
                    response = restClient.getResponse();
                    Log.d("CardData", String.format("sendToBitrix24; upd note code - %d response - %s ",
                            restClient.getResponseCode(), response), 5);
                } catch (Exception e) {
                    Log.e("CardData", "sendToBitrix24; E745: " + e.getMessage());
                }

                return result > 0 ? true : false;
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24; E1: " + e.getMessage());
            }
        }

        String errorDescrFromServer = "";
        // 401 and 403 get resource messages, with appCode appended for 403, and clear
        // NEED_SEND_ERROR because the cause is already stated.
        if(restClient.getResponseCode() == 401) {
            errorDescrFromServer = context.getString(R.string.bitrix_webhook_error);
            NEED_SEND_ERROR = false;
        } else if(restClient.getResponseCode() == 403) {
            errorDescrFromServer = context.getString(R.string.http_error_404) + appCode;
            NEED_SEND_ERROR = false;
        }

        // For other codes, the server's error_description is used when the body is JSON and has
        // one.
        if(TextUtils.isEmpty(errorDescrFromServer)) {
            try {
                JSONObject job = new JSONObject(response);
                errorDescrFromServer = job.optString("error_description");
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24; Er: " + e.getMessage());
            }
        }

        if(!TextUtils.isEmpty(errorDescrFromServer)) {
            ErrorLog.set(restClient.getResponseCode(), errorDescrFromServer,
                    "", true, ErrorLog.TypeTask.SAVE);
        } else {
            // When no description was found, the raw trimmed body is logged and marked differently
            // through the false flag.
            ErrorLog.set(restClient.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }

        return false;
    }

    /**
     * Shows the attachment-failure toast; in multi mode the CRM type is inserted in parentheses so
     * the user can tell which CRM failed.
     */
    private void showToastAttachError(Context context) {
        String type = "";
        if(CrmData.isMultiMode()) {
            type = String.format("(%s)", Crm.getTypeOfCrm(context));
        }
        type = String.format(context.getString(R.string.toastErrorAttachFile), type);
        Utils.showToastOnUiThread(context, type);
    }

    /**
     * Uploads one local file as base64 into the given disk folder and returns its DETAIL_URL.
     * Returns "" when the file gives no content or the response has no URL, and null on a non-200
     * response or any exception. Callers check with TextUtils.isEmpty, so both count as failure.
     */
    private String bitrixAttachFile(Context context, String appCode, String pathFile, int folderId) {
        try {
            String folderId_param = "1";
            String base64ofFile;
            // A folderId of zero or below falls back to folder "1".
            if (folderId > 0) {
                folderId_param = "" + folderId;
            }
            base64ofFile = Utils.fileToBase64(pathFile);
            if (TextUtils.isEmpty(base64ofFile)) {
                return "";
            }
            Uri uri = Uri.parse(pathFile);
            // The stored file name is the last path segment, e.g. card_01.jpg from
            // /sdcard/bcr/card_01.jpg.
            String fileName = uri.getLastPathSegment();
            Log.d("CardData", "bitrixAttachFile; " + fileName);
            String urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false) + "/disk.folder.uploadfile";
            RestClient restClient = new RestClient(urlStr);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            restClient.addParam("id", "" + folderId_param);
            // The upload sends the content as a two-element array, a fixed name at index 0 and the
            // base64 text at index 1, while data[NAME] sets the file's visible name.
            restClient.addParam("fileContent[0]", "BCR");
            restClient.addParam("fileContent[1]", base64ofFile);
            restClient.addParam("data[NAME]", fileName);

            restClient.execute(RestClient.POST_METHOD);
            String response = restClient.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile; code - %d response - %s ", restClient.getResponseCode(), response), 5);
            if (restClient.getResponseCode() == 200) {
                // A 200 response is expected to hold a result object; if result is missing,
                // getJSONObject throws and the method returns null.
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                jsonObject = jsonObject.getJSONObject("result");
                return jsonObject.optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile; E: " + e.getMessage());
        }

        return null;
    }

    /*
     * Builds a contact from this card's fields and sends it to a CRM over HTTP. Capsule CRM gets one
     * JSON party, Megaplan gets a query-string save request, and Infusionsoft calls go through an
     * XML-RPC helper. The Bitrix24 helpers find the user's disk storage through a webhook URL, then
     * find or create a "BCR" folder there and cache its id in GlobalVariables. Each sender reads card
     * values through getField(name, 0) and walks parallel arrays that map card field names to CRM
     * field names by index. Most failures are reported through ErrorLog and Log rather than thrown.
     */
	
	 /**
	  * Pairs a one-letter tag with a JSON object. This lets sendToCapsuleCrm collect phones ("p")
	  * and websites ("w") in one list and later split them by tag, keeping card order.
	  */
	 private class ParaStringJsonClass {
		 String id;
		 JSONObject json;
		 
		 public ParaStringJsonClass(String ID, JSONObject JSON){
			 this.id = ID;
			 this.json = JSON;
		 }
		 public String getID(){
			 return id;
		 }
		  
		 public JSONObject getJson(){
			return json; 
		 }

	 }
	// Returns the root object id of the webhook user's storage, or "" if not found
	private String bitrixGetUserStorageId(String bitrix24Url){
		String _id = "";
		String _urlfolderquery = "";
		// Webhook base URL; each REST method name is appended to it to form the request URL.
		_urlfolderquery = Crm.bitrixGetUrlWithWebhook(bitrix24Url, false );
			
		try{
			String firstQuery = _urlfolderquery + "/disk.storage.getlist";
			RestClient _client = null;
			String _parthUrl = "/disk.storage.getlist";
			_client = new RestClient(firstQuery);
			Log.d("CardData", "bitrixGetUserStorageId; parthUrl  " +_parthUrl);
			_client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			_client.execute(RestClient.GET_METHOD);
			String _response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetUserStorageId; code - %s response - %s ",
									_client.getResponseCode(),
									_response), 5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				_id = "";
				// total, not the array length, bounds the loop below. A shorter result array makes
				// getJSONObject throw, and the catch then returns the empty id.
				int _total = _jresponse.optInt("total", 0);
				if (_total > 0) {
					JSONArray _jres = _jresponse.optJSONArray("result");
					if (_jres != null) {
						// Storages are matched by ENTITY_ID against the user id taken from the
						// webhook, ignoring case. The first match ends the loop even when its
						// ROOT_OBJECT_ID is empty.
						String _curentidfolder = Crm.bitrixGetUserIdFromWebhook(bitrix24Url);
						String _strfolder = "";
						for (int i = 0; i < _total; i++){
							JSONObject _jstr = _jres.getJSONObject(i);
							_strfolder = _jstr.getString("ENTITY_ID");
							if (_strfolder.equalsIgnoreCase(_curentidfolder)){
								_id = _jstr.optString("ROOT_OBJECT_ID");
								if (TextUtils.isEmpty(_id))
									_id = "";
								else
									Log.d("CardData", String.format( "bitrixGetUserStorageId;id -  %s ", _id), 5);
								break;
							}
						}
					}
				}
			}
		}catch (Exception ex){
			Log.e("CardData", "bitrixGetUserStorageId; E: " + ex.getMessage());
		}

		return _id;
	}
	// Finds the "BCR" folder in the user's storage, creating it if missing; -1 on failure
	private int bitrixGetFolderIdForAttachFile(String bitrix24Url) {
		int _idfolder = 0;
		String _id = "";
		String _urlfolderquery = "";
		String _urlbase = Crm.bitrixGetUrlWithWebhook(bitrix24Url, false);
		Crm.bitrixGetUserIdFromWebhook(bitrix24Url);
		try{
			RestClient _client = null;
			String _parthUrl = "";
			_id = "";
			if (TextUtils.isEmpty(_id)){
				_id = bitrixGetUserStorageId(bitrix24Url);
			}
			// Without a storage root id neither the lookup nor the create call can be made, so -1
			// is cached and returned.
			if (TextUtils.isEmpty(_id)){
				Log.e("CardData", "bitrixGetFolderIdForAttachFile; dont find user storage!");
				GlobalVariables.bitrix24FolderIdNumber = -1;
				return GlobalVariables.bitrix24FolderIdNumber;
			}
			_parthUrl = "/disk.folder.getchildren";
			_urlfolderquery = _urlbase + _parthUrl;
			_client = new RestClient(_urlfolderquery);
			Log.d("CardData", "bitrixGetFolderIdForAttachFile; url  " + _urlfolderquery);
			// Asks for children of the storage root that are folders named BCR; only the first
			// result is used.
			_client.addParam("id", _id);
			_client.addParam("filter[TYPE]", "folder");
			_client.addParam("filter[NAME]", "BCR");
			_client.execute(RestClient.GET_METHOD);
			String _response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetFolderIdForAttachFile; code - %d response - %s ",
									_client.getResponseCode(),
									_response), 5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				int _total = _jresponse.optInt("total", 0);
				if (_total > 0) {
					JSONArray _jres = _jresponse.optJSONArray("result");
					if (_jres != null) {
						JSONObject _jstr = _jres.getJSONObject(0);
						String _folderId = _jstr.optString("ID");
						if (!TextUtils.isEmpty(_folderId)) {
							// An ID that strToInt cannot parse yields -1, which is cached and
							// returned like a failure.
							_idfolder = Utils.strToInt(_folderId, -1);
							GlobalVariables.bitrix24FolderIdNumber = _idfolder;
							return _idfolder;
						}
					}
				}
			}else if (_client.getResponseCode() == 401){
				// Rejected credentials end the method without trying to create the folder. Any
				// other non-200 reply, or a 200 with no match, falls through to creation.
				if (_response.contains("INVALID_CREDENTIALS")){
					GlobalVariables.bitrix24FolderIdNumber = -1;
					return -1;
				}
			}
			// Creates BCR under the storage root. On a 200 reply, result.ID becomes the cached
			// folder id, or 0 if ID is missing.
			_parthUrl = "/disk.folder.addsubfolder";
			_urlfolderquery = _urlbase + _parthUrl;
			_client = new RestClient(_urlfolderquery);
			Log.d("CardData", "bitrixGetFolderIdForAttachFile; url add  " + _urlfolderquery);
			_client.addParam("id", _id);
			_client.addParam("data[NAME]", "BCR");
			_client.execute(RestClient.GET_METHOD);
			_response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetFolderIdForAttachFile;code - %d resp - %s ",
									_client.getResponseCode(), _response),
									5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				JSONObject _jobj = _jresponse.getJSONObject("result");
				_idfolder = _jobj.optInt("ID", 0);
				GlobalVariables.bitrix24FolderIdNumber = _idfolder;
				return _idfolder;
			}
		}catch (Exception ex){
			Log.e("CardData", "bitrixGetFolderIdForAttachFile; E: " + ex.getMessage());
		}
		// Reached on a non-200 create reply or any exception. Every exit path writes
		// GlobalVariables.bitrix24FolderIdNumber, so it always holds the last outcome.
		GlobalVariables.bitrix24FolderIdNumber = -1;
		return GlobalVariables.bitrix24FolderIdNumber;
	}

	/**
	 * first allows one retry. A 401 reply triggers Crm.capsuleCrmLogin and a recursive call with
	 * first=false, so a second 401 falls through to error reporting instead of recursing again.
	 */
	private boolean sendToCapsuleCrm(Context context, boolean first) throws Exception{
		
		// Card fields and the Capsule CRM fields they map to; "group key" entries
		// are collected into nested objects or arrays
		String[] bcrFldForcapsuleCrm = new String[]{
				"FirstName", "LastName","Company", "JobPosition",
				"Work", "Mobile", "Fax", "Web",
				"Email", "StreetAddress", "City", "Region",
				"ZipCode", "Country", "skype", "twitter",
				"facebook", "linkedin", "Description"
		};
		// For two-word names, the first word selects ph, email, address or website handling. The
		// second word becomes the phone type, email key, address key or website service.
		// Single-word names are set directly on the party object.
		String[] crmFldsForCapsuleCrm = new String[]{
				"firstName", "lastName","organisation", "jobTitle",
				"ph Work", "ph Mobile", "ph Fax","website URL",
				"email address","address street","address city","address state",
				"address zip","address country","website SKYPE","website TWITTER",
				"website FACEBOOK", "website LINKED_IN","about"
		};
		if (bcrFldForcapsuleCrm.length != crmFldsForCapsuleCrm.length){
			Log.e("CardData", "sendToCapsuleCrm; bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length");
			return false;
		}
		try {
			String accessToken = CrmData.getCrmSecurityKey(context);
			// With no token the user is told the CRM is not configured. Outside multi mode, the
			// preferences screen is also opened.
			if (TextUtils.isEmpty(accessToken)) {
				ErrorLog.set(0, context.getString(R.string.crm_not_configured), "", true, ErrorLog.TypeTask.SAVE);
				if (!CrmData.isMultiMode())
					context.startActivity(
						new Intent(context, com.fenvidex.businesscardreader.CrmPreferencesActivity.class));
				return false;
			}

			ArrayList<ParaStringJsonClass> paramsList = new ArrayList<ParaStringJsonClass>();
			String stringValue = "";
			JSONObject jsonObject = new JSONObject();
			JSONObject addressJSON = null;
			JSONObject phoneNumber = null;
			JSONObject webAddress = null;
			JSONObject emailAddress = null;
			boolean ph = false;
			boolean e_mail = false;
			boolean _web = false;
			boolean _addr = false;
			String _other = "";
			for (int i = 0; i < bcrFldForcapsuleCrm.length; i++) {
				

				// Empty card values are skipped. So a group whose fields are all empty leaves its
				// flag false and adds no array.
				stringValue = getField(bcrFldForcapsuleCrm[i], 0);
				

				if (TextUtils.isEmpty(stringValue))
					continue;

				String[] pairs = crmFldsForCapsuleCrm[i].split(" ");
				String str = "";

				if (pairs.length > 1) {
					if (pairs[0].equalsIgnoreCase("address")) {
						if (!_addr) {
							_addr = true;
							addressJSON = new JSONObject();
						}
						// All address parts go into one shared object, so the party gets at most
						// one address.
						addressJSON.put(pairs[1], stringValue);
					} else if (pairs[0].equalsIgnoreCase("email")) {
						str = stringValue;
						if (!Utils.isEmailValid(str)) {
							String[] _str = stringValue.split(" ");
							if (_str.length > 1) {
								if (!Utils.isEmailValid(_str[0])) {
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + _str[0],
											"", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
								str = _str[0];
								_other += String.format("Email:%s; \r", _str[1]);
							} else {
								NEED_SEND_ERROR = false;
								ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + str, "",
										true, ErrorLog.TypeTask.SAVE);
								return false;
							}
						}
						// There is only one Email card field, so the emailAddresses array holds at
						// most this one entry.
						emailAddress = new JSONObject().put(pairs[1], str);
						e_mail = true;
						
					} else if (pairs[0].equalsIgnoreCase("website")) {
						webAddress = new JSONObject();
						webAddress.put("service", pairs[1]);
						webAddress.put("address", stringValue);
						paramsList.add(new ParaStringJsonClass("w", webAddress));
						_web = true;
					} else if (pairs[0].equalsIgnoreCase("ph")) {
						phoneNumber = new JSONObject();
						phoneNumber.put("type", pairs[1]);
						phoneNumber.put("number", stringValue);
						paramsList.add(new ParaStringJsonClass("p", phoneNumber));
						ph = true;
					}
				} else {
					// _other is filled while handling Email, which comes earlier in the arrays. It
					// is prepended only when Description is non-empty, since empty values are
					// skipped before reaching here.
					if(crmFldsForCapsuleCrm[i].equalsIgnoreCase("about")){
						if(!TextUtils.isEmpty(_other))
							stringValue = _other + stringValue;

					}

					// organisation is sent as an object with type and name instead of a plain
					// string; phoneNumber is only reused as scratch here.
					if(crmFldsForCapsuleCrm[i].equalsIgnoreCase("organisation")){						
						phoneNumber = new JSONObject();
						phoneNumber.put("type", crmFldsForCapsuleCrm[i]);
						phoneNumber.put("name", stringValue);
						jsonObject.put(crmFldsForCapsuleCrm[i], phoneNumber);
					}else
						jsonObject.put(crmFldsForCapsuleCrm[i], stringValue);
				}
			}
			
			// Phones and websites are pulled out of paramsList by tag in card order, e.g. Work,
			// then Mobile, then Fax.
			if (ph) {
				JSONArray _phoneArr = new JSONArray();
				for (int i = 0; i < paramsList.size(); i++) {
					ParaStringJsonClass psjc = paramsList.get(i);
					if (psjc.getID().equalsIgnoreCase("p")) {
						_phoneArr.put(psjc.getJson());
					}
				}
				jsonObject.put("phoneNumbers", _phoneArr);
			}
		   if(_web){
			   JSONArray _webArr = new JSONArray();
			   for (int i = 0; i < paramsList.size(); i++) {
					 ParaStringJsonClass psjc = paramsList.get(i);
					    if (psjc.getID().equalsIgnoreCase("w")) {
					    	_webArr.put(psjc.getJson());
						}
			   }
			   jsonObject.put("websites", _webArr);
		   }
		   if(_addr){
			   JSONArray _addrArr = new JSONArray();
			   _addrArr.put(addressJSON);
			   jsonObject.put("addresses", _addrArr);
		   }
		   if(e_mail){
				JSONArray _emailArr = new JSONArray();
				_emailArr.put(emailAddress);
				jsonObject.put("emailAddresses", _emailArr);
		   }
		   jsonObject.put("type", "person");
		 
		   // The person object is wrapped as {"party": {...}} before sending.
		   JSONObject _newObj = new JSONObject();
		   
		   _newObj.put("party", jsonObject);
		   _newObj.toString();
		   
			Log.d("CardData", "sendToCapsuleCrm; jsonData = " + _newObj.toString(), 5);

			RestClient client = null;
			client = new RestClient(
					"https://api.capsulecrm.com/api/v2/parties");

			client.addHeader("Content-Type",
					"application/json");
			client.addHeader("accept",
					"application/json");
			client.addHeader("Authorization", "Bearer "
					+ accessToken);

			client.setJSON(_newObj);
			// A transport exception returns false directly, without the re-login attempt.
			try{
				client.execute(RestClient.POST_JSON_METHOD);
			}catch (Exception ex2){
				Log.e("CardData", "sendToCapsuleCrm; E: " + ex2.getMessage() + "; code - " + client.getResponseCode(), 1);
				return false;
			}
			String response = client.getResponse();
			int _code = client.getResponseCode();
			Log.d("CardData", String.format("sendToCapsuleCrm; code = %d resp %s",
					client.getResponseCode(), response), 5);
			// Only 201 counts as success; any other code goes to the error branch.
			if (_code == 201) {
				return true;
			} else {
				if (first) {
					if (_code == 401) {
						String _str = Crm.capsuleCrmLogin(context);
						if (!TextUtils.isEmpty(_str))
							return sendToCapsuleCrm(context, false);
					}
				}
				// The error text is the top-level message, replaced by the first errors entry's
				// message when there is one. A non-JSON body throws here; the outer catch logs it
				// and nothing goes to ErrorLog.
				JSONObject _jsonMess = new JSONObject(response);
				String _err = _jsonMess.optString("message");
				JSONArray jErr = _jsonMess.optJSONArray("errors");
				if (jErr != null){
					if (jErr.length() > 0){
						JSONObject _jobj = jErr.optJSONObject(0);
						if (_jobj != null){
							String _errMess = _jobj.optString("message");
							if (!TextUtils.isEmpty(_errMess))
								_err = _errMess;
						}
					}
				}
				if (!TextUtils.isEmpty(_err))
					ErrorLog.set(0, "" + client.getResponseCode(), _err, false,
						ErrorLog.TypeTask.SAVE);
					
			}
			
		}catch (Exception ex0){
			Log.e("CardData", "sendToCapsuleCrm; E0: " + ex0.getMessage());
			
		}
		return false;
	}

	   
	/**
	 * Builds one save.api URL starting with Model[TypePerson]=human, adds each non-empty mapped
	 * field as a URL-encoded parameter, and sends it with Crm.requestToMegaplanCrm.
	 */
	private boolean sendToMegaplanCrm(Context context, String _login, String _pas, String _domain)throws Exception {
		if (bcrFieldsForMegaplanCrm.length != crmFieldsForMegaplanCrm.length){
			Log.e("CardData", "sendToMegaplanCrm; bcrFldForMegaplan.length != crmFldForMegaplan.length");
			return false;
		}
		StringBuilder sbAddUrl = new StringBuilder();
		String param = "";
		sbAddUrl.append(Utils.changeUrlToPrefixHttps(_domain) + "/BumsCrmApiV01/Contractor/save.api");
		sbAddUrl.append(String.format("?%s", "Model[TypePerson]=human"));
		String company = "";
		String address = "";
		String department = "";
		int phoneIndex = 0;
		
		for (int i = 0; i < bcrFieldsForMegaplanCrm.length; i++) {
			String stringValue = getField(bcrFieldsForMegaplanCrm[i], 0);
			
			// A non-empty company is first saved as its own contractor with TypePerson=company. If
			// the status is ok, its data.contractor.Id replaces the value, which is then sent as
			// Model[ParentCompany]. Any failure while creating it leaves the company out entirely.
			if (bcrFieldsForMegaplanCrm[i].equalsIgnoreCase("Company")){
				if (!TextUtils.isEmpty(stringValue)) {
					company = stringValue;
					StringBuilder sbCompaniesUrl = new StringBuilder();
					sbCompaniesUrl.append(Utils
							.changeUrlToPrefixHttps(_domain)
							+ "/BumsCrmApiV01/Contractor/save.api");
					sbCompaniesUrl.append(String.format("?%s",
							"Model[TypePerson]=company"));
					sbCompaniesUrl.append(String.format(
							"&Model[CompanyName]=%s",
							URLEncoder.encode(company, "UTF-8")));
					// the company field is sent only as the id of a created company
					boolean created = false;
					try {
						// create company
						String[] _createResult = Crm.requestToMegaplanCrm(context,
								_login,  _pas, _domain,
								sbCompaniesUrl.toString(), RestClient.GET_METHOD, "");

						if (_createResult != null) {
							if ("200".equalsIgnoreCase(_createResult[0])) {
								JSONObject _json = new JSONObject(
										_createResult[1]);
								JSONObject _status = _json
										.optJSONObject("status");
								if (_status != null) {
									String _code = _status.optString("code");
									if (!TextUtils.isEmpty(_code)) {
										if (_code.equalsIgnoreCase("ok")) {
											JSONObject _data = _json
													.optJSONObject("data");
											if (_data != null) {
												JSONObject _contr = _data.optJSONObject("contractor");
												if (_contr != null) {
													String _id = _contr.optString("Id");
													if (!TextUtils.isEmpty(_id)) {
														stringValue = _id;
														created = true;
													}
												}

											}
										}
									}
								}
							}
						}

					} catch (Exception ex0) {
						Log.e("CardData", "create company; E:" + ex0.getMessage());
					}
					if (!created)
						continue;
				}
			}
			// Address parts are joined with ", " in card order. For example, StreetAddress "1 Main
			// St" and City "Springfield" give "1 Main St, Springfield".
			if (crmFieldsForMegaplanCrm[i].equalsIgnoreCase("adr")){
				if (!TextUtils.isEmpty(stringValue)){
					if (!TextUtils.isEmpty(address))
						address += ", "+stringValue;
					else
						address = stringValue;
				}
			}else{
				if (bcrFieldsForMegaplanCrm[i]
						.equalsIgnoreCase("Description")) {
					// Description comes last, so the joined address is complete by now. It is
					// added after a carriage return under the localized Address label, even when
					// Description itself is empty.
					if (!TextUtils.isEmpty(address)) {
						stringValue = stringValue + "\r "
								+ context.getString(R.string.Address) + ": "
								+ address;
					}
				}
				if (bcrFieldsForMegaplanCrm[i]
						.equalsIgnoreCase("JobDepartment")) {
					// JobDepartment is never sent on its own; it is held for the JobPosition field
					// that follows.
					if (!TextUtils.isEmpty(stringValue))
						department = stringValue;
				} else {

					// Department "Sales" and position "Manager" are sent as "Sales Manager". trim
					// removes the leading space when there is no department.
					if (bcrFieldsForMegaplanCrm[i]
							.equalsIgnoreCase("JobPosition"))
						stringValue = String.format("%s %s", department,
								stringValue).trim();

					if (bcrFieldsForMegaplanCrm[i].equalsIgnoreCase("Work")
							|| bcrFieldsForMegaplanCrm[i]
									.equalsIgnoreCase("Mobile")
							|| bcrFieldsForMegaplanCrm[i]
									.equalsIgnoreCase("Fax")) {

						if (!TextUtils.isEmpty(stringValue)) {
							// Values that corectMegaplanPhone cannot normalise come back null and
							// are dropped.
							stringValue = corectMegaplanPhone(stringValue);
							if (stringValue != null) {
								// Work and Fax both get type ph_w, and Mobile gets ph_m. For
								// example, Mobile "+7 (495) 123-45-67" becomes
								// "ph_m+7-495-1234567\t", URL-encoded and sent as Model[Phones][0]
								// if it is the first phone kept.
								String _phType = "ph_w";
								if (bcrFieldsForMegaplanCrm[i]
										.equalsIgnoreCase("Mobile")) {
									_phType = "ph_m";
								}
								stringValue = String.format(
										"%s+%s\t", _phType,
										stringValue);
								param = URLEncoder.encode(stringValue,
										"UTF-8");
								sbAddUrl.append(String.format(
										"&Model[Phones][%d]=%s",
										phoneIndex, param));
								// Only kept phones advance the index, so the Phones indexes stay
								// contiguous from 0.
								phoneIndex++;
							}
						}
					} else {
						if (!TextUtils.isEmpty(stringValue)) {
							stringValue = URLEncoder.encode(stringValue,
									"UTF-8");
							sbAddUrl.append(String.format("&Model[%s]=%s",
									crmFieldsForMegaplanCrm[i], stringValue));
						}
					}
				}
			}	
		}

		try {
			String[] bcrResult = Crm.requestToMegaplanCrm(context, _login,  _pas, _domain, sbAddUrl.toString(), RestClient.GET_METHOD, "");
			if (bcrResult == null) {
				return false;
			}
			// Success needs both HTTP 200 and status.code "ok". A missing status or code returns
			// false without writing to ErrorLog, and a non-numeric code throws into the catch
			// below.
			int _code = Integer.parseInt(bcrResult[0]);
			JSONObject json_response = new JSONObject(bcrResult[1]);
			
			JSONObject json_status = json_response.optJSONObject("status");
			if (json_status == null) {
				return false;
			}
			String _codeResponse = json_status.optString("code");
			if (TextUtils.isEmpty(_codeResponse)) {
				return false;
			}
			if (_code == 200 && _codeResponse.equalsIgnoreCase("ok")) {
				Log.d("CardData", "sendToMegaplanCrm; SUCC", 1);
				return true;
			} else {
				// Falls back to the raw response body when status carries no message.
				String _errorMess = json_status.optString("message");
				if (TextUtils.isEmpty(_errorMess))
					_errorMess = bcrResult[1];
				
				Log.d("CardData", "sendToMegaplanCrm; FAIL", 1);
				ErrorLog.set(_code, _errorMess, "", false, ErrorLog.TypeTask.SAVE);				
			}
			
		} catch (Exception ex) {
			Log.e("CardData", "sendToMegaplanCrm; E:" + ex.getMessage());
		}
		return false;
	}
	/**
	 * Rewrites a phone as three digit groups joined by hyphens. It returns "" for blank input and
	 * null when no pattern fits. A value already shaped like "7-495-1234567" is returned
	 * unchanged. "+7 (495) 123-45-67" matches the second pattern as 7, 495 and 123-45-67, and the
	 * last group loses its non-digits, giving "7-495-1234567". "+7 4951234567" has only one
	 * separator, so the third pattern splits it into three digits, then at least four:
	 * "7-495-1234567".
	 */
	static String corectMegaplanPhone(String _phone)
	{
		String _phoneStr = _phone.trim();
		if (TextUtils.isEmpty(_phoneStr))
			return "";
		Pattern pattern = null;
		Matcher matcher = null;
		pattern = Pattern.compile("^\\d+\\-\\d+\\-\\d+$");	
		matcher = pattern.matcher(_phoneStr);    
		if (matcher.matches()) 
			return _phoneStr;
		pattern = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d+)\\D+(\\d+.+)$");	
		matcher = pattern.matcher(_phoneStr);    
		if (matcher.matches()){
			String _code = matcher.group(1);
			String _tel = matcher.group(2);
			String _add = matcher.group(3);
			return _code+"-"+_tel+"-"+_add.replaceAll("\\D", "");
		}else{
			pattern = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d{3})(\\d{4,})$");	
			matcher = pattern.matcher(_phoneStr);    
			if (matcher.matches()){
				String _code = matcher.group(1);
				String _tel = matcher.group(2);
				String _add = matcher.group(3);
				return _code+"-"+_tel+"-"+_add;
			}
		}	
		return null;
	}
	
	/**
	 * Posts an XML-RPC body to the Infusionsoft endpoint with the access token as a parameter and
	 * returns {status code, body}. It returns null when no security key is stored, when an
	 * exception occurs, or when a token refresh does not return "200" after a 401.
	 */
	private String[] infusionsoftXmlRequest(Context context,
			String accessToken, int requestMethod, String infusionsoftDomen,
			String infusionsoftApp, String xml, boolean isWithRefresh) {
		
		String[] retVal = null;
		if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context)))
			return retVal;
		
		// The value kept through CrmData.getCrmUrl serves as the session cookie; when it is empty,
		// getCookieInInfusionsoftCrm is called first.
		if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
			Log.e("CardData", "infusionsoftRequest; Not cookie !!! ");
			getCookieInInfusionsoftCrm(context, accessToken, requestMethod,
					infusionsoftDomen, infusionsoftApp, xml);
		}

		if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
			Log.d("CardData", "infusionsoftRequest;  url + cookie");
			if (TextUtils.isEmpty(infusionsoftDomen)) {
				Log.d("CardData", "infusionsoftRequest;  url + cookie");
				getCookieInInfusionsoftCrm(context, accessToken, requestMethod,
						infusionsoftDomen, infusionsoftApp, xml);
			}
		}

		String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
		Log.d("CardData",
				"infusionsoftRequest;  url: " + url);
		RestClient restClient = new RestClient(url);
		restClient.addParam("access_token", accessToken);
		restClient.addHeader("Content-Type", "text/xml");
		// Read again after the calls above, and sent as the Cookie header only if non-empty.
		String _cook = CrmData.getCrmUrl(context);
		if (!TextUtils.isEmpty(_cook))
			restClient.addHeader("Cookie", _cook);
		Log.d("CardData", "infusionsoftRequest;  xmlDate = " + xml);
		restClient.setXML(xml);
		try {
			restClient.execute(requestMethod);
			String response = restClient.getResponse();
			int _curCode = restClient.getResponseCode();
			Log.d("CardData", "infusionsoftRequest;  code: " + _curCode
						+ ";  response = " + response);
			// On 401 the token is refreshed and the whole request repeated once with the new token
			// in _token[1]. The retry's result, including null, becomes the return value; the retry
			// passes false, so a second 401 is returned as is.
			if (_curCode == 401 && isWithRefresh) {
				// refresh the access token and retry
				String[] _token = refreshInfusionsoftToken(context);
				if (_token != null){
					if ("200".equalsIgnoreCase(_token[0])){
						retVal = infusionsoftXmlRequest(context,_token[1],
							requestMethod, infusionsoftDomen,
							infusionsoftApp, xml, false);
					}
				}
			}else
				retVal = new String[] { "" + _curCode, response };

		} catch (Exception ex) {
			Log.e("CardData", "infusionsoftRequest; E: " + ex.getMessage());
		}
		return retVal;

	}

    /*
     * Sends a scanned card's contact data to Infusionsoft over its XML-RPC endpoint, and fetches a
     * full street address in the background. Contact upload walks two parallel field-name arrays,
     * turns each non-empty card field into a "name=value" line, swaps the company name for a company
     * id found or created by a query, and passes the lines to createRequestInInfusionsoftCrm, which
     * wraps them in a methodCall document that infusionsoftXmlRequest posts. Each request carries the
     * access token kept as CrmData's security key; refreshInfusionsoftToken renews it from the refresh
     * token kept as the CRM password. Replies come back as a code and body pair, and callers accept
     * one only when the code is "200", the body has no fault and it yields an i4 id.
     */

    /**
     * Trades the stored refresh token for a new access token. Returns {"200", accessToken} on
     * success and null on any other outcome, including thrown exceptions, which are caught and
     * logged.
     */
    String[] refreshInfusionsoftToken(Context context) throws Exception{
        String url = "https://api.infusionsoft.com/token";
        Log.d("CardData", "refreshInfusionsoftToken; url: " + url, 4);

        // Two form fields separated by "\n"; the loop below splits them back into parameters, so
        // the refresh token must not contain "\n".
        String body = "grant_type=refresh_token\nrefresh_token=" + CrmData.getCrmPassword(context);
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // The token endpoint expects HTTP Basic auth built from the client id and secret joined by
        // ':' and Base64-encoded without line wraps.
        String codeMan = "Basic " + Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(),
                Base64.NO_WRAP);
        client.addHeader("Authorization", codeMan);
        if(!TextUtils.isEmpty(body)){
            // This body always has two lines, so the loop branch runs; the single-line branch only
            // handles a body without "\n".
            String[] arrayBody = body.split("\n");
            if(arrayBody.length>1)
                for(String requestStr : arrayBody){
                    String[] arrPar = requestStr.split("=", 2);
                    client.addParam(arrPar[0], arrPar[1]);
                }
            else{
                String[] arrPar = body.split("=", 2);
                client.addParam(arrPar[0], arrPar[1]);
            }
        }

        try {
            client.execute(RestClient.POST_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();
            // The response carries the tokens, so only the code is logged
            Log.d("CardData", "refreshInfusionsoftToken;  code: " + code);
            // The body is parsed before the code is checked, so a non-JSON reply throws, lands in
            // the catch and the method returns null.
            JSONObject reponseJson = new JSONObject(response);
            if(code==200){
                // Stores the new refresh token in the password slot and the new access token in
                // the security-key slot, which later requests read through getCrmPassword and
                // getCrmSecurityKey.
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "", reponseJson.getString("refresh_token"),
                        "", reponseJson.getString("access_token"), true);
                return new String[]{"" + code, reponseJson.getString("access_token")};
            }
            else if(400 == code && response.contains("refresh token")){
                CrmData.saveCrmSecurityKey(context, null, true);
                CrmData.saveCrmPsw(context, null, true);
                ErrorLog.set(0, "", context.getString(R.string.smartErrDescAuthFailure), false, ErrorLog.TypeTask.LOGIN);
            }
        } catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken; E: " + e.getMessage(), 1);
        }
        return null;
    }

    /**
     * Calls DataService.getAppSetting for the Contact phone-type option, reads the "app" cookie
     * from the reply, saves it and re-sends an XML request with it. It always returns null; its
     * effect is the saved cookie and the re-sent request.
     */
    private String getCookieInInfusionsoftCrm(Context context, String token, int requestMethod, String cookie,
                                              String infusionsoftApp, String xml){
        String XmlDate = "";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element elementStart = document.createElement("methodCall");
            document.appendChild(elementStart);
            addItemToXmlForInfusionCrm(document, elementStart, "methodName", "DataService.getAppSetting");
            Element elementParams = document.createElement("params");
            elementStart.appendChild(elementParams);
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", token);
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", "Contact");
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", "optionphonetypes");
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            XmlDate = writer.toString();
            // The XML holds the access token, so only its length is logged
            Log.d("CardData", "getCookieInInfusionsoftCrm; XML length = " + XmlDate.length(), 4);
        } catch (ParserConfigurationException e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E1: " + e.getMessage(), 1);
        } catch (TransformerException e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }

        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        Log.d("CardData", "getCookieInInfusionsoftCrm;  url: " + url);

        RestClient client = new RestClient(url);
        // The token is sent both as a query parameter and inside the XML body as the first param.
        client.addParam("access_token", token);
        client.addHeader("Content-Type", "text/xml");
        client.setXML(XmlDate);

        try {
            client.execute(RestClient.POST_XML_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();
            if(code==200 && !TextUtils.isEmpty(response)) {
                // The cookie is taken only on a 200 with a non-empty body; otherwise nothing is
                // saved and no request is re-sent.
                cookie = client.getCookies("app");

                if(!TextUtils.isEmpty(cookie)) {
                    // Saves the cookie in the first account slot and writes the current password
                    // and security key back unchanged.
                    CrmData.saveCrmAccountInfo(context, cookie, "",
                            CrmData.getCrmPassword(context), "",
                            CrmData.getCrmSecurityKey(context), true);
                    // The reply of this re-sent request is not used; requestMethod, infusionsoftApp
                    // and xml pass through unchanged.
                    infusionsoftXmlRequest(context, token, requestMethod, cookie, infusionsoftApp, xml, true);
                }
            }
            Log.d("CardData", "getCookieInInfusionsoftCrm;  app: " + client.getCookies("app"));
            Log.d("CardData", "getCookieInInfusionsoftCrm;  code: " + code + ";  response = " + response);
            // The reply is converted to JSON only for the debug log below; a malformed reply is
            // printed and ignored.
            if (response != null) {
                JSONObject xmlJSONObj = null;
                try {
                    xmlJSONObj = XML.toJSONObject(response);
                    Log.d("CardData", "getCookieInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString(), 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
        }
        return null;
    }

    /**
     * Appends <tagName> to the parent. An empty or null text leaves the element empty, so an empty
     * value becomes "<string/>" rather than being dropped.
     */
    public static void addItemToXmlForInfusionCrm(Document document, Element parentElement, String tagName,
                                                  String textContent) throws Exception{
        Element element = document.createElement(tagName);
        if(!TextUtils.isEmpty(textContent))
            element.appendChild(document.createTextNode(textContent));
        parentElement.appendChild(element);
    }

    /**
     * Wraps sendToInfusionsoftCrm so that any exception becomes a plain false result.
     */
    private boolean sendToInfusionsoftCrmDirectly(Context context){
        try {
            return sendToInfusionsoftCrm(context);
        }
        catch (Exception e){
            Log.e("CardData", "sendToInfusionsoftCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds and sends a DataService.add request for one contact. Returns true only when the reply
     * has code 200, no fault and a new contact id.
     */
    private boolean sendToInfusionsoftCrm(Context context) throws Exception {
        // The loop indexes both arrays with the same i, so a length mismatch would pair the wrong
        // names or run past the shorter array.
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm; bcrFieldsForInfusionsoftCrm.length != bcrFieldsForInfusionsoftCrm.length");
            return false;
        }
        String jobDepartment = "";
        String soc = "";
        String dataCreation = "";
        for (int i = 0; i < bcrFieldsForInfusionsoftCrm.length; i++) {
            String dataField = getField(bcrFieldsForInfusionsoftCrm[i], 0);
            // The company name is replaced by its Infusionsoft id, found or created first. An
            // empty id makes the field empty, so it is left out of the request.
            if(bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(dataField)) {
                dataField = searchOrAddCompanyInInfusionsoftCrm(context, dataField);
            }
            // Fields whose CRM name is "soc" are collected into one text such as "skype: bob; \r"
            // and sent inside Description.
            if(crmFieldsForInfusionsoftCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(dataField)) {
                soc += bcrFieldsForInfusionsoftCrm[i] + ": " + dataField + "; \r";
                continue;
            }
            // The department is held back rather than sent. This works because JobDepartment sits
            // before JobPosition in the card list.
            if(bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobDepartment")) {
                jobDepartment = dataField;
                continue;
            }
            // Example: position "Manager" and department "Sales" give "Manager Sales"; with no
            // position, trim leaves just "Sales".
            if(bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                dataField = String.format("%s %s", dataField, jobDepartment).trim();
            }
            // Description is the last entry, after the social fields, so soc is complete by the
            // time it is appended here.
            if(bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(soc)) {
                dataField = String.format("%s %s", dataField, soc).trim();
            }
            // A CRM name "A B" yields two lines, "A=value" and "AType=B", so one card field fills
            // a value field and its type field.
            if(crmFieldsForInfusionsoftCrm[i].contains(" ") && !TextUtils.isEmpty(dataField)){
                String[] priority = crmFieldsForInfusionsoftCrm[i].split(" ");
                dataCreation += priority[0] + "=" + dataField + "\n" +
                        priority[0] + "Type=" + priority[1] + "\n";
            }
            else if(!TextUtils.isEmpty(dataField)){
                dataCreation += crmFieldsForInfusionsoftCrm[i] + "=" + dataField;
                // No "\n" is added after the last index. A trailing "\n" left when the last field
                // is empty is harmless, because String.split drops trailing empty strings.
                if(i<bcrFieldsForInfusionsoftCrm.length-1) dataCreation += "\n";
            }
        }
        dataCreation = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact",
                "", dataCreation);

        // The XML method and the empty domain and app are passed as they are; the reply
        // array holds the code at [0] and the body at [1].
        String[] response = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context),
                RestClient.POST_XML_METHOD, "", "", dataCreation, true);

        if (response != null) {
            JSONObject xmlJSONObj;
            try {
                xmlJSONObj = XML.toJSONObject(response[1]);
                Log.d("CardData", "createContactInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());
                if(response[0].equals("200") && !response[1].contains("fault")) {
                    // Throws if the response holds no new contact id
                    xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params")
                            .getJSONObject("param").getJSONObject("value").getString("i4");
                    return true;
                }
            }catch (Exception e){
                Log.e("CardData", "sendToInfusionsoftCrm; E: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Builds a DataService call: the token, the object type, then either limit, page 0 and a
     * one-member filter struct for "query" methods, or the single value for other methods, and
     * finally the array of fields to return.
     */
    private String[] searchRequestInInfusionsoftCrm(Context context, String methodName, String typeObj,
                                                    String fieldSearch, String valueSearch, int limit,
                                                    String[] retFields) throws Exception{
        String token = CrmData.getCrmSecurityKey(context);
        String XmlDate = "";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element elementStart = document.createElement("methodCall");
            document.appendChild(elementStart);
            addItemToXmlForInfusionCrm(document, elementStart, "methodName", methodName);
            Element elementParams = document.createElement("params");
            elementStart.appendChild(elementParams);
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", token);
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", typeObj);
            // The method name decides the parameter layout: for example "DataService.query" gets
            // the limit and page, while other names get valueSearch as a plain string.
            if(methodName.contains("query")){
                addItemExToXmlForInfusionCrmCredential(document, elementParams, "int", "" + limit);
                addItemExToXmlForInfusionCrmCredential(document, elementParams, "int", "" + 0);
                addSearchValueItemExToXmlForInfusionCrm(document, elementParams, fieldSearch, valueSearch);
            }
            else{
                addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", valueSearch);
            }
            addSearchRetFieldItemExToXmlForInfusionCrm(document, elementParams, retFields);
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            XmlDate = writer.toString();
        } catch (Exception | TransformerFactoryConfigurationError e) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context),
                RestClient.POST_XML_METHOD, "", "", XmlDate, true);
    }

    /**
     * Adds a param holding a struct with one member, fieldName mapped to a string value, which the
     * query call uses as its filter.
     */
    private void addSearchValueItemExToXmlForInfusionCrm(Document document, Element parentElement,
                                                         String filedName, String fieldValue) throws Exception{
        Element elementParam = document.createElement("param");
        parentElement.appendChild(elementParam);

        Element elementVal = document.createElement("value");
        elementParam.appendChild(elementVal);

        Element elementStruct = document.createElement("struct");
        elementVal.appendChild(elementStruct);
        addItemExToXmlForInfusionCrm(document, elementStruct, "string", filedName, fieldValue);
    }

    /**
     * Adds one XML-RPC struct member,
     * <member><name>…</name><value><type>…</type></value></member>, under the given struct.
     */
    private void addItemExToXmlForInfusionCrm(Document document, Element parentElement, String typeParam,
                                              String nameParam, String valueParam) throws Exception{
        Element elementItem = document.createElement("member");
        parentElement.appendChild(elementItem);
        addItemToXmlForInfusionCrm(document, elementItem, "name", nameParam);
        Element elementItemValue = document.createElement("value");
        elementItem.appendChild(elementItemValue);
        addItemToXmlForInfusionCrm(document, elementItemValue, typeParam, valueParam);
    }

    /**
     * Adds one positional XML-RPC argument, <param><value><type>text</type></value></param>; the
     * order of calls gives the order of the arguments.
     */
    public static void addItemExToXmlForInfusionCrmCredential(Document document, Element parentElement, String typeParam,
                                              String nameParam) throws Exception{
        Element elementItem = document.createElement("param");
        parentElement.appendChild(elementItem);

        Element elementItemValue = document.createElement("value");
        elementItem.appendChild(elementItemValue);

        addItemToXmlForInfusionCrm(document, elementItemValue, typeParam, nameParam);
    }

    /**
     * Adds a param holding an array of string values, one per field name the query should return.
     */
    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document document, Element parentElement,
                                                            String[] retFields) throws Exception{
        Element elementParam = document.createElement("param");
        parentElement.appendChild(elementParam);

        Element elementVal = document.createElement("value");
        elementParam.appendChild(elementVal);

        Element elementArray = document.createElement("array");
        elementVal.appendChild(elementArray);

        Element elementData = document.createElement("data");
        elementArray.appendChild(elementData);

        for(int i=0; i<retFields.length; ++i){
            Element elementValueField = document.createElement("value");
            elementData.appendChild(elementValueField);
            addItemToXmlForInfusionCrm(document, elementValueField, "string", retFields[i]);
        }
    }

    /**
     * Looks up a company by exact name and returns its id as text. When the reply has no data, a
     * new company is created and its id returned. A failed request, a fault or several matches all
     * give "".
     */
    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String companyName) throws Exception{
        String[] response = searchRequestInInfusionsoftCrm(context, "DataService.query", "Company", "Company",
                companyName, 1000, new String[]{"Id"});

        if (response != null) {
            JSONObject xmlJSONObj;
            try {
                xmlJSONObj = XML.toJSONObject(response[1]);
                Log.d("CardData", "searchOrAddCompanyInInfusionsoftCrm();  search xmlJSONObj = " + xmlJSONObj.toString());
                if(response[0].equals("200") && !response[1].contains("fault")) {
                    JSONObject object;
                    JSONObject array = xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params")
                            .getJSONObject("param").getJSONObject("value").getJSONObject("array");
                    JSONObject data = null;
                    try{
                        // An empty result set has no "data" object, so getJSONObject throws. That
                        // is caught here and leaves data null, which triggers creation below.
                        data = array.getJSONObject("data");
                    }catch (JSONException e){
                        Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                        e.printStackTrace();
                    }
                    if(data == null){
                        return createCompanyInInfusionsoftCrm(context, companyName);
                    }
                    // A single match comes as an object, several matches as an array
                    if(data.optJSONArray("value") == null) {
                        // A single match has the shape value→struct→member→value→i4, where the
                        // member is the lone "Id" field requested above.
                        if ((object = data.getJSONObject("value")) != null) {
                            return object.getJSONObject("struct").getJSONObject("member").getJSONObject("value").getString("i4");
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() E: => " + e.getMessage());
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Creates a company through DataService.add with the single member Company=name and returns
     * the new id from the i4 element. It returns "" when no security key is stored or the call
     * fails.
     */
    private String createCompanyInInfusionsoftCrm(Context context, String companyName) throws Exception{
        if(TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))){
            return "";
        }
        Log.d("CardData", "createCompanyInInfusionsoftCrm();  Company:" + companyName);
        try {
            // The empty creatingFieldValue leaves out the extra string param, so the call carries
            // the token, "Company" and the struct.
            String dataCreation = createRequestInInfusionsoftCrm(context, "DataService.add", "Company",
                    "", "Company=" + companyName);

            String[] response = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context),
                    RestClient.POST_XML_METHOD, "", "", dataCreation, true);

            if (response != null) {
                JSONObject xmlJSONObj;
                try {
                    xmlJSONObj = XML.toJSONObject(response[1]);
                    Log.d("CardData", "createCompanyInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());
                    if(response[0].equals("200") && !response[1].contains("fault")) {
                        return xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params")
                                .getJSONObject("param").getJSONObject("value").getString("i4");
                    }
                } catch (JSONException e) {
                    Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the DataService.add XML: methodName, the token, optional object-type and value
     * params, then one struct built from "name=value" lines. The XML is returned, not sent; on
     * failure it is "".
     */
    private String createRequestInInfusionsoftCrm(Context context, String methodName, String creatingField,
                                                  String creatingFieldValue, String creatingFieldData)  throws Exception{
        String token = CrmData.getCrmSecurityKey(context);
        String XmlDate = "";
        Log.d("CardData", "createRequestInInfusionsoftCrm(); creatingField = " + creatingField);
        Log.d("CardData", "createRequestInInfusionsoftCrm(); methodName = " + methodName);
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element elementStart = document.createElement("methodCall");
            document.appendChild(elementStart);
            addItemToXmlForInfusionCrm(document, elementStart, "methodName", methodName);
            Element elementParams = document.createElement("params");
            elementStart.appendChild(elementParams);
            addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", token);
            // Empty arguments are left out rather than sent as empty strings, which shifts the
            // struct forward to the next param position.
            if(!TextUtils.isEmpty(creatingField))
                addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", creatingField);
            if(!TextUtils.isEmpty(creatingFieldValue))
                addItemExToXmlForInfusionCrmCredential(document, elementParams, "string", creatingFieldValue);
            Element elementParam = document.createElement("param");
            elementParams.appendChild(elementParam);
            Element elementParamValue = document.createElement("value");
            elementParam.appendChild(elementParamValue);
            Element elementStruct = document.createElement("struct");
            elementParamValue.appendChild(elementStruct);
            // Each line is "name=value"; the value itself may contain '='
            if(!TextUtils.isEmpty(creatingFieldData)){
                String[] arrFiledValue = creatingFieldData.split("\n");
                // Example: "Email=a=b\nCity=X" yields members Email→"a=b" and City→"X", because
                // the split keeps everything after the first '='.
                if(arrFiledValue.length>1){
                    for(String arg : arrFiledValue){
                        String[] arr = arg.split("=", 2);
                        addItemExToXmlForInfusionCrm(document, elementStruct, "string", arr[0], arr[1]);
                    }
                }
                else{
                    String[] arr = creatingFieldData.split("=", 2);
                    addItemExToXmlForInfusionCrm(document, elementStruct, "string", arr[0], arr[1]);
                }
            }
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            XmlDate = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        // The XML holds the security key, so only its length is logged
        Log.d("CardData", "createRequestInInfusionsoftCrm(); xmlDate length = " + XmlDate.length());
        return XmlDate;
    }
}
