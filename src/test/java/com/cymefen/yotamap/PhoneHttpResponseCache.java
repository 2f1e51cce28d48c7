package com.cymefen.yotamap;

import android.net.http.HttpResponseCache;

import org.robolectric.annotation.Implements;

/** Lets the platform's own HttpResponseCache run, in place of Robolectric's fake one. */
@Implements(HttpResponseCache.class)
public class PhoneHttpResponseCache {
}
