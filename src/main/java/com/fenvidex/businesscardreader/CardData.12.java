/*
 * Turns one scanned card's fields into contact JSON for three CRM services (OnePage, Close.io,
 * Salesflare) and posts it, returning true only on the status each service treats as success. Each
 * sender walks bcrFieldsForStandartCrm alongside its own service name array of the same length, so
 * index i in both names the same card field. Prefixes in the service names route values into
 * nested groups such as phones, URLs, addresses or custom fields. Middle name and department are
 * held from earlier indexes and folded into later fields. Local validation failures and service
 * errors are recorded through ErrorLog rather than thrown.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	/**
	 * Static, so shared by every instance; in this class it is only ever set to false, when a send
	 * is refused locally for missing or invalid fields.
	 */
	public static boolean NEED_SEND_ERROR = true;
    /**
     * Only the Salesflare sender reads these; the text from the first "https:" to the end becomes
     * a profile link.
     */
    private String VoiceNote = "", ImgNote = "";

	/**
	 * Order matters: each service array holds 21 entries aligned with these, and MiddleName and
	 * JobDepartment must sit before FirstName and JobPosition so they are captured before being
	 * merged in.
	 */
	private static final String[] bcrFieldsForStandartCrm = { "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description", };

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
            String[] response_str = Crm.requestToOnePageCrm(context, key, secret, 3, contactsUrl, "", jContact);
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
			String[] response_str = Crm.requestToCloseioCrm(context, key, 3, contactsUrl, "", jContact);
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
			String[] response_str = Crm.requestToSalesflareCrm(context, 3, "contacts", "", jarrContacts.toString(), IS_EXTRA_FIELD);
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

}
