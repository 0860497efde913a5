package com.ixlalor.healthcheck.util;

import android.net.Uri;

import com.ixlalor.healthcheck.provider.DatabaseHelper;

/**
 * Content URIs of the app's own provider (provider.HealthCheckProvider), one per table of
 * healthcheck.db.
 */
public class Constants {

    public static final String AUTHORITY = "com.ixlalor.healthcheck.provider";

    /**
     * The path is just the table name, the single-segment form HealthCheckProvider accepts. Adding
     * any further segment makes the provider reject the URI.
     */
    public static final Uri CHECK_EVENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.HEALTH_CHECK_EVENT_TABLE);

    public static final Uri CHECK_DATA_URI =
            Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.HEALTH_CHECK_DATA_TABLE);
}
