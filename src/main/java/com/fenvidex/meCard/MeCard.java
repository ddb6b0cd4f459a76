package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;

/** The contact of a MECARD (the QR-code contact format): its fields as read by MeCardParser. */
public class MeCard {
    String name = "";
    String surname = "";
    String address = "";
    String email = "";
    String org = "";
    String url = "";
    String note = "";
    final List<String> telephones = new ArrayList<>();

    /** The given name(s): the part of N after the comma, or all of N when it has none. */
    public String getName() {
        return name;
    }

    /** The family name: the part of N before the comma, "" when N has no comma. */
    public String getSurname() {
        return surname;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getOrg() {
        return org;
    }

    public String getUrl() {
        return url;
    }

    public String getNote() {
        return note;
    }

    public List<String> getTelephones() {
        return telephones;
    }
}
