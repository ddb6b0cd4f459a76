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
package com.fenvidex.businesscardreader;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are mutable and not synchronized. GetAddressTask writes the location fields from its
 * callbacks, and saveContact reads them, so a save made before a lookup finishes uses whatever
 * locationStr holds at that moment.
 */
public class CardData {
	
	/**
	 * Static, so all instances share it. sendToCrm sets it back to true at the start of every
	 * send, so any change made during one send lasts only until the next send begins.
	 */
	public static boolean NEED_SEND_ERROR = true;
	/**
	 * Only tested for null here. When it is non-null, saveContact applies the JSON field map
	 * before building rows. When it is null, the card's own fields are saved unchanged.
	 */
	private List<Object> cstmItemsList;
	/**
	 * Final note text for the location, built by UpdateAddress. updateLocationValue clears it
	 * first, and saveContact writes it as a note only when it is non-empty.
	 */
	private String locationStr = "";
	/**
	 * Map link with a leading and a trailing space. isSaveLocation empties it when country
	 * detection is turned off.
	 */
	private String locationUrlStr = "";
	/**
	 * Address text returned by the geocoding task. When it is non-empty, UpdateAddress uses it in
	 * place of the city, region and country fields.
	 */
	private String locationFullAddress = "";
	/**
	 * True from onPreExecute until onPostExecute of GetAddressTask. While it is true,
	 * updateLocationValue does not start a second lookup.
	 */
	private boolean isSeekLocationFullAddress = false;
	/**
	 * saveContact always writes this as a note row, even when it is empty.
	 */
	private String timeStamp = "";
	/**
	 * Fallback address parts that UpdateAddress uses when no full address has been fetched.
	 */
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";
	/**
	 * Both fixes are set together through setLocation.
	 */
	private Location locationGPS = null;
	private Location locationNetwork = null;
	/**
	 * Default values for saveContact. Each one is copied into a local first, and the JSON field
	 * map may override it before the row is written.
	 */
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	/**
	 * The four phone numbers below are package-private, unlike the other card fields. saveContact
	 * writes them as work, home, mobile and work-fax phone rows.
	 */
	String Work = "";
	/**
	 * The mapping switch in saveContact has no Home case, so the home phone row always comes from
	 * this field.
	 */
	String Home = "";
	String Mobile = "";
	String Fax = "";
	private String Company = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";
	private String Email = "";
	private String Web = "";
	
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
			// Only a non-empty address triggers UpdateAddress. On an empty result, locationStr
			// keeps the empty value that updateLocationValue set before it started the task.
			if(!TextUtils.isEmpty(result)){
				CardData.this.locationFullAddress = result;
				CardData.this.UpdateAddress(context);
			}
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
	 * returns, leaving locationStr empty until the task delivers an address, or it builds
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
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, Integer.valueOf(3)).build());
			
			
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
   			              String key = (String)iterator.next(); 
   			              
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
							     		ContentResolver resolver = context.getContentResolver();		
										resolver.applyBatch(ContactsContract.AUTHORITY, ops);			
										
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
	  	     if(title.equals(group)) {
	  	     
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
	     		ContentResolver resolver1 = context.getContentResolver();		
				resolver1.applyBatch(ContactsContract.AUTHORITY, ops);
				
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
}
