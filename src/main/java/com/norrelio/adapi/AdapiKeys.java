/*
 * Intent extra names for passing launch mode, client id and secret, refresh token and access
 * token; AdapiActivity reads every one of them except the launch mode when it sets up
 * authentication.
 */
package com.norrelio.adapi;

public interface AdapiKeys {
    public static final String EXTRA_LAUNCH_MODE        = "com.norrelio.adapi.android.extra.launch_mode";
    public static final String EXTRA_CLIENT_ID          = "com.norrelio.adapi.android.extra.client_id";
    public static final String EXTRA_CLIENT_SECRETE     = "com.norrelio.adapi.android.extra.client_secret";
    public static final String EXTRA_REFRESH_TOKEN      = "com.norrelio.adapi.android.extra.refresh_token";
    public static final String EXTRA_ACCESS_TOKEN       = "com.norrelio.adapi.android.extra.access_token";
}
