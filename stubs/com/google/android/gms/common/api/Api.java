/*
 * Stand-in for the Google Play services location client: the token of an API that a client is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
