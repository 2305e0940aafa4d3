package com.norrelio.console;

import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultSettings {
    public Long id;
    public String name;
    public ComponentName component;
    public Bundle extras;

    public ContentValues defaultValues;
    public ContentValues secondaryValues;
    public ContentValues tertiaryValues;
    public ContentValues quaternaryValues;

    public HashMap primaryValueMap;
    public HashMap secondaryValueMap;

    public HashMap tertiaryValueMap;
    public HashMap quaternaryValueMap;
    public HashMap quinaryValueMap;

    public ArrayList entries;
    public ArrayList secondaryEntries;
    public ArrayList tertiaryEntries;

    /**
     * Maps section 0 to defaultValues and sections 2 to 4 to the secondary to quaternary values.
     * Section 1 and any other number return null.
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
                return quaternaryValues;
        }

        return null;
    }

    public static class WifiNetwork {
    }
}
