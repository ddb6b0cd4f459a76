/*
 * Stand-in for org.json's XML converter (the org.json:json artifact clashes with Android's own
 * org.json): XML text to a JSONObject on Android's JSONObject, as JSON-java converts it. An
 * element becomes a key; its attributes and child elements become members, its text the value
 * (or "content" beside other members); repeated siblings become a JSONArray; an empty element
 * becomes ""; numbers and booleans in text become numbers and booleans.
 */
package org.json;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XML {

    public static JSONObject toJSONObject(String xml) throws JSONException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            JSONObject result = new JSONObject();
            result.put(root.getTagName(), convert(root));
            return result;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }

    private static Object convert(Element e) throws JSONException {
        JSONObject obj = new JSONObject();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            obj.put(attrs.item(i).getNodeName(), value(attrs.item(i).getNodeValue()));
        }
        StringBuilder text = new StringBuilder();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) n;
                Object v = convert(child);
                Object old = obj.opt(child.getTagName());
                if (old == null) {
                    obj.put(child.getTagName(), v);
                } else if (old instanceof JSONArray) {
                    ((JSONArray) old).put(v);
                } else {
                    obj.put(child.getTagName(), new JSONArray().put(old).put(v));
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        String t = text.toString().trim();
        if (obj.length() == 0) return t.isEmpty() ? "" : value(t);
        if (!t.isEmpty()) obj.put("content", value(t));
        return obj;
    }

    private static Object value(String s) {
        if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
        if (s.matches("-?(0|[1-9]\\d{0,17})")) return Long.parseLong(s);
        if (s.matches("-?(0|[1-9]\\d*)\\.\\d+")) return Double.parseDouble(s);
        return s;
    }
}
