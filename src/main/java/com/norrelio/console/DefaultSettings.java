/*
 * Plain mutable holder for default device configuration: content-value groups, lookup maps and
 * lists, per-app and Android settings, Wi-Fi networks, built-in solution resources and
 * device-owner details. Only getValues contains logic; everything else is read and written through
 * public fields.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Bundle;

import com.norrelio.adapi.servlet.AdapiWebApp;
import com.norrelio.adapi.servlet.CoreWebApp;
import com.norrelio.adapi.servlet.LauncherWebApp;
import com.norrelio.adapi.servlet.UpnpHostWebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DefaultSettings {
    public Long id;
    public String name;
    public ComponentName component;
    public Bundle extras;

    public ContentValues defaultValues;
    public ContentValues secondaryValues;
    public ContentValues tertiaryValues;
    public ContentValues uiValues;

    /**
     * Raw types, so entries are unchecked and readers must cast.
     */
    public HashMap primaryValueMap;
    public HashMap secondaryValueMap;

    public HashMap tertiaryValueMap;
    public HashMap quaternaryValueMap;
    public HashMap quinaryValueMap;

    public ArrayList entries;
    public ArrayList secondaryEntries;
    public ArrayList tertiaryEntries;

    /** The web apps HttpService mounts. */
    public final List<Class<? extends AdapiWebApp>> webApps =
            Arrays.asList(CoreWebApp.class, LauncherWebApp.class, UpnpHostWebApp.class);

    /** Per-app settings by package name, written to each app's settings store on first start. */
    public final HashMap<String, ContentValues> appConfigs = new HashMap<>();

    /** Stream type to volume index, Settings.Global, .Secure and .System names to values. */
    public final HashMap<Integer, Integer> audioSettings = new HashMap<>();
    public final HashMap<String, String> globalSettings = new HashMap<>();
    public final HashMap<String, String> secureSettings = new HashMap<>();
    public final HashMap<String, String> systemSettings = new HashMap<>();

    /** Wi-Fi networks added on first start. */
    public final ArrayList<WifiNetwork> wifiNetworks = new ArrayList<>();

    /** Raw resources of the solutions installed as built-in. */
    public final ArrayList<Integer> builtinSolutions = new ArrayList<>();

    /** Empty means no password. */
    public String adminPassword = "";
    public long startupDelay;
    public ComponentName deviceOwnerComponent;
    public Bundle deviceOwnerExtras;

    /**
     * Creates only the four ContentValues groups and entries. The raw maps, secondaryEntries,
     * tertiaryEntries and the object fields stay null until assigned, so readers must check them.
     */
    public DefaultSettings() {
        defaultValues = new ContentValues();
        secondaryValues = new ContentValues();
        tertiaryValues = new ContentValues();
        uiValues = new ContentValues();
        entries = new ArrayList();
    }

    /**
     * Maps a section number to its group: 0 gives defaultValues, 2 secondaryValues, 3
     * tertiaryValues and 4 uiValues. A value of 1 or any other number gives null.
     */
    public final ContentValues getValues(int section) {
        switch (section) {
            case 0:
                return defaultValues;
            case 2:
                return secondaryValues;
            case 3:
                return tertiaryValues;
            case 4:
                return uiValues;
        }

        return null;
    }

    /**
     * Both fields are public and start null.
     */
    public static class WifiNetwork {
        public String ssid;
        public String password;
    }
}
