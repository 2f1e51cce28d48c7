package com.cymefen.yotamap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Started by OrientManagerGS when the location settings need a change: starts the settings'
 * resolution (the extra "resolution") for a result and finishes when it comes back.
 */
public class ErrorActivity extends Activity {
    /**
     * Without the "resolution" extra, or when it cannot be sent, the activity finishes at once, so
     * an empty activity is never left on screen.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PendingIntent resolution = getIntent().getParcelableExtra("resolution");
        if (resolution == null) {
            finish();
            return;
        }
        try {
            startIntentSenderForResult(resolution.getIntentSender(), 1, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            finish();
        }
    }
    /**
     * Any result, even a cancel, ends the activity; the request code is not checked.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        finish();
    }
}
