package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Shares the network offer's tweet (the app's name and page) through the platform's share
 * chooser. When the user comes back, the Twitter part of the offer (extra promo_id, else the
 * promo code pref_nw_offer_c) counts as used: the setting pref_nw_offer_l_T&lt;promo&gt; that
 * SocNetworkOfferActivity reads gets the time of the share, and the maker's server is asked for
 * the offer's credits for the use T&lt;promo&gt; (SocNetworkOfferActivity.useOffer). Signing in to
 * Twitter and posting there are not part of the app.
 */
public class TwitterActivity extends ZeroActivity {

    private static final String LOG_TAG = "TwitterActivity";
    private static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // the chooser is already open
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.twitter_post_text),
                getString(R.string.app_name), getString(R.string.facebook_post_url)));
        startActivityForResult(Intent.createChooser(send, getString(R.string.offer_share_chooser)), REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            String promo = getIntent().getStringExtra("promo_id");
            if (TextUtils.isEmpty(promo)) promo = Crm.getPrefsByKey(this, "pref_nw_offer_c");
            Crm.savePrefsByKey(this, "pref_nw_offer_l_T" + promo, String.valueOf(System.currentTimeMillis()));
            Log.d(LOG_TAG, "shared, offer " + promo + " used", 3);
            SocNetworkOfferActivity.useOffer(this, "T" + promo);
            finish();
        }
    }
}
