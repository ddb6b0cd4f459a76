package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	private int cstmFieldItem = 0;
	private List<Object> cstmItemsList;

	private final static String[] bcrFieldsForSuiteCrm = {
			      "MiddleName",          "FirstName",          "LastName",            "Work",              "Mobile",          "Home",             "Fax",    
			          "Company",       "JobPosition",     "JobDepartment",             "Web",             "Email",  "StreetAddress",           "City",
			           "Region",           "ZipCode",           "Country",        "LeadSource", "DescrWithoutUrls"
	};
	private final static String[] crmFieldsForSuiteCrm = {
			    "MiddleName",       "first_name",         "last_name",      "phone_work",    "phone_mobile",     "phone_home",     "phone_fax",
			  "account_name",            "title",        "department",         "website",        "email1", "primary_address_street", "primary_address_city",
	 "primary_address_state", "primary_address_postalcode", "primary_address_country",      "lead_source",       "description"
	};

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
        String[] response = Crm.suiteRequest(ctx, 3, url, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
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
		    
		   String id, leadFieldValue = "";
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
						    leadFieldValue=V;
						    continue;
					   }
					   
					   if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("FirstName"))
						   if(!TextUtils.isEmpty(leadFieldValue))
							   V = String.format("%s %s", V, leadFieldValue).trim();
							  
					   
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
	       
		   String[] response = Crm.suiteRequest(ctx, 3, apiUrl, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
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
		            	  client.execute(3);
		                  String response = client.getResponse();
		            int responseStatus = client.getResponseCode();
		           
		            Log.d("CardData", "suiteRequestSendFile;  code: " + responseStatus + ";  response = " + Utils.subStr(response,10000,true), 5);
			        return new String[] {"" + responseStatus, response};
		            
		           }catch(Exception e){Log.e("CardData", "suiteRequestSendFile; E: " + e.getMessage()); }
		
		return null;
	}
	
	private boolean suiteAttachFile(Context ctx, String crmLogon, String assignedUserId, String url, String fileName, String FilePrefix, String idBean, String sNote, boolean lead) throws Exception{
		
		
		if(TextUtils.isEmpty(crmLogon))
		   return  false;
		
		try{
		      String fileBody = Utils.fileToBase64(fileName);
		      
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
		        String[]  response = Crm.suiteRequest(ctx, 3, url, "", "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJSO,"UTF-8"));
		 		    if (!"200".equalsIgnoreCase(response[0])) return false;
		   
		 		JSONObject jso3 = new JSONObject(response[1]);
		 		String id = jso3.getString("id");
		 		
		 		jso = new JSONObject();
		 			jso2 = new JSONObject();
		 			  jso2.put("id", id);
		 		      jso2.put("filename", FilePrefix + Utils.getFileExt(fileName));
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
}
