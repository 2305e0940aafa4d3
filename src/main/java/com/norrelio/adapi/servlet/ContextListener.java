/*
 * Runs at servlet-context start-up. It reads the Android Context and the signage service from two
 * context attributes, then stores them in static fields of the configuration classes and
 * HardwareServices, together with new read-write locks and system-service handles. Those classes
 * read these statics, so they must not be used before contextInitialized has run. contextDestroyed
 * leaves every static in place.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigDebug;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigGlobalProxy;
import com.norrelio.adapi.config.ConfigNorreLioCare;
import com.norrelio.adapi.config.ConfigLED;
import com.norrelio.adapi.config.ConfigMobile;
import com.norrelio.adapi.config.ConfigNFC;
import com.norrelio.adapi.config.ConfigTime;
import com.norrelio.adapi.config.ConfigWifi;
import com.norrelio.adapi.servlet.hardware.HardwareServices;
import com.norrelio.compat.media.AudioManagerCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.WifiManagerCompat;

import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

    @Override
    public final void contextInitialized(ServletContextEvent sce) {
        // If this attribute is absent, applicationContext is null and the first getSystemService
        // call below throws NullPointerException.
        Context applicationContext =
            (Context) sce.getServletContext()
                .getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");

        ISignageService signageService =
            (ISignageService) sce.getServletContext()
                .getAttribute("adapi.servlet.attr.SIGNAGE_SERVICE");

        ConfigAudio.lock = new ReentrantReadWriteLock();
        AudioManager audioManager =
            (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service leaves ConfigAudio.audioManager null instead of wrapping a null
        // manager.
        ConfigAudio.audioManager =
            audioManager == null ? null : new AudioManagerCompat(audioManager);

        ConfigEthernet.signageService = signageService;
        ConfigEthernet.ethernetManager = EthernetManagerCompat.create(applicationContext);

        ConfigWifi.signageService = signageService;
        ConfigWifi.wifiManager = WifiManagerCompat.from(applicationContext);

        HardwareServices.signageService = signageService;

        ConfigMobile.context = applicationContext;
        ConfigMobile.lock = new ReentrantReadWriteLock();
        ConfigMobile.telephonyManager =
            (TelephonyManager) ConfigMobile.context.getSystemService(Context.TELEPHONY_SERVICE);

        ConfigTime.context = applicationContext;
        ConfigTime.lock = new ReentrantReadWriteLock();
        // Fills a cache keyed by the lower-cased ID with the original ID as the value, so
        // "europe/berlin" leads to "Europe/Berlin" for case-insensitive lookups.
        String[] allTimezoneIds = TimeZone.getAvailableIDs();
        for (int i = 0; i < allTimezoneIds.length; ++i) {
            ConfigTime.cache.put(allTimezoneIds[i].toLowerCase(), allTimezoneIds[i]);
        }

        ConfigDebug.context = applicationContext;
        ConfigDebug.lock = new ReentrantReadWriteLock();

        ConfigLED.context = applicationContext;
        ConfigLED.lock = new ReentrantReadWriteLock();

        ConfigNorreLioCare.context = applicationContext;
        ConfigNorreLioCare.lock = new ReentrantReadWriteLock();

        ConfigGlobalProxy.lock = new ReentrantReadWriteLock();
        ConfigGlobalProxy.context = applicationContext;

        ConfigNFC.context = applicationContext;
        ConfigNFC.lock = new ReentrantReadWriteLock();
        // The NFC flag is fixed at start-up from whether the device reports the named system
        // feature.
        ConfigNFC.enabled =
            applicationContext.getPackageManager()
                .hasSystemFeature("android.hardware.nfc.keyboard");
    }

    /**
     * Nothing is released, so the static fields set above keep their references after shutdown.
     */
    @Override
    public final void contextDestroyed(ServletContextEvent sce) {
    }
}
