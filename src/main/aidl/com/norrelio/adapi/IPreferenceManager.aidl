package com.norrelio.adapi;

import android.content.ContentValues;

/**
 * Binder interface of PreferenceManagerService. type selects the preference file.
 */
interface IPreferenceManager {
    ContentValues queryValues(int type, in List<String> names, in List<String> globs);
    ContentValues updateValues(int type, in ContentValues values);
    void putValues(int type, in ContentValues values);
    String queryString(int type, String expression);
    String getStringValue(int type, String name);
}
