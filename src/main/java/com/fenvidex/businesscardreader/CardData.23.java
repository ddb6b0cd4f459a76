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
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {
    /**
     * Card field names in the same order as the Infusionsoft list below. It differs only in its
     * last entry and is used in the upload loop to label social-network values.
     */
    private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};

    /**
     * Card field names read by sendToInfusionsoftCrm. Index i pairs with index i of
     * crmFieldsForInfusionsoftCrm, so both arrays must keep the same length and order.
     */
    private static final String[] bcrFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City",
            "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    /**
     * Trades the stored refresh token for a new access token. Returns {"200", accessToken} on
     * success and null on any other outcome, including thrown exceptions, which are caught and
     * logged.
     */
    private String[] refreshInfusionsoftToken(Context context) throws Exception{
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
                    String[] arrPar = requestStr.split("=");
                    client.addParam(arrPar[0], arrPar[1]);
                }
            else{
                String[] arrPar = body.split("=");
                client.addParam(arrPar[0], arrPar[1]);
            }
        }

        try {
            client.execute(2);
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
    private String getCookieInInfusionsoftCrm(Context context, String token, int countRercussion, String cookie,
                                              String operation, String tmpl){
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
            client.execute(4);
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
                    // The reply of this re-sent request is not used; countRercussion, operation
                    // and tmpl pass through unchanged.
                    infusionsoftXmlRequest(context, token, countRercussion, cookie, operation, tmpl);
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
            // and sent inside Description. The label comes from the Insightly list, whose names
            // match here.
            if(crmFieldsForInfusionsoftCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(dataField)) {
                soc += bcrFieldsForInsightlyCrm[i] + ": " + dataField + "; \r";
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

        // The 4 and the empty cookie, operation and template are passed as they are; the reply
        // array holds the code at [0] and the body at [1].
        String[] response = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context),
                4, "", "", dataCreation);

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
                4, "", "", XmlDate);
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
                    4, "", "", dataCreation);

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

	/**
	 * Holds an id string together with a JSON object as one pair.
	 */
	private class ParaStringJsonClass{
		String id;
		JSONObject json;
		public ParaStringJsonClass(String id, JSONObject json){
			this.id = id;
			this.json = json;
		}
		public String getID() { return id; }
		public JSONObject getJson() { return json; }
	}
	
	/**
	 * Last address delivered by GetAddressTask. It is replaced only by a non-empty result.
	 */
	private String locationFullAddress = "";
	/**
	 * True from the moment GetAddressTask starts until its result is delivered. Both changes
	 * happen on the UI thread.
	 */
	private boolean isSeekLocationFullAddress = false;
	
	/**
	 * Fetches an address for the given URL off the UI thread and, when the result is not empty,
	 * stores it and calls UpdateAddress with the task's context.
	 */
	private class GetAddressTask extends AsyncTask<Void, Void, String> {
		 String res;
		 String url;
		 Context context;
		 
		 public GetAddressTask(String url, Context context){
			 this.context = context;
			 this.url = url;
		 }
		 
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 isSeekLocationFullAddress = true;
		 }

		 @Override
		 protected String doInBackground(Void... params) {
			 // Runs on a worker thread, so it must not touch UI state; the result goes to
			 // onPostExecute.
			 res = Utils.httpAddressLocation(this.url);
			 return res;
		 }

		 @Override
		 protected void onPostExecute(String result) {
		     super.onPostExecute(result);
		     // The flag is cleared even when the result is empty, while an empty result keeps the
		     // previous address and skips UpdateAddress.
		     isSeekLocationFullAddress = false;
		     if(!TextUtils.isEmpty(result)){
		    	 locationFullAddress = result;
		    	 UpdateAddress(this.context);
		     }
		     Log.d("CardData", "GetAddressTask result = " + result, 1);
		 }
	}
	
}
