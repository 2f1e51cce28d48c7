/*
 * Launcher that starts the right screen and closes at once. On API 23 and above it opens
 * Main3Activity flagged for the e-paper display; below that it starts KeepService and
 * MainBSActivity through startService.
 */
package com.cymefen.yotamap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    /**
     * Returns true when the named class can be loaded, and false on ClassNotFoundException.
     */
    public static boolean isClass(String className) {
        boolean result = false;
        try
        {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException cnfe) { }
        return result;
    }
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent                   intent;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            intent = new Intent(this, Main3Activity.class);
            com.yotadevices.sdk.EpdIntentCompat.setEpdFlags(intent, 1);
            startActivity(intent);
            // Applies the same Epd update mode 0 and forced full redraw that Main3Activity uses on
            // pause.
            com.yotadevices.sdk.Epd.setUpdateMode(this.findViewById(android.R.id.content), 0);
            com.yotadevices.sdk.Epd.fullUpdate(this.findViewById(android.R.id.content), true); // force to draw full image
        } else {
            getApplicationContext().startService(new Intent(getApplicationContext(), KeepService.class));
            startService(new Intent(this, MainBSActivity.class));
        }
        // Finishing in onCreate leaves no screen of this activity in the task.
        finish();
    }
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        finish();
    }
    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (MainBSActivity.Self!=null) {
        }
    }
}
