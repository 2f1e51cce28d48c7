/*
 * Stand-in for the Yota SDK's EpdIntentCompat (com.yotadevices.sdk). The e-paper flags travel with
 * the intent as a plain extra.
 */
package com.yotadevices.sdk;

import android.content.Intent;

public class EpdIntentCompat {
    public static final String EXTRA_EPD_FLAGS = "epd_flags";

    public static void setEpdFlags(Intent intent, int flags) {
        intent.putExtra(EXTRA_EPD_FLAGS, flags);
    }
}
