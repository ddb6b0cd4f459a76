/*
 * Keeps one business card's data: contact fields, location and custom-data state, and static
 * tables that pair card field names with CRM field names by index. Tagged text enters through
 * setDataFromText and a MeCard through setdataFromMeCard. Both hand each value to setData under
 * one of the field-name constants, while the Validate helpers clean phone numbers, emails and
 * messenger or social names. storageDataTime records when text or JSON input was last taken, and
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
		boolean isLocationStrEmpty = TextUtils.isEmpty(locationStr);
		return isLocationStrEmpty;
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
			if (TextUtils.isEmpty(currLine)) {
				continue;
			}
			currLine = currLine.replaceAll("\n", "").replaceAll("\r", "").trim();

			// Only a whitespace-only line reaches here, and it flushes the pending section; a line
			// empty before trimming was skipped above and does not end a section.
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
		// indexOf > 0 means a "Text:" at position 0 is ignored; everything after the first
		// "Text:", later lines included, replaces Sourse, otherwise Sourse keeps its earlier
		// value.
		if (indTexr > 0) {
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

}
