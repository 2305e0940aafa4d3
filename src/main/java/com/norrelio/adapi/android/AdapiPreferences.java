/*
 * Constant names for settings groups and the keys stored in them. CURRENT_VERSION pairs with the
 * PREF_VERSION key. The APP_SETTINGS_* group names are built from APP_SETTINGS_PREFIX. The
 * PREF_APP_SETTINGS_KEY_* values are the suffixes that produce two of those group names.
 */
package com.norrelio.adapi.android;

public interface AdapiPreferences {
    /**
     * Version number paired with the PREF_VERSION key.
     */
    static public final long CURRENT_VERSION = 1L;

    static public final String PREF_VERSION = "version";
    static public final String PREF_DISABLE_AUTO_START = "disableAutoStart";

    /**
     * Per-app settings names are this prefix plus a package name, e.g. prefix +
     * "com.norrelio.console" gives APP_SETTINGS_CONSOLE; the public set uses "public".
     */
    static public final String APP_SETTINGS_PREFIX         = "adapi_app_settings_key_";
    static public final String APP_SETTINGS_PUBLIC         = "adapi_app_settings_key_public";
    static public final String APP_SETTINGS_CONSOLE        = "adapi_app_settings_key_com.norrelio.console";
    static public final String APP_SETTINGS_PLAYER         = "adapi_app_settings_key_com.norrelio.player";
    static public final String APP_SETTINGS_EASYPLAY       = "adapi_app_settings_key_com.norrelio.easyPlay";
    /**
     * Equal to the suffixes of APP_SETTINGS_PUBLIC and APP_SETTINGS_CONSOLE, so the prefix plus
     * either value gives those group names.
     */
    static public final String PREF_APP_SETTINGS_KEY_PUBLIC = "public";
    static public final String PREF_APP_SETTINGS_KEY_CONSOLE = "com.norrelio.console";
    static public final String PREF_AUTO_TIME_SERVER = "autoTimeServer";
    static public final String PREF_EASYPLAY_SCHEDULE = "schedule";
    static public final String PREF_EASYPLAY_PATH = "path";
    static public final String PREF_EASYPLAY_TRANSITION_IN = "transitionIn";
    /**
     * Same string as PREF_RECOVERY_MODE, so the two keys stay apart only when they are kept in
     * different settings groups.
     */
    static public final String PREF_EASYPLAY_MODE = "mode";
    static public final String PREF_EASYPLAY_FIT = "fit";
    static public final String PREF_EASYPLAY_INTERVAL = "interval";
    static public final String PREF_CONSOLE_TOKEN = "consoleToken";
    static public final String PREF_APP_START = "app_start";
    static public final String PREF_APP_FALLBACK = "app_fallback";
    static public final String PREF_APP_WALLPAPER = "app_wallpaper";
    static public final String PREF_REBOOT_SCHEDULE = "REBOOT_SCHEDULE";
    static public final String PREF_HIDE_IP_ADDRESS = "hideIpAddress";
    static public final String PREF_MEDIA_ID_DEFAULT = "default";
    static public final String PREF_HARDWARE_SERIAL_PREFIX = "serial";
    static public final String PREF_HTML_BACKGROUND_ATTACHMENT_FIX = "htmlBodyBackgroundAttachmentFix";
    /**
     * Same value as PREF_APP_SETTINGS_KEY_CONSOLE.
     */
    static public final String PREF_CONSOLE_PACKAGE_NAME = "com.norrelio.console";
    static public final String PREF_INTENT_ACCESSTOKEN = "intent_accesstoken";
    static public final String  PREF_PUBLIC_PLAYER_NAME = "info.playerName";
    static public final String  PREF_STORAGE_MISSED_COUNT = "storageMissedCount";

    static public final String PREF_ENABLE_USB_SMIL = "enableUsbSmil";
    static public final String PREF_RECOVERY_MODE                = "mode";
    static public final String PREF_RECOVERY_TRIES               = "tries";

    /**
     * Interface fields are implicitly public static final, so these group names are public like
     * the rest. AUTO_RECOVER has the same value as the recovery name in AdapiActivity.
     */
    static final String IMPORT_CONFIG       = "adapi_import_config";
    static final String HARDWARE_SETTINGS   = "adapi_hardware_settings";
    static final String MEDIA_LIST          = "adapi_media_list";
    static final String AUTO_RECOVER        = "recovery";
    static final String COMMON_SETTINGS     = "adapi_servlet";
}
