package com.cymefen.yotamap;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script that the app evaluates in a WebView, as Robolectric's shadow keeps only the last. */
@Implements(WebView.class)
public class ScriptsShadowWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The last text written into the page element with this id, or null. */
    public String lastWritten(String id) {
        String mark = "getElementById('" + id + "').innerHTML='";
        // Newest first, so the latest write to an id wins.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            int at = s.indexOf(mark);
            // The script's last character is taken as the closing quote:
            // getElementById('d').innerHTML='12 km' gives 12 km.
            if (at >= 0) return s.substring(at + mark.length(), s.length() - 1);
        }
        return null;
    }
}
