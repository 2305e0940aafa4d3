package com.norrelio.adapi.config;

/**
 * One entry of a variant's default settings (DefaultSettings.entries), identified by its code.
 */
public class ConfigItem {
    public final int code;

    public ConfigItem(int code) {
        this.code = code;
    }
}
