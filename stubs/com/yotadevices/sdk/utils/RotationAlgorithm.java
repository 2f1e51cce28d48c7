/*
 * Stand-in for the Yota SDK's RotationAlgorithm (com.yotadevices.sdk.utils). The standard toast and
 * vibration go through the platform; no phone is held here to be turned, so a waiting listener
 * learns at once that the phone is on its front screen.
 */
package com.yotadevices.sdk.utils;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

public class RotationAlgorithm {
    public interface OnPhoneRotatedListener {
        void onPhoneRotatedToFS();

        void onPhoneRotatedToBS();
    }

    private final Context mContext;

    private RotationAlgorithm(Context context) {
        mContext = context.getApplicationContext();
    }

    public static RotationAlgorithm getInstance(Context context) {
        return new RotationAlgorithm(context);
    }

    public void issueStandardToastAndVibration() {
        Toast.makeText(mContext, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()),
                Toast.LENGTH_SHORT).show();
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    }

    public void turnScreenOffIfRotated(int options) {
        turnScreenOffIfRotated(options, null);
    }

    public void turnScreenOffIfRotated(int options, OnPhoneRotatedListener listener) {
        if (listener != null) listener.onPhoneRotatedToFS();
    }
}
