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
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CardData {
	/**
	 * Shared by every instance and read only by saveResSendToCrm: when false, a failed send after
	 * an earlier success is ignored and not counted toward the error-log threshold.
	 */
	public static boolean NEED_SEND_ERROR = true;
	private String locationStr = "";
	private String timeStamp = "";
	private String countryDef = "";
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";
	private boolean bValidatePhoneNumber = true;
	private boolean bValideteWebSite = true;
	private boolean bAddCountryCodeToPhoneNumber = true;
	/**
	 * Either fix may be null; getLocation chooses between them, and each non-null fix is stored as
	 * its own location row with its own provider code.
	 */
	private Location locationGPS = null;
	private Location locationNetwork = null;
	/**
	 * Capture time in epoch milliseconds; it becomes the contact row's date_time and is formatted
	 * into timeStamp by updateTimeStampValue.
	 */
	private long storageDataTime = 0L;
	private String AuthorInfo = "";
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	private String Attach = "";
	/**
	 * The four phone fields are package-visible rather than private; getField returns them through
	 * ValidatePhoneNumber, while both save paths write the raw stored strings.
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
	private String VoiceNote = "";
	private String ImgNote = "";
	private String ImgNote1 = "";
	private String AboutCompanyNote = "";
	private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";
	private String Sourse = "";
		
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
		if(TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail()))
			Utils.getFirstAccountName(ma);
		} catch (Exception e){
			Log.e("CardData",	"updateAuthorInfoValue; E: (can't get E-mail) "+e.getMessage(), 1);
		}
		
		try{
		// The owner-name lookup runs only on API level 14 (ICE_CREAM_SANDWICH) or newer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			Utils.getOwnerName(ma);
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
                if (deltaTime <= 600000L) {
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

}
