package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

	public static boolean NEED_SEND_ERROR = true;
	private static final String[] bcrFieldsForStandartCrm = { "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
			"JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
			"twitter", "facebook", "linkedin", "Description" };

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
			int requestType = 3;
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
			res = requestToProsperWorksCrm(context, user, token, 3, "companies/search", "", json);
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
						String compName = jo.getString("name");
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
			String[] res = requestToProsperWorksCrm(context, user, token, 3, "companies", "", json);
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

			String sessionId = Crm.getCrmSecurityKey(context);
			if (TextUtils.isEmpty(sessionId)) {
				return false;
			}

			String[] firstArr = sessionId.split(" ");
			if (firstArr.length < 2) {
				return false;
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

			String[] ress = requestToZurmoCrm(context, url, 2, data, true);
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
	
	 if (requestType == 3) {
	 JSONObject jsonSom = new JSONObject(param);
	 con.setJSON(jsonSom);
	 Log.d("CardData", "requestToZurmoCrm; json: " + jsonSom.toString());
	 } else {
	
	 if (param.contains("&")) {
	 String[] parArr = param.split("&");
	 for (String par : parArr) {
	 String a = par.split("=")[0];
	 String b = par.split("=")[1];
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

}
