/*
 * Answers the getInstance request with a JSON description of a locale: its tag, its parts, its
 * display names and its extensions. handleRequest checks the access token and reads options from
 * the body. It then aligns the app's locale with the system property through syncLocale and builds
 * the reply in buildLocaleInfo. Display names are rendered in the app's current locale unless
 * native display is requested.
 */
package com.norrelio.adapi.servlet;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;


import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleServlet extends AdapiServlet
{
    /**
     * E.g. ("english", true) gives "English". With capitalize false, or for null or empty input,
     * the string comes back unchanged.
     */
    public static String capitalizeFirst(String original, boolean capitalize)
    {
        return capitalize && original != null && !original.isEmpty() ?
                Character.toUpperCase(original.charAt(0)) + original.substring(1) :
                original;
    }

    /**
     * Synchronized because syncLocale can rewrite the shared resource configuration and the JVM
     * default locale, which buildLocaleInfo then reads.
     */
    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws Exception {
        String action = request.getFunctionName();
        if (!this.hasAccessToken(request.accessToken)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403
            request.sendError("ACCESSVIOLATION");
            return;
        }

        if (action.equals("getInstance")) {
            String id = null;
            boolean titledDisplay = false;
            boolean nativeDisplay = false;

            // All three options are optional; a missing body means the default locale, no title
            // case and no native display.
            if (request.body != null) {
                id = request.body.optString("id", null);
                titledDisplay = request.body.optBoolean("titledDisplay", false);
                nativeDisplay = request.body.optBoolean("nativeDisplay", false);
            }

            syncLocale();

            request.sendJson(buildLocaleInfo(id, titledDisplay, nativeDisplay));
        }
        else {
            throw new Exception(action + " not supported.");
        }
    }

    public final JSONObject buildLocaleInfo(String id, boolean titledDisplay, boolean nativeDisplay) throws JSONException
    {
        Locale locale = null;
        Locale contextLocale = null;

        try
        {
            // On API 24 and later the first entry of the configuration's locale list is used;
            // older releases have only the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                contextLocale = context.getResources().getConfiguration().getLocales().get(0);
            else
                contextLocale = context.getResources().getConfiguration().locale;

            if (id == null || id.equals("default"))
                locale = contextLocale;
            else
            {
                // An id like "en_US" is split into language and country. Anything else is read as
                // a BCP 47 tag, such as "zh-Hant-TW".
                Pattern temp = Pattern.compile("([a-z]{2})_([A-Z]{2})");
                Matcher matcher = temp.matcher(id);
                if (matcher.matches())
                    locale = new Locale(matcher.group(1), matcher.group(2));
                else
                    locale = new Locale.Builder().setLanguageTag(id).build();
            }

            // Native display renders names in the requested locale itself, so "de_DE" gives
            // "Deutsch (Deutschland)" rather than "German (Germany)" under an English context.
            if (nativeDisplay || contextLocale == null)
                contextLocale = locale;
        }
        catch (Exception e)
        {
            // On any failure, including an ill-formed tag rejected by the builder, display falls
            // back to the requested locale. If that locale is still null, the method returns null.
            contextLocale = locale;
        }

        if (locale == null) return null;

        JSONObject object = new JSONObject();
        JSONObject extensions = new JSONObject();

        object.put("id", locale.toLanguageTag());
        object.put("language", locale.getLanguage());
        object.put("script", locale.getScript());
        object.put("country", locale.getCountry());
        object.put("variant", locale.getVariant());
        object.put("extensions", extensions);

        object.put("displayName", capitalizeFirst(locale.getDisplayName(contextLocale), titledDisplay));
        object.put("displayLanguage", capitalizeFirst(locale.getDisplayLanguage(contextLocale), titledDisplay));
        object.put("displayCountry", capitalizeFirst(locale.getDisplayCountry(contextLocale), titledDisplay));
        object.put("displayVariant", capitalizeFirst(locale.getDisplayVariant(contextLocale), titledDisplay));
        object.put("displayScript", capitalizeFirst(locale.getDisplayScript(contextLocale), titledDisplay));

        // E.g. the tag "th-TH-u-nu-thai" yields extensions {"u":"nu-thai"}.
        for (Character ext : locale.getExtensionKeys())
            extensions.put(ext.toString(), locale.getExtension(ext));

        return object;
    }

    /**
     * Acts only on API 31 and later. When persist.sys.locale is set and differs from the app's
     * resource locale or from the JVM default, each one that differs is updated to it. An empty or
     * absent property leaves both alone, and any error is printed and swallowed.
     */
    public final void syncLocale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        try {
            String contextTag = context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
            String persistLocale = SystemPropertiesCompat.getProperty("persist.sys.locale", null);
            String vmTag = Locale.getDefault().toLanguageTag();
            if (persistLocale == null || persistLocale.trim().isEmpty()) {
                return;
            }
            if (!contextTag.equals(persistLocale)) {
                LocaleList list = LocaleList.forLanguageTags(persistLocale);
                Resources res = context.getResources();
                Configuration config = res.getConfiguration();
                config.setLocales(list);
                res.updateConfiguration(config, res.getDisplayMetrics());
                Log.i("LocaleServlet", "update context locale");
            }
            if (!vmTag.equals(persistLocale)) {
                Locale.setDefault(Locale.forLanguageTag(persistLocale));
                Log.i("LocaleServlet", "update VM locale");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
