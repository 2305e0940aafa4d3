/*
 * Derives device identity strings: a display name built from manufacturer and model, an optional
 * SDK version read by reflection, and a nested ADAPI group of values read from system properties,
 * with Build fields as fallbacks. All properties are read once in static initializers through
 * SystemPropertiesCompat. The Context-taking methods combine those values with secure and global
 * settings, installed package versions and network interfaces. getUserAgent and buildAdapiUri sit
 * at the end of that path and assemble the version, UUID, family, firmware and model values into
 * one header string or one URI.
 */
package com.norrelio.compat.os;

import static com.norrelio.compat.os.SystemPropertiesCompat.getProperty;
import static com.norrelio.compat.os.SystemPropertiesCompat.getPropertyAsSet;

import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BuildCompat extends Build {
    public static final String displayName;
    static {
        String manufacturer;
        String model;
        // The board platform, uppercased, selects a known manufacturer and model pair; any other
        // platform gets empty strings.
        switch (SystemPropertiesCompat.getProperty("ro.board.platform", null).toUpperCase()) {
            case "M7221":
                manufacturer = "MStar";
                model = "M7221";
                break;
            case "RK3188":
                manufacturer = "Rockchip";
                model = "RK3188";
                break;
            case "RK3288":
                manufacturer = "Rockchip";
                model = "RK3288";
                break;
            case "RK3368":
                manufacturer = "Rockchip";
                model = "RK3368";
                break;
            default:
                manufacturer = model = "";
        }
        // displayName joins Build.MANUFACTURER and Build.MODEL and is the fallback for
        // ADAPI.modelName and modelDescription.
        displayName = buildDisplayName(MANUFACTURER, MODEL);
        String socName = buildDisplayName(manufacturer, model);
    }

    /**
     * Joins manufacturer and model into one name and does not repeat the manufacturer when the
     * model already starts with it, ignoring case. For example ("viewsonic", "VS123") gives
     * "ViewSonic VS123" through the known-name list, and ("htc", "htc") gives "HTC" because the
     * prefix uses up the whole model.
     */
    public static String buildDisplayName(String manufacturer, String model) {
        if (manufacturer.isEmpty()) {
            return model;
        }
        String separator;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            // take the manufacturer's spelling and the separator from the model string
            int length = manufacturer.length();
            // The separator is the single character after the prefix, so "htc" with "HTC_One"
            // keeps "_" and yields "HTC_One"; the separator is empty when the model ends at the
            // prefix.
            String prefix = model.substring(0, length);
            int end = Math.min(length + 1, model.length());
            separator = model.substring(length, end);
            model = model.substring(end);
            manufacturer = prefix;
        } else {
            separator = " ";
        }
        // Only an all-lowercase manufacturer is replaced by the matching known spelling;
        // mixed-case names stay as given.
        if (manufacturer.equals(manufacturer.toLowerCase())) {
            for (String knownName : Arrays.asList("NorreLio", "ViewSonic", "HTC")) {
                if (manufacturer.equalsIgnoreCase(knownName)) {
                    manufacturer = knownName;
                    break;
                }
            }
        }
        // A model emptied by prefix removal yields just the manufacturer, with no trailing
        // separator.
        if (model.isEmpty()) {
            return manufacturer;
        }
        return manufacturer + separator + model;
    }

    /**
     * Reads an optional SDK's version by reflection; each number falls back to 0, and version to
     * null, when the class or member is absent.
     */
    public static abstract class MDEP_VERSION {
        /**
         * These fields are declared above the static block, so they are already set when it builds
         * the dotted fallback.
         */
        public static final int major = readSdkField("SDK_MAJOR");
        public static final int minor = readSdkField("SDK_MINOR");
        public static final int micro = readSdkField("SDK_MICRO");
        public static final String version;
        static {
            String versionString = null;
            couldInitVersion: {
                try {
                    // A non-empty string() result wins; otherwise the numeric parts give, for
                    // example, 2, 1, 0 as "2.1.0", while a major of 0 leaves version null.
                    String sdkVersion = (String) Class.forName("com.microsoft.mdep.sdk.Build$VERSION").getMethod("string").invoke(null);
                    if (!TextUtils.isEmpty(sdkVersion)) {
                        versionString = sdkVersion;
                        break couldInitVersion;
                    }
                } catch (Throwable ignored) {
                }
                /* try majorVersion.minorVersion.microVersion */
                if (major > 0 && minor >= 0 && micro >= 0) {
                    versionString = major + "." + minor + "." + micro;
                }
            }
            version = versionString;
        }
        /**
         * Catches Throwable so that a missing class, a missing field and a wrong field type all
         * yield 0.
         */
        public static int readSdkField(String fieldName) {
            try {
                return Class.forName("com.microsoft.mdep.sdk.Build$VERSION").getField(fieldName).getInt(null);
            } catch (Throwable ignored) {
            }
            return 0;
        }
    }

    public static abstract class ADAPI {
        /**
         * group(1) captures the dotted numeric core, which may be followed by an optional part
         * starting with '-' and an optional part starting with '+'. "3.4.1-beta+7" matches with
         * group(1) "3.4.1", while a name containing a space does not match.
         */
        public static final Pattern versionPattern = Pattern.compile(
                "^(?!\\.)((?:(?:^|\\.)[0-9]+)+)((?=-)(?:(?:-|\\.)[0-9A-Za-z-]+(?!-))+)?((?=\\+)(?:(?:\\+|\\.)[0-9A-Za-z-]+(?!\\+))+)?$");

        /**
         * Returns "1.0" when the options property lists ADAPI_1. Otherwise it returns the numeric
         * core of the console package's version name, or "2.0" when the package is missing or its
         * version name is empty or fails versionPattern.
         */
        public static String getAdapiVersion(Context context) {
            if (options.contains("ADAPI_1")) {
                return "1.0";
            }
            // "2.0" as the undefined value covers an empty versionName, while null here means the
            // lookup failed.
            String versionName = getPackageVersionName(context, "com.norrelio.console", "2.0");
            if (versionName != null) {
                Matcher matcher = versionPattern.matcher(versionName);
                if (matcher.matches() && !TextUtils.isEmpty(versionName = matcher.group(1))) {
                    return versionName;
                }
            }
            return "2.0";
        }

        /**
         * Maps packageName through PackageManagerCompat, then returns the package's versionName,
         * undefVersion when that is empty, or null when any step throws, as for a package that is
         * not installed.
         */
        public static String getPackageVersionName(Context context, String packageName, String undefVersion) {
            try {
                packageName = PackageManagerCompat.fromContext(context).toCurrentPackageName(packageName);
                String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                if (!TextUtils.isEmpty(version)) {
                    return version;
                }
                return undefVersion;
            } catch (Exception ignored) {
            }
            return null;
        }

        public static final String osName = "android";
        public static final String releaseVersion = Build.VERSION.RELEASE;
        public static final String primaryAbi = SUPPORTED_ABIS[0];
        /**
         * Chooses between the Build PRODUCT, MODEL and DEVICE fallbacks and the display name or
         * generic family used in the defaults below.
         */
        private static final boolean isNorreLioBrand = BRAND.equalsIgnoreCase("norrelio");
        /**
         * Each ro.adapi property falls back to the given value when it is unset; with a null
         * fallback a failed lookup returns an empty string.
         */
        public static final String manufacturer = getProperty("ro.adapi.manufacturer", MANUFACTURER);
        public static final String manufacturerUrl = getProperty("ro.adapi.manufacturerUrl", null);
        public static final String modelName = getProperty("ro.adapi.modelName",
                isNorreLioBrand ? PRODUCT : displayName);
        public static final String modelDescription = getProperty("ro.adapi.modelDescription",
                isNorreLioBrand ? MODEL : displayName);
        public static final String modelUrl = getProperty("ro.adapi.modelUrl", null);
        public static final String pcb = getProperty("ro.adapi.PCB", BOARD);
        public static final String pcbRevision = getProperty("ro.adapi.PCBRevision", null);
        static {
            getProperty("ro.adapi.DTB", null);
        }
        public static final String licenseModel = getProperty("ro.adapi.licenseModel", null);
        /**
         * Comma-separated option tokens, read once; getAdapiVersion checks them for ADAPI_1.
         */
        public static final Set<String> options = getPropertyAsSet("ro.adapi.options");
        public static final String playerId = getProperty("ro.adapi.playerId", null);
        public static final String serialNumber = getProperty("ro.adapi.serialNumber", null);
        /**
         * uuid mirrors the serial number property, so getUuid prefers it over ANDROID_ID.
         */
        public static final String uuid = serialNumber;
        /**
         * Falls back from the serial number property to "android-" plus the lowercased ANDROID_ID,
         * then to modelDescription when both are empty.
         */
        public static String getUuid(Context context) {
            if (!TextUtils.isEmpty(uuid)) {
                return uuid;
            }
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return !TextUtils.isEmpty(deviceId) ? "android-" + deviceId.toLowerCase() : modelDescription;
        }
        /**
         * The device name of Settings.Global, which SignageService keeps equal to the player
         * name; getUuid when none is set.
         */
        public static String getDeviceName(Context context) {
            String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return !TextUtils.isEmpty(deviceName) ? deviceName : getUuid(context);
        }
        public static final Set<String> factoryDefaultKeys = getPropertyAsSet("ro.adapi.factoryDefaults");
        public static final String family = getProperty("ro.adapi.family", isNorreLioBrand
                ? DEVICE.toUpperCase() : osName.toUpperCase() + "-ADAPI");
        public static final String firmwareVersion = getProperty("ro.adapi.firmwareVersion",
                getProperty("ro.build.version.semver", Build.VERSION.INCREMENTAL));
        public static final Set<String> features = getPropertyAsSet("ro.adapi.features");
        public static final String addonId = getProperty("ro.adapi.addonId", null);
        public static final String addonDescription = getProperty("ro.adapi.addonDescription", null);
        public static final String addonVersion = getProperty("ro.adapi.addonVersion", null);

        /**
         * Builds a UUID-shaped string: playerId when set, else one derived from a 16-digit hex
         * ANDROID_ID, else a fixed string of zeros. For example "0123456789ABCDEF" gives
         * "00000002-0123-4000-8000-456789abcdef": the first four digits fill the second group and
         * the last twelve fill the final group.
         */
        public static String getDefaultUuid(Context context) {
            if (!TextUtils.isEmpty(playerId)) {
                return playerId;
            }
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Any other length or any non-hex character discards the id, so the fixed fallback is
            // used.
            if (!TextUtils.isEmpty(deviceId) && deviceId.matches("[0-9a-fA-F]{16}")) {
                deviceId = deviceId.toLowerCase();
            } else deviceId = null;
            if (!TextUtils.isEmpty(deviceId)) {
                return "00000002" + "-" + deviceId.substring(0, 4) + "-"
                        + "4000" + "-" + "8000" + "-" + deviceId.substring(4, 16);
            }
            return "00000000-0000-0000-0000-000000000000";
        }

        /**
         * Tries the serial number property, then Build.getSerial on API 26+, then Build.SERIAL,
         * and finally "unknown". An exception from getSerial, or an "unknown" result from it,
         * moves on to the legacy field.
         */
        public static String getSerialNumber() {
            if (!TextUtils.isEmpty(serialNumber)) {
                return serialNumber;
            }
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    String serial = Build.getSerial();
                    if (!TextUtils.isEmpty(serial) && !serial.equals("unknown")) {
                        return serial;
                    }
                }
            } catch (Exception ignored) {
            }
            String legacySerial = Build.SERIAL;
            if (!TextUtils.isEmpty(legacySerial)) {
                return legacySerial;
            }
            return "unknown";
        }

        /**
         * Builds a space-separated list of product tokens, each added only when its value is
         * non-empty, with values escaped by Uri.encode. With ADAPI version "2.0", UUID u, family
         * "ANDROID-ADAPI", firmware "5", model "Foo Bar", flags 1, player version "1.2" and no SDK
         * version, the result is "ADAPI/2.0 (UUID:u) ANDROID-ADAPI/5 (MODEL:Foo%20Bar)
         * A-SMIL/1.2".
         */
        public static String getUserAgent(Context context, int flags) {
            String adapiVersion = getAdapiVersion(context);
            String defaultUuid = getDefaultUuid(context);
            // An empty undefined value and a null result for a missing package both leave out the
            // player token.
            String playerVersion = getPackageVersionName(context, "com.norrelio.player", "");
            StringBuilder builder = new StringBuilder();
            String mdepVersion = MDEP_VERSION.version;
            if (!TextUtils.isEmpty(mdepVersion)) {
                // The separator is added only after an earlier token, so no leading space appears.
                if (builder.length() != 0) builder.append(" ");
                builder.append("MDEP/" + Uri.encode(mdepVersion));
            }
            if (!TextUtils.isEmpty(adapiVersion)) {
                if (builder.length() != 0) builder.append(" ");
                // With the webpname factory-default key, the ADAPI token also carries the device
                // name, which falls back to getUuid as in getDeviceName.
                if (factoryDefaultKeys.contains("webpname")) {
                    String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
                    if (TextUtils.isEmpty(deviceName)) {
                        deviceName = getUuid(context);
                    }
                    builder.append("ADAPI/" + Uri.encode(adapiVersion) + " (UUID:" + Uri.encode(defaultUuid) + "; NAME:" + Uri.encode(deviceName) + ")");
                } else {
                    builder.append("ADAPI/" + Uri.encode(adapiVersion) + " (UUID:" + Uri.encode(defaultUuid) + ")");
                }
            }
            if (!TextUtils.isEmpty(family)) {
                if (builder.length() != 0) builder.append(" ");
                builder.append(Uri.encode(family));
                if (!TextUtils.isEmpty(firmwareVersion)) {
                    builder.append("/");
                    builder.append(Uri.encode(firmwareVersion));
                }
                builder.append(" (MODEL:" + Uri.encode(modelName) + ")");
            }
            // bit 0 of flags adds the player token
            if (0 != (flags & 1) && !TextUtils.isEmpty(playerVersion) && TextUtils.isEmpty(mdepVersion)) {
                // Reached only when no SDK version token was added, so the two tokens never appear
                // together.
                if (builder.length() != 0) builder.append(" ");
                builder.append("A-SMIL");
                if (!TextUtils.isEmpty(playerVersion)) {
                    builder.append("/");
                    builder.append(Uri.encode(playerVersion));
                }
            }
            return builder.toString();
        }

        /** MDNS hostname. */
        public static String getLocalHostname(Context context) {
            // Appends ".local" to getDefaultUuid, so the name changes whenever playerId or
            // ANDROID_ID changes.
            return getDefaultUuid(context) + ".local";
        }

        /**
         * The first IPv4 address of an interface that is up, other than loopback; the MDNS
         * hostname when there is none.
         */
        public static String getHostAddress(Context context) {
            try {
                // Interfaces and addresses are scanned in the order the platform lists them, and
                // any exception falls back to the hostname.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return getLocalHostname(context);
        }

        /**
         * Builds a URI from the local hostname and the part of the ADAPI version before the first
         * dot: version "2.3.1" with command "status" gives "adapi:<uuid>.local:v2/status". The
         * command is appended without encoding.
         */
        public static String buildAdapiUri(Service context, String command) {
            String host = getLocalHostname(context);
            String apiVersion = getAdapiVersion(context).split("[.]")[0];
            return "adapi:" + Uri.encode(host) + ":v" + Uri.encode(apiVersion) + "/" + command;
        }
    }
}
