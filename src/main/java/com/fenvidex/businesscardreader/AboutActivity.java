/*
 * Builds an about screen that shows the app version, links to related apps chosen by the CRM type
 * saved in settings, and a list of other CRM entries that each open a popup of store links.
 * onCreate reads the current type from Crm.getTypeCrmFromSet and turns it into a display name and
 * three URLs through getCrmData. It wires those URLs into link views and hides the list entry for
 * the type in use. onLinkCrmClick runs the tapped entry's tag through getCrmData and shows a
 * PopupWindow together with the lock_about overlay; the overlay and the popup's close control hide
 * both again. proVerLink is set in onCreate and read later by every popup, so onCreate must run
 * first.
 */
package com.fenvidex.businesscardreader;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows Info about application, link to application on google play
 * and social links.
 */
public class AboutActivity extends ZeroActivity {
    /**
     * Tag passed to Log.e for this activity's error messages.
     */
    private static final String LOG_TAG = "AboutActivity";
    /**
     * Popup from the latest onLinkCrmClick; null until then and replaced on each tap. It is
     * dismissed from the overlay or from its own close control.
     */
    private PopupWindow mPopupWindow;
    /**
     * Overlay shown while a popup is open; tapping it dismisses the popup and hides the overlay.
     */
    LinearLayout lock_about;
    /**
     * Store link for the multi-CRM app, with a referrer naming the CRM type in use. It is built in
     * onCreate and reused by the bcr entry of every popup.
     */
    String proVerLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        lock_about = (LinearLayout) findViewById(R.id.lock_about);
        // Hidden at start; onLinkCrmClick is the only place that shows it.
        lock_about.setVisibility(View.GONE);

