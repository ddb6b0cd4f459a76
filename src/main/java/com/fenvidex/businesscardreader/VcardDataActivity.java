/*
 * Builds a form of eight single-line fields and a save button, fills it from the vCard text stored
 * under PREF_VCARD_DATA, and on save rewrites that text from the fields. Loading parses the stored
 * text with ez-vcard and copies the name, first organization value, title, e-mail and URL, plus
 * cell and work phones, into the fields. Saving builds a new vCard from the name and the non-empty
 * fields, writes it as vCard 3.0 and closes the activity.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * The user's own contact data as a vCard (the settings item "vCard data" of the multi-CRM build,
 * opened with "Prefs"=true). The vCard 3.0 text is kept in the setting "vcard_data".
 */
public class VcardDataActivity extends ZeroActivity {

    private static final String LOG_TAG = "VcardDataActivity";
    public static final String PREF_VCARD_DATA = "vcard_data";

    private EditText firstName, lastName, company, jobTitle, mobile, work, email, web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to pixels; at density 2.0 that is 32, and the
        // cast drops any fraction.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        // Fields are added to the form in call order, so this order is the on-screen order, with
        // the save button placed after them.
        firstName = field(form, R.string.FirstName, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastName = field(form, R.string.LastName, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        company = field(form, R.string.Company, 0);
        jobTitle = field(form, R.string.JobPosition, 0);
        mobile = field(form, R.string.Mobile, InputType.TYPE_CLASS_PHONE);
        work = field(form, R.string.Work, InputType.TYPE_CLASS_PHONE);
        email = field(form, R.string.Email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        web = field(form, R.string.Web, InputType.TYPE_TEXT_VARIATION_URI);
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClick(v);
            }
        });
        form.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        // Must run after every field is created, since load writes into them.
        load(Crm.getPrefsByKey(this, PREF_VCARD_DATA));
    }

    /**
     * Phone fields get TYPE_CLASS_PHONE alone because it is an input class of its own; every other
     * variation is combined with TYPE_CLASS_TEXT, and 0 leaves plain text.
     */
    private EditText field(LinearLayout form, int hintRes, int variation) {
        EditText et = new EditText(this);
        et.setHint(hintRes);
        et.setSingleLine(true);
        if (variation == InputType.TYPE_CLASS_PHONE) {
            et.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        }
        form.addView(et);
        return et;
    }

    private void load(String text) {
        // Null or empty stored text leaves all fields blank.
        if (TextUtils.isEmpty(text)) return;
        try {
            // Only the first vCard in the text is read; first() gives null when none was parsed.
            VCard vcard = Ezvcard.parse(text).first();
            if (vcard == null) return;
            StructuredName name = vcard.getStructuredName();
            if (name != null) {
                firstName.setText(name.getGiven());
                lastName.setText(name.getFamily());
            }
            // Only the first organization value is used as the company.
            if (vcard.getOrganization() != null && !vcard.getOrganization().getValues().isEmpty()) {
                company.setText(vcard.getOrganization().getValues().get(0));
            }
            if (!vcard.getTitles().isEmpty()) jobTitle.setText(vcard.getTitles().get(0).getValue());
            List<Telephone> phones = vcard.getTelephoneNumbers();
            // A later matching number overwrites an earlier one; a number typed both CELL and WORK
            // fills only mobile, and one with neither type is skipped.
            for (Telephone phone : phones) {
                if (phone.getTypes().contains(TelephoneType.CELL)) mobile.setText(phone.getText());
                else if (phone.getTypes().contains(TelephoneType.WORK)) work.setText(phone.getText());
            }
            if (!vcard.getEmails().isEmpty()) email.setText(vcard.getEmails().get(0).getValue());
            if (!vcard.getUrls().isEmpty()) web.setText(vcard.getUrls().get(0).getValue());
        } catch (Exception e) {
            // Failures are logged and swallowed, so fields filled before the failure keep their
            // values.
            Log.e(LOG_TAG, "load E " + e.getMessage());
        }
    }

    /** Keeps the fields as a vCard and closes the screen. */
    public void saveClick(View view) {
        // A new vCard is built on every save, so properties in the stored text that the form does
        // not show are not kept.
        VCard vcard = new VCard();
        StructuredName name = new StructuredName();
        name.setGiven(text(firstName));
        name.setFamily(text(lastName));
        vcard.setStructuredName(name);
        // Trimming drops the joining space when one part is empty: "Ann" and "" give "Ann".
        vcard.setFormattedName((text(firstName) + " " + text(lastName)).trim());
        // Empty fields add no property, so a later load finds nothing for them.
        if (!TextUtils.isEmpty(text(company))) vcard.setOrganization(text(company));
        if (!TextUtils.isEmpty(text(jobTitle))) vcard.addTitle(text(jobTitle));
        if (!TextUtils.isEmpty(text(mobile))) vcard.addTelephoneNumber(text(mobile), TelephoneType.CELL);
        if (!TextUtils.isEmpty(text(work))) vcard.addTelephoneNumber(text(work), TelephoneType.WORK);
        if (!TextUtils.isEmpty(text(email))) vcard.addEmail(text(email), EmailType.WORK);
        if (!TextUtils.isEmpty(text(web))) vcard.addUrl(text(web));
        // Replaces the previously stored text with the vCard 3.0 output.
        Crm.savePrefsByKey(this, PREF_VCARD_DATA, Ezvcard.write(vcard).version(VCardVersion.V3_0).go());
        finish();
    }

    /**
     * Trims surrounding whitespace, so a field holding only spaces counts as empty.
     */
    private static String text(EditText et) {
        return et.getText().toString().trim();
    }
}
