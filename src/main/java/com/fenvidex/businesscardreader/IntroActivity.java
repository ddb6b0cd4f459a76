package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/** The first-run screen: what the app does; "Start" marks it seen (IntroViewShowed) and returns. */
public class IntroActivity extends ZeroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
    }

    public void startClick(View view) {
        getSharedPreferences(Crm.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).apply();
        setResult(RESULT_OK);
        finish();
    }
}
