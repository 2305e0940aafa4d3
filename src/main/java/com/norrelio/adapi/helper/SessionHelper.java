package com.norrelio.adapi.helper;

import java.util.HashMap;

/**
 * Values kept in memory between requests of the web apps, by name (for example the last mode
 * that /v2/app/switch launched). Lost when the process ends.
 */
public class SessionHelper {
    public static final HashMap<String, Object> session = new HashMap<>();
}