        // The version label is versionName plus "(d)" when the test_mode boolean resource is true,
        // so 2.4 becomes 2.4(d), placed into the about_version format. A missing resource or
        // package entry is logged, and the label keeps its layout text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tvVersion = (TextView) findViewById(R.id.vetsionTitle);
            tvVersion.setText(String.format(
                    getResources().getString(R.string.about_version),
                    packageInfo.versionName + (getResources().getBoolean(R.bool.test_mode) ? "(d)" : "")));
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "onCreate NotFoundException E" + e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "onCreate NameNotFoundException E" + e.getMessage());
        }
        // getCrmData returns [display name, own app URL, call-tracker URL, sales-companion URL],
        // or null for a type it does not know. On null every value below stays empty.
        String typeCrm = Crm.getTypeCrmFromSet(this);
        String[] str = getCrmData(typeCrm);
        String typeCrmName = "";
        String currentAppUrl = "";
        String callTUrl = "";
        String salesCompany = "";
        if (str != null) {
            typeCrmName = str[0];
            currentAppUrl = str[1];
            callTUrl = str[2];
            salesCompany = str[3];
        }
        TextView current_crm_name = (TextView) findViewById(R.id.about_current_crm);
        TextView bcr_link = (TextView) findViewById(R.id.bcr_pro);
        TextView call_tracker_link = (TextView) findViewById(R.id.call_tracker_link);
        TextView salescompany_link = (TextView) findViewById(R.id.salescompany_link);

        // In multi mode the label names the pro product instead of a single CRM.
        if (CrmData.isMultiMode())
            typeCrmName = getString(R.string.bcrPro);

        current_crm_name.setText(String.format(getString(R.string.about_also_aviliable), typeCrmName));
        bcr_link.setText(getString(R.string.bcrPro));
        call_tracker_link.setText(getString(R.string.call_tracker));
        salescompany_link.setText(getString(R.string.salescompanion));

        // The pro link is hidden in multi mode; otherwise it opens proVerLink, built just below.
        if (CrmData.isMultiMode()) {
            bcr_link.setVisibility(View.GONE);
        }
        // The referrer is percent-encoded so it stays a single query value. It decodes to
        // utm_source=BCR&utm_medium=<typeCrm>&utm_campaign=bcr%20about, with the space encoded
        // twice.
        proVerLink = "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm&referrer=" +
                "utm_source%3DBCR%26utm_medium%3D" + typeCrm +
                "%26utm_campaign%3Dbcr%2520about";

        // Anonymous listeners need effectively final locals, so each URL is copied into a final
        // variable before it is captured.
        final String finalUrlBCR = proVerLink;
        bcr_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlBCR);
            }
        });
        final String finalUrlCT = callTUrl;
        call_tracker_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlCT);
            }
        });
        final String finalUrlSC = salesCompany;
        salescompany_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlSC);
            }
        });
        // Tapping the overlay closes the popup. The catch stops a failed dismiss, such as one on a
        // null mPopupWindow, from skipping the hide that follows.
        lock_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "setOnClickListener E" + e.getMessage());
                }
                lock_about.setVisibility(View.GONE);
            }
        });

        // Hides the list entry for the CRM already in use, so that only other CRMs are offered;
        // multi mode hides the pro entry instead. actcrm and actpremcrm both hide the same entry,
        // and a type with no branch hides nothing. Matching here ignores case, while the switch in
        // getCrmData is case-sensitive.
        if(CrmData.isMultiMode()) {
            findViewById(R.id.crmProUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("bpmonline")) {
            findViewById(R.id.crmBPMOnlineUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("sugarcrm")) {
            findViewById(R.id.crmSugarCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("vtigercrm")) {
            findViewById(R.id.crmVtigerCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("zohocrm")) {
            findViewById(R.id.crmZohoCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("highrisecrm")) {
            findViewById(R.id.crmHighriseUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("basecrm")) {
            findViewById(R.id.crmBaseUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("bitrix24")) {
            findViewById(R.id.crmBitrix24Url).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("suitecrm")) {
            findViewById(R.id.crmSuiteCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("salesforcecrm")) {
            findViewById(R.id.crmSalesForceUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("insightlycrm")) {
            findViewById(R.id.crmInsightlyUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("capsulecrm")) {
            findViewById(R.id.crmCapsuleUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("msdynamicscrm")) {
            findViewById(R.id.crmMSDynamicsUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("hubspotcrm")) {
            findViewById(R.id.crmHubSpotUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("pipedrivecrm")) {
            findViewById(R.id.crmPipedriveUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("pipelinedealscrm")) {
            findViewById(R.id.crmPipelineDealsUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("solvecrm")) {
            findViewById(R.id.crmSolveUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("orocrm")) {
            findViewById(R.id.crmOroUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("apptivocrm")) {
            findViewById(R.id.crmApptivoUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("actcrm") || typeCrm.equalsIgnoreCase("actpremcrm")) {
            findViewById(R.id.crmActUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("onepagecrm")) {
            findViewById(R.id.crmOnePageUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("closeiocrm")) {
            findViewById(R.id.crmCloseioUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("salesflarecrm")) {
            findViewById(R.id.crmSalesflareUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("freshsalescrm")) {
            findViewById(R.id.crmFreshsaUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("amocrm")) {
            findViewById(R.id.crmAmoCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("nimblecrm")) {
            findViewById(R.id.crmNimbleUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("workbookscrm")) {
            findViewById(R.id.crmWorkbooksCrmUrl).setVisibility(View.GONE);
        } else if(typeCrm.equalsIgnoreCase("infusioncrm")) {
            findViewById(R.id.crmInfusionUrl).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the pro product page. Like the other public handlers that take a View, it has the
     * signature a layout onClick attribute needs, and nothing in this class calls it.
     */
    public void onBcrProClick(View view){
        Utils.runUrl(this, "https://vendor.example/products/business-card-reader-crm-pro");
    }
    /**
     * Starts a suggestion email whose address, subject and body all come from string resources. It
     * goes through the app's own Log class, not the Android one.
     */
    public void onContactEmailClick(View view){
        com.fenvidex.businesscardreader.Log.sendSuggestionsByEmail(
                this,
                getString(R.string.about_contact_email),
                getString(R.string.about_suggestion_email_subj),
                getString(R.string.about_suggestion_email_body)
        );
    }
    /**
     * Opens a popup for the CRM whose type key is the tapped view's tag. A tag that getCrmData
     * does not know returns early with nothing shown. The tag must be set, because toString is
     * called on it.
     */
    public void onLinkCrmClick(View view) {
        int id = view.getId();
        String typeCrm = view.getTag().toString();
        String[] str = getCrmData(typeCrm);
        if (str == null) return;

        String typeCrmName = str[0];
        final String finalUrl = str[1];
        final String finalUrlCT = str[2];
        final String finalUrlSC = str[3];

        // The overlay stays visible for as long as the popup is open; ib_close and the overlay's
        // own listener hide it again.
        lock_about.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.popup_about_layout, null);
        // tvPopupName is the tapped view itself, looked up again by its id, and serves as the
        // popup's anchor.
        TextView tvPopupName = (TextView) findViewById(id);

        // Focusable and outside-touchable, so the popup takes input and a touch outside it lets
        // PopupWindow dismiss it.
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        mPopupWindow.showAsDropDown(tvPopupName);
        // setElevation exists only from API 21 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        // The close control's text is drawn with this asset font; createFromAsset throws if the
        // file is missing from assets.
        Typeface face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView ib_close = (TextView) popupView.findViewById(R.id.ib_close);
        ib_close.setTypeface(face);

        TextView tv = (TextView) popupView.findViewById(R.id.typeCrm);
        tv.setText(typeCrmName);

        TextView bcr = (TextView) popupView.findViewById(R.id.bcr);
        TextView bcr_for = (TextView) popupView.findViewById(R.id.bcr_for);
        // bcr_for opens the tapped CRM's own app URL and is hidden when that CRM is the one
        // already in use, compared without regard to case.
        String typeCrmInUse = Crm.getTypeCrmFromSet(this);
        if (typeCrmInUse.equalsIgnoreCase(typeCrm)) {
            bcr_for.setVisibility(View.GONE);
        } else {
            bcr_for.setVisibility(View.VISIBLE);
        }
        TextView call_tracker = (TextView) popupView.findViewById(R.id.call_tracker);
        TextView salescompany = (TextView) popupView.findViewById(R.id.salescompany);

        bcr.setText(getString(R.string.bcrPro));
        bcr_for.setText(getString(R.string.bcrname));
        call_tracker.setText(getString(R.string.call_tracker));
        salescompany.setText(getString(R.string.salescompanion));

        // bcr opens the multi-CRM link built in onCreate, whichever CRM was tapped.
        final String finalProVerLink = proVerLink;
        bcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalProVerLink);
            }
        });
        bcr_for.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrl);
            }
        });
        call_tracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlCT);
            }
        });
        salescompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlSC);
            }
        });
        // Closing hides the overlay first and then dismisses the popup.
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lock_about.setVisibility(View.GONE);
                mPopupWindow.dismiss();
            }
        });
    }
    /**
     * Maps a CRM type key to [display name, app URL, call-tracker URL, sales-companion URL], or
     * returns null for any key the switch lacks. Keys match case-sensitively, and crm must not be
     * null, because a switch on a null String throws.
     */
    public String[] getCrmData(String crm) {
        String typeCrmName;
        String currentAppUrl;
        String callTUrl;
        String salesCompany;
        // bcrUrlComponent followed by bcrUrlSuffix is the last segment of the app's store id. Most
        // cases keep the default suffix: zoho gives zohocrm, sugar with _crm gives sugar_crm, and
        // bpm with onlinecrm gives bpmonlinecrm.
        String bcrUrlComponent = "";
        // appended to bcrUrlComponent to form the card reader app id
        String bcrUrlSuffix = "crm";
        // A non-empty ctUrlComponent selects a store link for the call-tracker app. When it stays
        // empty, ctUrlSlug names a product web page instead.
        String ctUrlComponent = "";
        String ctUrlSlug = "";

        // These pieces are percent-encoded parts of the referrer. utm_medium is filled with the
        // CRM type in use from settings, not with the crm argument.
        String googleplayFromBCRreferrer = "utm_source%3DBCR%26utm_medium%3D";
        String googleplayCampaignFromBCRreferrer = "%26utm_campaign%3Dbcr%2520about";
        String idUtm4btr = Crm.getTypeCrmFromSet(this);

        switch (crm) {
            case "sugarcrm":
                ctUrlSlug = "sugarcrm";
                typeCrmName = "Sugar CRM";
                bcrUrlComponent = "sugar";
                bcrUrlSuffix = "_crm";
                ctUrlComponent = "sugar";
                break;
            case "zohocrm":
                ctUrlSlug = "zoho-crm";
                typeCrmName = "Zoho CRM";
                bcrUrlComponent = "zoho";
                ctUrlComponent = "zoho";
                break;
            case "vtigercrm":
                ctUrlSlug = "vtiger-crm";
                typeCrmName = "Vtiger CRM";
                bcrUrlComponent = "vtiger";
                ctUrlComponent = "vtiger";
                break;
            case "highrisecrm":
                ctUrlSlug = "highrise-crm";
                typeCrmName = "Highrise CRM";
                bcrUrlComponent = "highrise";
                ctUrlComponent = "highrise";
                break;
            // Cases that leave ctUrlComponent empty, as this one does, get the web-page
            // call-tracker link built from ctUrlSlug.
            case "salesforceiqcrm":
                ctUrlSlug = "salesforceiq";
                typeCrmName = "SalesforceIQ";
                bcrUrlComponent = "salesforceiqcrm";
                bcrUrlSuffix = "";
                break;
            case "salesforcecrm":
                ctUrlSlug = "salesforce";
                typeCrmName = "Salesforce";
                bcrUrlComponent = "salesforce";
                ctUrlComponent = "salesforce";
                break;
            case "insightlycrm":
                ctUrlSlug = "insightly-crm";
                typeCrmName = "Insightly CRM";
                bcrUrlComponent = "insightly";
                ctUrlComponent = "insightly";
                break;
            case "orocrm":
                ctUrlSlug = "oro-crm";
                typeCrmName = "Oro CRM";
                bcrUrlComponent = "orocrm";
                bcrUrlSuffix = "";
                break;
            case "capsulecrm":
                ctUrlSlug = "capsule-crm";
                typeCrmName = "Capsule CRM";
                bcrUrlComponent = "capsule";
                ctUrlComponent = "capsule";
                break;
            // The display name differs from the key, and only the key and components drive the
            // URLs.
            case "bpmonline":
                ctUrlSlug = "bpmonline";
                typeCrmName = "Creatio CRM";
                bcrUrlComponent = "bpm";
                bcrUrlSuffix = "onlinecrm";
                ctUrlComponent = "bpm";
                break;
            case "megaplancrm":
                ctUrlSlug = "megaplan-crm";
                typeCrmName = "Megaplan CRM";
                bcrUrlComponent = "megaplancrm";
                bcrUrlSuffix = "";
                break;
            case "solvecrm":
                ctUrlSlug = "solve-crm";
                typeCrmName = "Solve CRM";
                bcrUrlComponent = "solve";
                ctUrlComponent = "solve";
                break;
            case "prosperworkscrm":
                ctUrlSlug = "prosperworks-crm";
                typeCrmName = "Copper CRM";
                bcrUrlComponent = "prosperworks";
                ctUrlComponent = "prosperworks";
                break;
            case "pipelinedealscrm":
                ctUrlSlug = "pipelinedeals-crm";
                typeCrmName = "PipelineDeals CRM";
                bcrUrlComponent = "pipelinedeals";
                ctUrlComponent = "pipelinedeals";
                break;
            case "pipedrivecrm":
                ctUrlSlug = "pipedrive-crm";
                typeCrmName = "Pipedrive CRM";
                bcrUrlComponent = "pipedrive";
                ctUrlComponent = "pipedrive";
                break;
            case "suitecrm":
                ctUrlSlug = "suitecrm";
                typeCrmName = "SuiteCRM";
                bcrUrlComponent = "suite";
                ctUrlComponent = "suite";
                break;
            case "basecrm":
                ctUrlSlug = "base-crm";
                typeCrmName = "Zendesk Sell";
                bcrUrlComponent = "base";
                ctUrlComponent = "base";
                break;
            case "bitrix24":
                ctUrlSlug = "bitrix24";
                typeCrmName = "Bitrix24";
                bcrUrlComponent = "bitrix";
                ctUrlComponent = "bitrix";
                break;
            case "apptivocrm":
                ctUrlSlug = "apptivo-crm";
                typeCrmName = "Apptivo CRM";
                bcrUrlComponent = "apptivo";
                ctUrlComponent = "apptivo";
                break;
            case "msdynamicscrm":
                ctUrlSlug = "microsoft-dynamics-crm";
                typeCrmName = "Microsoft Dynamics CRM";
                bcrUrlComponent = "msdynamics";
                ctUrlComponent = "msdynamics";
                break;
            case "hubspotcrm":
                ctUrlSlug = "hubspot-crm";
                typeCrmName = "Hubspot CRM";
                bcrUrlComponent = "hubspot";
                ctUrlComponent = "hubspot";
                break;
            case "actselcrm":
                ctUrlSlug = "act-crm";
                typeCrmName = "Act! CRM";
                bcrUrlComponent = "actessential";
                ctUrlComponent = "actessential";
                break;
            case "zurmocrm":
                ctUrlSlug = "zurmo-crm";
                typeCrmName = "Zurmo CRM";
                bcrUrlComponent = "zurmocrm";
                bcrUrlSuffix = "";
                break;
            case "closeiocrm":
                ctUrlSlug = "closeio-crm";
                typeCrmName = "Close.io CRM";
                bcrUrlComponent = "closeio";
                ctUrlComponent = "closeio";
                break;
            case "onepagecrm":
                ctUrlSlug = "onepage-crm";
                typeCrmName = "OnePage CRM";
                bcrUrlComponent = "onepage";
                ctUrlComponent = "onepage";
                break;
            case "nimblecrm":
                ctUrlSlug = "nimble-crm";
                typeCrmName = "Nimble CRM";
                bcrUrlComponent = "nimble";
                ctUrlComponent = "nimble";
                break;
            case "salesflarecrm":
                ctUrlSlug = "salesflare-crm";
                typeCrmName = "Salesflare CRM";
                bcrUrlComponent = "salesflare";
                ctUrlComponent = "salesflare";
                break;
            case "freshsalescrm":
                ctUrlSlug = "freshsales-crm";
                typeCrmName = "Freshsales CRM";
                bcrUrlComponent = "freshsales";
                ctUrlComponent = "freshsales";
                break;
            case "amocrm":
                ctUrlSlug = "amo-crm";
                typeCrmName = "Amo CRM";
                bcrUrlComponent = "amo";
                ctUrlComponent = "amo";
                break;
            case "workbookscrm":
                ctUrlSlug = "workbooks-crm";
                typeCrmName = "Workbooks CRM";
                bcrUrlComponent = "workbooks";
                bcrUrlSuffix = "";
                ctUrlComponent = "workbooks";
                break;
            case "googlesheet":
                ctUrlSlug = "google-sheet";
                typeCrmName = "Google Sheet";
                bcrUrlComponent = "gsheets";
                bcrUrlSuffix = "";
                break;
            case "fibrecrm":
                ctUrlSlug = "fibre-crm";
                typeCrmName = "FibreCRM";
                bcrUrlComponent = "fibre";
                ctUrlComponent = "fibre";
                break;
            case "infusioncrm":
                ctUrlSlug = "infusion-crm";
                typeCrmName = "Infusion CRM";
                bcrUrlComponent = "infusioncrm";
                bcrUrlSuffix = "";
                break;
            // multicrm returns early with an empty name and an empty app URL. Its third slot is
            // the multi-CRM store link and its fourth the sales-companion page, so callers still
            // get the same four-slot shape.
            case "multicrm":
                return new String[]{
                        "",
                        "",
                        "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm&referrer=" +
                                googleplayFromBCRreferrer + idUtm4btr +
                                googleplayCampaignFromBCRreferrer,
                        "https://vendor.example/products/salesman-companion"
                };
            // Unknown keys yield null. onCreate then leaves every value empty, and onLinkCrmClick
            // shows nothing.
            default:
                return null;
        }

        // For example, sugarcrm has ctUrlComponent sugar, so its call-tracker link is a store link
        // whose id ends in phone2crm.sugar. orocrm leaves the component empty, so its link becomes
        // the product page path call-tracker-for-oro-crm.
        if (!TextUtils.isEmpty(ctUrlComponent))
            callTUrl = "https://play.google.com/store/apps/details?id=com.fenvidex.phone2crm." +
                    ctUrlComponent + "&referrer=" +
                    googleplayFromBCRreferrer + idUtm4btr + googleplayCampaignFromBCRreferrer;
        else
            callTUrl = String.format("%scall-tracker-for-%s", "https://vendor.example/products/", ctUrlSlug);

        // The app link ends with the id segment from bcrUrlComponent and bcrUrlSuffix, such as
        // sugar_crm, followed by the same referrer.
        currentAppUrl = "https://play.google.com/store/apps/details?id=com." +
                "fenvidex.businesscardreader." + bcrUrlComponent + bcrUrlSuffix + "&referrer=" +
                googleplayFromBCRreferrer + idUtm4btr + googleplayCampaignFromBCRreferrer;

        // The sales-companion link is the same for every known CRM.
        salesCompany = "https://vendor.example/products/salesman-companion";

        return new String[]{typeCrmName, currentAppUrl, callTUrl, salesCompany};
    }

    /**
     * Opens a partner page, with campaign parameters in its query string.
     */
    public void onDaaata_ioUrlClick(View view) {
        Utils.runUrl(this, "www.partner.example/?utm_source=bitrix&utm_medium=app&utm_campaign=aboutpage");
    }

    public void onFenviDexUrlClick(View view) {
        Utils.runUrl(this, "https://vendor.example");
    }

    public void onRateItClick(View view) {
        Utils.RateApp(this, "");
    }

    /**
     * This social handler and the three after it each open one fixed profile URL.
     */
    public void onTwitterClick(View view) {
        Utils.runUrl(this, "https://twitter.com/vendor_example");
    }

    public void onFaceBookClick(View view) {
        Utils.runUrl(this, "https://www.facebook.com/vendorexample");
    }

    public void onLinkedInClick(View view) {
        Utils.runUrl(this, "https://www.linkedin.com/company/vendor-example");
    }

    public void onGooglePlusClick(View view) {
        Utils.runUrl(this, "https://plus.google.com/u/0/000000000000000000000");
    }

    /**
     * The FAQ address is read from a string resource rather than written into the code.
     */
    public void onFaqClick(View view) {
        Utils.runUrl(this, getString(R.string.about_faq_url));
    }
}
