/*
 * Part of the stand-in for the SumUp merchant SDK (see SumUpAPI): the SDK answers login and
 * checkout from its own screens, as activity results. This screen shows nothing; it returns the
 * result code SumUpAPI decided to the activity that started it, and finishes.
 */
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SumUpResultActivity extends Activity {

    static final String EXTRA_RESULT_CODE = "com.sumup.merchant.api.RESULT_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resultCode = getIntent().getIntExtra(EXTRA_RESULT_CODE, SumUpAPI.RESULT_TRANSACTION_FAILED);
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_CODE, resultCode);
        setResult(resultCode, data);
        finish();
    }
}
