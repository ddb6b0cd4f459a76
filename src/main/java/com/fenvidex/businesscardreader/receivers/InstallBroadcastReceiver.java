/*
 * Handles the install-referrer broadcast. The intent is first passed to the Google Analytics
 * CampaignTrackingReceiver. Then the referrer is stored under "inst_res_ref". If the referrer has
 * the form CORPKEY#<key>, the key is saved as the corporate key. Finally an "Install App"
 * statistic labelled with the referrer is sent.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "InstallBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
		try {
			new CampaignTrackingReceiver().onReceive(context, intent);
			String ref = "";
			try {

				// If the intent has no extras, the resulting exception is caught below and its
				// message stored under "inst_res_excpt"; ref stays "".
				ref = intent.getExtras().getString("referrer");
				Log.d(LOG_TAG, "onReceive() referrer - " + ref,5);
				//	referrer CORPKEY#<key>
				if(TextUtils.isEmpty(ref)) ref = "empty!";
				Crm.savePrefsByKey(context,"inst_res_ref", ref);
				//in case of corp key
				String[] arrRef = ref.split("#");
				// The prefix match ignores case, and the key must be 11 to 24 characters long; for
				// example "corpkey#ABCDEFGHIJKL" (12 characters) is saved, while a 10-character
				// key is not.
				if (arrRef.length > 1 && "CORPKEY".equalsIgnoreCase(arrRef[0])
						&& arrRef[1].length() > 10 && arrRef[1].length() < 25) {
					Crm.saveCorporateKey(context, arrRef[1]);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "onReceive() Error corpKey- " + e.getMessage());
				Crm.savePrefsByKey(context,"inst_res_excpt", e.getMessage());
			}



			// A referrer that was read is never empty here (it became "empty!"), so the "Done
			// Install" label appears only when reading the referrer threw.
			Utils.sendStatistic(((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker(), "Install App", !TextUtils.isEmpty(ref)?ref:"Done Install", null, 1L);
			Log.d(LOG_TAG, "onReceive() CRM app was instaled; Build - 152",5);

		}catch (Exception e){
			Log.e(LOG_TAG, "onReceive() Error - " + e.getMessage(),5);
		}
    }

}
