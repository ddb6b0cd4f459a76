package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the network offer's post (extras post_url, post_title, post_descr; the picture URL
 * post_img is left out, the share carries text) through the platform's share chooser. When the user comes back, the
 * Facebook part of the offer (promo code pref_nw_offer_c) counts as used: the setting
 * pref_nw_offer_l_F&lt;promo&gt; that SocNetworkOfferActivity reads gets the time of the share, and the
 * maker's server is asked for the offer's credits for the use F&lt;promo&gt;
 * (SocNetworkOfferActivity.useOffer). Signing in to Facebook and posting there are not part of the app.
 */
public class FacebookActivity extends ZeroActivity {

    private static final String LOG_TAG = "FacebookActivity";
    private static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // the chooser is already open
        Intent in = getIntent();
        String title = in.getStringExtra("post_title");
        String text = in.getStringExtra("post_descr") + "\n" + in.getStringExtra("post_url");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivityForResult(Intent.createChooser(send, getString(R.string.offer_share_chooser)), REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            String promo = Crm.getPrefsByKey(this, "pref_nw_offer_c");
            Crm.savePrefsByKey(this, "pref_nw_offer_l_F" + promo, String.valueOf(System.currentTimeMillis()));
            Log.d(LOG_TAG, "shared, offer " + promo + " used", 3);
            SocNetworkOfferActivity.useOffer(this, "F" + promo);
            finish();
        }
    }
}
