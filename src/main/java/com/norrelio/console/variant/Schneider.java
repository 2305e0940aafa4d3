/*
 * Builds the full default configuration for one variant at application creation. It prepares a
 * per-package ContentValues entry for a web player, clears the startup delay, sets an admin
 * password, and derives a player name from the model description plus a short id. It stores the
 * web player, with a data string, as the app_start target. Most advanced UI sections are then
 * hidden, a settings form for the web player is described in JSON, and matching default values are
 * put into the web player's ContentValues.
 */
package com.norrelio.console.variant;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.norrelio.compat.os.BuildCompat;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Schneider implements VariantCallback {

    /**
     * The package, activity and data string are passed together in the app_start JSON below; the
     * package name also keys appConfigs and the settings form.
     */
    private static final String WEBPLAYER_PACKAGE_NAME = "com.automatic.webplayer";
    private static final String WEBPLAYER_CLASS_NAME = "com.automatic.webplayer.MainActivity";
    private static final String WEBPLAYER_DATA = "192.168.0.10";

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        // The entry is created only when absent, so values already present for the web player are
        // extended rather than replaced.
        if (!app.defaultSettings.appConfigs.containsKey(WEBPLAYER_PACKAGE_NAME)) {
            app.defaultSettings.appConfigs.put(WEBPLAYER_PACKAGE_NAME, new ContentValues());
        }
        // Cast to ContentValues; the username, password, backlight and ssl defaults at the end of
        // the try are put into this object.
        ContentValues webplayer = (ContentValues) app.defaultSettings.appConfigs.get(WEBPLAYER_PACKAGE_NAME);

        app.defaultSettings.startupDelay = 0L;
        app.defaultSettings.adminPassword = "000000";

        String name = BuildCompat.ADAPI.modelDescription;
        String id = null;

        // Player name suffix: low 48 bits of the player id, else a hex Android id
        try {
            // For a player id 01234567-89ab-cdef-0123-456789abcdef, the least significant 64 bits
            // are 0123456789abcdef; the mask keeps the last 48, formatted as 12 zero-padded hex
            // digits: 456789abcdef.
            String mid = String.format("%012x",
                    UUID.fromString(BuildCompat.ADAPI.playerId).getLeastSignificantBits() &
                            0x0000FFFFFFFFFFFFL);
            id = mid;
        } catch (Exception ignore) {
            // Reached when playerId is null or not a UUID. The Android id is used only if it is
            // exactly 16 hex characters, and it is lowercased; otherwise id stays null.
            String androidId = Settings.Secure.getString(
                    app.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId) &&
                    androidId.matches("[0-9a-fA-F]{16}")) {
                id = androidId.toLowerCase();
            }
            // Keeps id null rather than an empty string, so the suffix check below only has to
            // test for null.
            if (TextUtils.isEmpty(id)) {
                id = null;
            }
        }

        String playerName = name;
        // With model description ABC and id 456789abcdef, the name becomes ABC-456789abcdef; with
        // no id it is the model description alone.
        if (id != null) {
            playerName += "-" + id;
        }
        // The player name goes into defaultValues, while the time server and demo flag below go
        // into secondaryValues.
        app.defaultSettings.defaultValues.put("playerName", playerName);
        app.defaultSettings.secondaryValues
                .put("autoTimeServer", "ntp://schneider.pool.ntp.org");
        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        try {
            // This start target also carries data, unlike the other app_start entries, which hold
            // only action, package and class.
            app.defaultSettings.tertiaryValues
                    .put("app_start",
                            new JSONObject()
                                    .put("action",
                                            Intent.ACTION_VIEW)
                                    .put("packageName",
                                            WEBPLAYER_PACKAGE_NAME)
                                    .put("className",
                                            WEBPLAYER_CLASS_NAME)
                                    .put("data",
                                            WEBPLAYER_DATA)
                                    .toString());
            // Stored as an explicit null entry rather than left out.
            app.defaultSettings.tertiaryValues
                    .putNull("REBOOT_SCHEDULE");
            app.defaultSettings.uiValues
                    .put("basic.banner.logo", "image/schneider.svg");
            app.defaultSettings.uiValues
                    .put("basic.network.wifi", false);
            app.defaultSettings.uiValues
                    .put("basic.content.set", "appStart");
            app.defaultSettings.uiValues
                    .put("advanced.info.serialNumber", false);
            app.defaultSettings.uiValues
                    .put("advanced.network.wifi", false);
            app.defaultSettings.uiValues
                    .put("advanced.network.advanced", false);
            app.defaultSettings.uiValues
                    .put("advanced.content.appStart.details", false);
            // A form description keyed by package, where each field has a label and a type. The
            // password field sets clear, and backlight is a range from 0 to 60 in steps of 1,
            // which covers the backlight default of 0 written below.
            app.defaultSettings.uiValues
                    .put("advanced.content.appStart.settings",
                            new JSONObject()
                                    .put(
                                            WEBPLAYER_PACKAGE_NAME,
                                            new JSONObject()
                                                    .put("username", new JSONObject()
                                                            .put("label", "Username")
                                                            .put("type", "text"))
                                                    .put("password", new JSONObject()
                                                            .put("label", "Password")
                                                            .put("type", "password")
                                                            .put("clear", true))
                                                    .put("backlight", new JSONObject()
                                                            .put("label", "Backlight timeout (Minutes):")
                                                            .put("type", "range")
                                                            .put("min", 0)
                                                            .put("max", 60)
                                                            .put("step", 1))
                                                    .put("ssl", new JSONObject()
                                                            .put("label", "Ignore SSL certificates")
                                                            .put("type", "checkbox"))
                                    )
                                    .toString());
            // From here the remaining content, access, schedule and system sections are switched
            // off one flag at a time.
            app.defaultSettings.uiValues
                    .put("advanced.content.failSafe", false);
            app.defaultSettings.uiValues
                    .put("advanced.content.easyPlay", false);
            app.defaultSettings.uiValues
                    .put("advanced.content.easyPlaySchedule", false);
            app.defaultSettings.uiValues
                    .put("advanced.content.usbUpdate", false);
            app.defaultSettings.uiValues
                    .put("advanced.access.security.totp", false);
            app.defaultSettings.uiValues
                    .put("advanced.access.security.hotp", false);
            app.defaultSettings.uiValues
                    .put("advanced.access.network", false);
            app.defaultSettings.uiValues
                    .put("advanced.schedule.timeServer", false);
            app.defaultSettings.uiValues
                    .put("advanced.system.updatePolicy", false);
            app.defaultSettings.uiValues
                    .put("advanced.system.powerSave.action", false);
            app.defaultSettings.uiValues
                    .put("advanced.system.remoteMonitoring", false);
            app.defaultSettings.uiValues
                    .put("advanced.system.settings", false);

            // These keys match the form fields above. They run last inside the try, so a
            // JSONException from any earlier put leaves the web player without these defaults.
            webplayer.put("username", "admin");
            webplayer.put("password", "admin");
            webplayer.put("backlight", 0);
            webplayer.put("ssl", false);
        } catch (JSONException ignore) {
        }
    }
}
