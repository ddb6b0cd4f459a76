/*
 * Collects one business card's contact details into string fields, filled from either vCard/MeCard
 * text or an XML document of typed fields. Both entry points pass every value through setData,
 * which maps a case-insensitive key to a field and applies the merge rules for phones, emails and
 * web addresses. After loading the fields, the XML path scans the raw text field line by line for
 * messenger and social network handles, and records a timestamp only on success. Free-form
 * key/value pairs are kept in a separate list and can be written into a JSONObject, and helpers
 * join the name and address parts.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;
import com.fenvidex.meCard.MeCard;
import com.fenvidex.meCard.MeCardParser;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CardData {

	//add new messengers to this array
	private static final String[] instantMessengers = {"skype"};
	//add new social networks to this array
	private static final String[] socialNetworks = {"facebook.com", "twitter.com", "linkedin.com"}; 
	//add new social networks names to this array
	private static final String[] socialNetworksShort = {"facebook", "twitter", "linkedin"};

	/**
	 * Epoch milliseconds of the last successful setDataFromXML; stays 0 until one succeeds.
	 */
	private long storageDataTime = 0L;
	private String FullName = "";
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	private String Attach = "";

	/**
	 * Phone slots with package access, filled by the cascading Phone, Mobile and Fax rules in
	 * setData and by vCardPhoneParser.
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
	private String AboutCompanyNote = "";

    private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";
	/**
	 * Raw card text taken from the "Text" key, scanned line by line after the XML fields load.
	 */
	private String Sourse = "";

	/**
	 * Returns true if at least one field was stored; a null input returns false with nothing
	 * changed.
	 */
	public boolean setDataFromVCard(String vCardData){
		
		if (vCardData == null){
			return false;
		}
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

    /**
     * May hold duplicate keys; lookups return the first match.
     */
    private ArrayList<NameValuePair> customDataArray = new ArrayList<>();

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
}
