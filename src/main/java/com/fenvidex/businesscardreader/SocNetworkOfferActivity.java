/*
 * Runs the offer screen. onCreate applies the icon font, shows the stored credit count, and
 * reveals the special-offer panel when a stored JSON setting is active and its date lies ahead.
 * onResume recomputes which shares were already used. The share handlers read those flags, so they
 * reflect state as of the last resume, and either show a toast or open the share activity. The
 * static useOffer sends two server requests in a chain, a coupon use followed by a user-data sync,
 * and reports only a fatal error with text.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Offer screen with Facebook and Twitter sharing, an optional special offer (rate the app) and a
 * support email. It shows the stored network offer credit count; the maker's server gives the
 * credits of a share (useOffer).
 */
public class SocNetworkOfferActivity extends ZeroActivity {

    private static final String TAG = "SocNetworkOfferActivity";
    /**
     * Set by updateControls on each resume. When a flag is true, the matching share button only
     * shows the already-used toast.
     */
    private boolean usedFB = false;
    private boolean usedTwitter = false;
    private boolean usedSpOffer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_networks_offer);
        Log.d(TAG, "onCreate ");
        // Initialize
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView tv = (TextView) findViewById(R.id.iconFb);
        tv.setTypeface(font);
        tv = (TextView) findViewById(R.id.iconGift);
        tv.setTypeface(font);
        tv = (TextView) findViewById(R.id.iconTwitter);
        tv.setTypeface(font);

        // The count comes from the same stored key that shareTwitterClick passes on as "cred_cnt".
        int cred_cnt = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
        String sMsg = String.format(getString(R.string.offerCreditsMsg), cred_cnt);
        tv = (TextView) findViewById(R.id.tvOfferMsg);
        tv.setText(sMsg);


        try {
            // The setting is JSON with a "dt" date in yyMMdd form and an "active" flag. The panel
            // shows only when active is true, dt is non-empty and dt is later than now. Because dt
            // parses to the start of its day in local time, the panel is already hidden on that
            // day itself. Bad JSON or an unparsable date goes to the catch and leaves the panel
            // hidden.
            String sspoffer = Crm.getPrefsByKey(this, "spec_offer_set");
            if (!TextUtils.isEmpty(sspoffer)){
                JSONObject joffer = new JSONObject(sspoffer);
                String sdt = joffer.optString("dt");
                boolean active = joffer.optBoolean("active", false);
                if (active && !TextUtils.isEmpty(sdt)) {
                    long ldt = new SimpleDateFormat("yyMMdd").parse(sdt).getTime();
                    Calendar cl = Calendar.getInstance();
                    long nenow = cl.getTimeInMillis();
                    if (ldt > nenow) {
                        usedSpOffer = true;
                        findViewById(R.id.special_offer).setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate; E: " + e.getMessage());
        }
    }

    public void shareTwitterClick(View view) {
        if (usedTwitter){
            Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TwitterActivity.class);

        // Passes the current credit count and the stored promo code to the share screen.
        intent.putExtra("cred_cnt", Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt"));
        intent.putExtra("promo_id", Crm.getPrefsByKey(this, "pref_nw_offer_c"));
        startActivity(intent);
        Utils.sendStatistic(mTracker,"Social Networks", "Twitter Click", null, 1L);

    }

    public void specialOfferClick(View view) {
        // Calls the rating helper with an empty second argument and records the click.
        Utils.RateApp(this, "");
        Utils.sendStatistic(mTracker,"Special Offer", "Rate Click", null, 1L);
    }

    public void screenSendClick(View view) {

        // Both identifiers start empty, so a lookup failure leaves its line out. If the first
        // lookup throws, the second one is not attempted.
        String sidentyCognito = "", sIdent4csv = "";

        try {
            sidentyCognito = AmazonUtil.getIdentityId(this);
            sIdent4csv = GoogleHelper.getEmailAccount();
        } catch (Exception e) {
            Log.e(TAG, "screenSendClick; E: " + e.getMessage());
        }

        boolean bExistAccount = false;

        String message = getResources().getString(R.string.log_email_message_identy);
        // The identity block is added to the body only when an account or an ID was found. A CRM
        // line by itself does not cause the block to be added.
        if (!TextUtils.isEmpty(sIdent4csv)) {
            message += "Account for sync credits : " + sIdent4csv + "\n";
            bExistAccount = true;
        }
        if (!TextUtils.isEmpty(sidentyCognito)) {
            message += "ID : " + sidentyCognito + "\n";
            bExistAccount = true;
        }

        String crmUsed = Crm.getTypeCrmFromSet(this);
        if (!TextUtils.isEmpty(crmUsed)) {
            message += "CRM : " +crmUsed + "\n";
        }

        // The blank lines after the fixed body text leave room for the user to type above the
        // appended identifiers.
        String body = getResources().getString(R.string.email_body_special_offer) + "\n\n\n\n\n" ;
        if (bExistAccount)
            body += message;

        String to = getString(R.string.about_contact_email);
        String subj = getString(R.string.email_subj_special_offer);
        Log.sendSuggestionsByEmail(this, to, subj, body);
        Utils.sendStatistic(mTracker,"Special Offer", "Send Email", null, 1L);
    }

    public void shareFbClick(View view) {
        if (usedFB) {
            Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FacebookActivity.class);
        intent.putExtra("post_url", getString(R.string.facebook_post_url));
        intent.putExtra("post_img", getString(R.string.facebook_post_img_url));
        intent.putExtra("post_title", getString(R.string.app_name));
        intent.putExtra("post_descr", getString(R.string.facebook_post_descr));
        startActivity(intent);
        Utils.sendStatistic(mTracker,"Social Networks", "Facebook Click", null, 1L);

    }

    /**
     * Asks the maker's server for the credits of one network's use of the offer ("usc"; use is
     * "T" or "F" and the promo code, as the Cognito keys). On success the balance is synced
     * ("122"); a refusal shows SocketClientTask's message.
     */
    static void useOffer(final ZeroActivity screen, String use) {
        // Corporate users send their corporate key and everyone else sends "universal_key". The
        // same key is reused in the follow-up sync.
        final String key = Crm.isCorporateUser(screen) ? Crm.getCorporateKey(screen) : "universal_key";
        HashMap<String, String> params = new HashMap<>();
        params.put("code", SocketClientTask.S_USE_CUPON);
        params.put("timeout", "5");
        // The server parameter is a block of newline-terminated key=value lines.
        params.put("param", String.format("email=%s\nkey=%s\npromo=%s\n", GoogleHelper.getEmailAccount(), key, use));
        new OCRServerManager(screen, params, null, new SocketClientTask.ISocketUserDataResult() {
            @Override
            public void onResult(int id, int res, String response, JSONObject joConnectDetail) {
                // On success a second request fetches user data with a null callback, so its
                // result is not handled here. A fatal error with non-empty text shows that text,
                // and all other results are silent.
                if (res == SocketClientTask.REQ_RES_OK) {
                    HashMap<String, String> sync = new HashMap<>();
                    sync.put("code", SocketClientTask.S_GET_USER_DATA);
                    sync.put("timeout", "5");
                    sync.put("param", String.format("email=%s\nkey=%s\ntype_crm=%s\nbilling=%s\n", GoogleHelper.getEmailAccount(),
                            key, Crm.getTypeCrmFromSet(screen), CrmData.getBillingType()));
                    new OCRServerManager(screen, sync, null, null).startSocketRequest();
                } else if (res == SocketClientTask.REQ_RES_FATAL_ERROR && !TextUtils.isEmpty(response)) {
                    Toast.makeText(screen, response, Toast.LENGTH_LONG).show();
                }
            }
        }).startSocketRequest();
    }

    private void updateControls() {

        // A network counts as used when either the local pref keyed by "pref_nw_offer_l_" plus its
        // letter and the promo code, or the remote entry under the letter plus the promo code, is
        // non-empty.
        String sPromo = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        // facebook this key < 'pref_nw_offer_l_F' + endNumber >
        String fb_lastPostKey = Crm.getPrefsByKey(this, "pref_nw_offer_l_F" + sPromo );
        String sUserSetIdF = GoogleHelper.getInstance().getDataFromCognitoDB("F" + sPromo);
        usedFB = !TextUtils.isEmpty(fb_lastPostKey) || !TextUtils.isEmpty(sUserSetIdF);

        // twitter this key < 'pref_nw_offer_l_T' + endNumber >
        String tw_lastPostKey = Crm.getPrefsByKey(this, "pref_nw_offer_l_T" + sPromo );
        String sUserSetIdT = GoogleHelper.getInstance().getDataFromCognitoDB("T" + sPromo);
        usedTwitter = !TextUtils.isEmpty(tw_lastPostKey) || !TextUtils.isEmpty(sUserSetIdT);
    }


    @Override
    protected void onResume() {
        Log.d(TAG, "onResume ");
        super.onResume();
        // Runs on every resume, so returning from a share screen refreshes both used flags before
        // the next click.
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
