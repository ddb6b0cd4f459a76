package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;

/** The launcher: the main screen of the multi-CRM build; a recognised card opens the edit screen. */
public class MainBaseCrmActivity extends MainBaseActivity {

    @Override
    protected void ShowEditActivity(String recognitionResult, RecognitionResultType recognitionResultType,
                                    boolean recognitionError, Uri data) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra(EditActivity.EXTRA_RESULT, recognitionResult);
        intent.putExtra(EditActivity.EXTRA_RESULT_TYPE, recognitionResultType.name());
        intent.putExtra(EditActivity.EXTRA_ERROR, recognitionError);
        if (data != null) intent.setData(data);
        startActivity(intent);
    }
}
