/*
 * Forwards a shared intent's subject as EXTRA_TEXT by starting MainBSActivity as a service, then
 * signals with a toast and vibration and closes at once.
 */
package com.cymefen.yotamap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.yotadevices.sdk.utils.RotationAlgorithm;

public class ShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a subject nothing is sent.
		if(getIntent().getStringExtra(Intent.EXTRA_SUBJECT) != null) {
			try {
				startService(new Intent(ShareActivity.this,MainBSActivity.class)
								.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_SUBJECT)));

				RotationAlgorithm.getInstance(getApplicationContext()).issueStandardToastAndVibration();
				RotationAlgorithm.getInstance(getApplicationContext()).turnScreenOffIfRotated(0);

			} catch (Exception ignored) {}
		}
		// Runs on every path, including failures.
		finish();
	}
}
