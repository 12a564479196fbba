package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API token (such as Cast.API), added to a GoogleApiClient with
 * its options of type O.
 */
public final class Api<O> {
}
