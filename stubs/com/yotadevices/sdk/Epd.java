/*
 * Stand-in for the Yota SDK's e-paper update controls (com.yotadevices.sdk.Epd). No e-paper is
 * held here, so the modes are accepted and nothing is redrawn.
 */
package com.yotadevices.sdk;

import android.view.View;

public class Epd {
    public static void setUpdateMode(View view, int mode) { }

    public static void fullUpdate(View view, boolean force) { }
}
