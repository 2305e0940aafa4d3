/*
 * Describes the "/v2" web application as a fixed table that binds servlet classes to URL patterns.
 * It names ContextListener as the start-up hook that fills the configuration statics the servlets
 * rely on. Some patterns are Android or java.util class names, such as ConnectivityManager or
 * TimeZone; others are short resource paths under /app, /system, /security and similar.
 */
package com.norrelio.adapi.servlet;

import com.norrelio.adapi.servlet.app.SolutionManagerServlet;
import com.norrelio.adapi.servlet.event.NotificationManagerServlet;
import com.norrelio.adapi.servlet.file.FileManagerServlet;
import com.norrelio.adapi.servlet.file.UserDataServlet;
import com.norrelio.adapi.servlet.hardware.UsbDockManagerServlet;
import com.norrelio.adapi.servlet.schedule.CalendarManagerServlet;
import com.norrelio.adapi.servlet.security.CertificateManagerServlet;
import com.norrelio.adapi.servlet.security.UserManagerServlet;
import com.norrelio.adapi.servlet.service.ICareServlet;
import com.norrelio.adapi.servlet.service.LicenseManagerServlet;
import com.norrelio.adapi.servlet.service.ServicePolicyServlet;
import com.norrelio.adapi.servlet.system.LogManagerServlet;
import com.norrelio.adapi.servlet.system.SystemKeyStoreServlet;
import com.norrelio.adapi.servlet.system.SystemMetadataServlet;
import com.norrelio.adapi.servlet.system.SystemPrefsServlet;
import com.norrelio.adapi.servlet.system.SystemUpdateManagerServlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextListener;

public class CoreWebApp implements AdapiWebApp {

    public static final List<ServletMapping> servletMappings =
        Collections.unmodifiableList(Arrays.asList(
            new ServletMapping(AlarmManagerServlet.class, "/android.app.AlarmManager/*"),
            new ServletMapping(BluetoothAdapterServlet.class,
                "/android.bluetooth.BluetoothAdapter/*"),
            new ServletMapping(PackageManagerServlet.class, "/android.content.pm.PackageManager/*"),
            new ServletMapping(UsbManagerServlet.class, "/android.hardware.usb.UsbManager/*"),
            new ServletMapping(ConnectivityManagerServlet.class,
                "/android.net.ConnectivityManager/*"),
            new ServletMapping(EthernetManagerServlet.class,
                "/android.net.ethernet.EthernetManager/*"),
            new ServletMapping(WifiManagerServlet.class, "/android.net.wifi.WifiManager/*"),
            new ServletMapping(StorageManagerServlet.class, "/android.os.storage.StorageManager/*"),
            new ServletMapping(GlobalSettingsServlet.class, "/android.provider.Settings.Global/*"),
            new ServletMapping(SecureSettingsServlet.class, "/android.provider.Settings.Secure/*"),
            new ServletMapping(SystemSettingsServlet.class, "/android.provider.Settings.System/*"),
            new ServletMapping(TelephonyManagerServlet.class,
                "/android.telephony.TelephonyManager/*"),
            new ServletMapping(CalendarServlet.class, "/java.util.Calendar/*"),
            new ServletMapping(LocaleServlet.class, "/java.util.Locale/*"),
            new ServletMapping(TimeZoneServlet.class, "/java.util.TimeZone/*"),
            new ServletMapping(AdapiAppServlet.class,
                "/app/*"),
            new ServletMapping(AdapiAppSettingsServlet.class,
                "/app/settings/*"),
            new ServletMapping(SolutionManagerServlet.class,
                "/app/solutions/*"),
            new ServletMapping(FileManagerServlet.class, "/files/*"),
            new ServletMapping(ExternalStorageServlet.class, "/ext-storage/*"),
            new ServletMapping(HardwareSettingsServlet.class, "/hardware/*"),
            new ServletMapping(UsbDockManagerServlet.class,
                "/hardware/usbdock/*"),
            new ServletMapping(MediaAccessServlet.class, "/media/*"),
            new ServletMapping(AdapiAuthServlet.class,
                "/oauth2/*"),
            new ServletMapping(ScheduleTaskServlet.class, "/schedule/*"),
            new ServletMapping(CalendarManagerServlet.class,
                "/schedule/calendars/*"),
            new ServletMapping(CertificateManagerServlet.class,
                "/security/certs/*"),
            new ServletMapping(UserManagerServlet.class,
                "/security/users/*"),
            new ServletMapping(ICareServlet.class,
                "/service/icare/*"),
            new ServletMapping(LicenseManagerServlet.class,
                "/service/license/*"),
            new ServletMapping(ServicePolicyServlet.class, "/service/policy"),
            new ServletMapping(SystemInfoServlet.class, "/system/*"),
            new ServletMapping(LogManagerServlet.class, "/system/logs/*"),
            new ServletMapping(SystemUpdateManagerServlet.class, "/system/update/*"),
            new ServletMapping(SystemKeyStoreServlet.class, "/system/keystore/*"),
            new ServletMapping(SystemMetadataServlet.class, "/system/metadata/*"),
            new ServletMapping(SystemPrefsServlet.class, "/system/prefs/*"),
            new ServletMapping(TaskServlet.class,
                "/task/*"),
            new ServletMapping(UserDataServlet.class,
                "/user-data/*"),
            new ServletMapping(NotificationManagerServlet.class,
                "/events/*")));

    @Override
    public final String getName() {
        return "/v2";
    }

    @Override
    public final ServletContextListener getContextListener() {
        // Each call creates a new listener. ContextListener has no fields of its own, so every
        // instance behaves alike.
        return new ContextListener();
    }

    @Override
    public final List<ServletMapping> getServletMappings() {
        // Returns the shared list itself, not a copy; attempts to modify it throw
        // UnsupportedOperationException.
        return servletMappings;
    }
}
