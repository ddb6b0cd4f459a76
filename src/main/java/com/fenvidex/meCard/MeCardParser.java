package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a MECARD: "MECARD:N:Last,First;TEL:...;EMAIL:...;ADR:...;ORG:...;URL:...;NOTE:...;;".
 * Fields end at an unescaped ';'; a backslash escapes ';', ':', ',' and itself.
 */
public class MeCardParser {

    private static final String PREFIX = "MECARD:";

    /** The contact, or null when the text is not a MeCard. */
    public static MeCard parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!t.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) return null;
        MeCard card = new MeCard();
        for (String field : split(t.substring(PREFIX.length()), ';')) {
            int colon = indexOfUnescaped(field, ':');
            if (colon < 0) continue;
            String key = field.substring(0, colon).trim().toUpperCase();
            String value = field.substring(colon + 1);
            switch (key) {
                case "N": {
                    int comma = indexOfUnescaped(value, ',');
                    if (comma < 0) {
                        card.name = unescape(value).trim();
                    } else {
                        card.surname = unescape(value.substring(0, comma)).trim();
                        card.name = unescape(value.substring(comma + 1)).trim();
                    }
                    break;
                }
                case "TEL":
                    card.telephones.add(unescape(value).trim());
                    break;
                case "EMAIL":
                    if (card.email.isEmpty()) card.email = unescape(value).trim();
                    break;
                case "ADR":
                    card.address = unescape(value).replace(',', ' ').replaceAll("\\s+", " ").trim();
                    break;
                case "ORG":
                    card.org = unescape(value).trim();
                    break;
                case "URL":
                    card.url = unescape(value).trim();
                    break;
                case "NOTE":
                    card.note = unescape(value).trim();
                    break;
                default:
                    break;
            }
        }
        return card;
    }

    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) parts.add(cur.toString());
        return parts;
    }

    private static int indexOfUnescaped(String s, char c) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') i++;
            else if (s.charAt(i) == c) return i;
        }
        return -1;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }
}
