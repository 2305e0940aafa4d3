/*
 * Runs the service's one-time startup on a worker thread. It waits for external storage, sets up
 * the device admin, and, when the deviceManagement policy is on and device ownership is held or
 * obtained, applies lock-down policies and grants runtime permissions. That includes grants queued
 * in service.stateCache. It then refreshes the launcher, records the recommended global proxy
 * once, installs OEM CA certificates once, and calls finishStartup. initialized is set only as the
 * last step, so a run that returns early leaves it false.
 */
package com.norrelio.console;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.admin.DevicePolicyApi23;
import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.compat.pm.PackageManagerCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.Map;

/**
 * Holds the owning service and reads and writes its fields directly: initialized, deviceAdmin,
 * stateCache, policy and launcherController.
 */
class SignageService$36
  implements Runnable
{
  public final SignageService service;

  public SignageService$36(SignageService service)
  {
    this.service = service;
  }

  @Override
  public final void run()
  {
    SignageService service = this.service;
    // Makes any run after a completed startup a no-op.
    if (service.initialized) {
      return;
    }

    // Wait up to one minute for the primary external storage to be mounted
    long deadline = SystemClock.uptimeMillis() + 60000L;
    boolean mounted;
    while (true)
    {
      if ("mounted".equals(Environment.getExternalStorageState()))
      {
        mounted = true;
        break;
      }
      // Polls at most every 250 ms until the one-minute deadline. With 100 ms left it sleeps 100
      // ms; on the next pass delay is 0 or less, so the loop exits with mounted false. An
      // unmounted card only logs a warning and startup continues.
      long delay = Math.min(deadline - SystemClock.uptimeMillis(), 250L);
      if (delay > 0L) {
        try
        {
          Thread.sleep(delay);
          continue;
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag so the check below sees it and abandons startup.
          Thread.currentThread().interrupt();
        }
      }
      mounted = false;
      break;
    }
    // Thread.interrupted also clears the flag. Returning here skips everything else and leaves
    // initialized false.
    if (Thread.interrupted()) {
      return;
    }
    if (!mounted) {
      Log.w("SignageService", "primary external storage is not available");
    }

    // deviceAdmin must be assigned here because every later step, including the proxy and
    // certificate steps, uses admin.
    service.deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(service);
    service.deviceAdmin.addCallbacks(service.adminCallbacks);
    DeviceAdmin admin = service.deviceAdmin;

    boolean managed;
    if (service.policy.isEnabled("deviceManagement"))
    {
      // Because of the short-circuit, activation is attempted only when the app is not already
      // device owner.
      managed = admin.isDeviceOwner(admin.adminComponent) || admin.activateDeviceOwner();
      if (!managed)
      {
        // commit writes synchronously. When ownership cannot be obtained, this persists flags that
        // turn off device management and the signage launcher, and the lock-down block below is
        // skipped.
        service.getSharedPreferences("adapi_servlet", 0).edit().putBoolean("disableDeviceManagement", true).commit();
        service.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).edit().putBoolean("disableSignageLauncher", true).commit();
      }
    }
    else
    {
      managed = false;
    }

    if (managed)
    {
      try
      {
        // Integer.MAX_VALUE has every bit set, so all keyguard feature flags are passed. Each
        // policy call swallows its exception so that one refused policy does not stop the rest.
        admin.devicePolicyManager.setKeyguardDisabledFeatures(admin.adminComponent, Integer.MAX_VALUE);
      }
      catch (Exception e) {}
      // This call exists only on API 23 and above.
      if (Build.VERSION.SDK_INT >= 23) {
        try
        {
          DevicePolicyApi23.setDisabled(admin.devicePolicyManager, admin.adminComponent, false);
        }
        catch (Exception e) {}
      }
      try
      {
        admin.policyCompat.setLockTaskFeatures(admin.adminComponent, 47);
      }
      catch (Exception e) {}

      String[] consolePermissions = SignageService.CONSOLE_PERMISSIONS;
      // The counts 8 and 3 are fixed, so CONSOLE_PERMISSIONS and PLAYER_PERMISSIONS must hold at
      // least that many entries or the loops throw ArrayIndexOutOfBoundsException.
      for (int i = 0; i < 8; i++) {
        admin.grantPermission(1, service.getPackageName(), consolePermissions[i]);
      }
      // Grants target the player package name as resolved by PackageManagerCompat rather than the
      // literal name.
      String playerPackage = PackageManagerCompat.fromContext(service).toCurrentPackageName("com.norrelio.player");
      String[] playerPermissions = SignageService.PLAYER_PERMISSIONS;
      for (int i = 0; i < 3; i++) {
        admin.grantPermission(1, playerPackage, playerPermissions[i]);
      }

      // Apply permission grants that were queued before the device admin was ready
      synchronized (service.stateCache)
      {
        for (Object item : service.stateCache.entrySet())
        {
          Map.Entry entry = (Map.Entry)item;
          Pair key = (Pair)entry.getKey();
          Integer value = (Integer)entry.getValue();
          admin.grantPermission(value, (String)key.first, (String)key.second);
        }
        service.stateCache.clear();
      }

      try
      {
        admin.devicePolicyManager.addUserRestriction(admin.adminComponent, "no_system_error_dialogs");
      }
      catch (Exception e) {}
      try
      {
        admin.devicePolicyManager.addUserRestriction(admin.adminComponent, "no_config_screen_timeout");
      }
      catch (Exception e) {}

      // Below API 26, or when the query throws, the token counts as inactive. The token is set
      // only when inactive, so an existing active token is left alone.
      boolean tokenActive;
      try
      {
        if (Build.VERSION.SDK_INT >= 26) {
          tokenActive = admin.devicePolicyManager.isResetPasswordTokenActive(admin.adminComponent);
        } else {
          tokenActive = false;
        }
      }
      catch (Exception e)
      {
        tokenActive = false;
      }
      if (!tokenActive) {
        try
        {
          if (Build.VERSION.SDK_INT >= 26) {
            admin.devicePolicyManager.setResetPasswordToken(admin.adminComponent, DeviceAdmin.resetPasswordToken);
          }
        }
        catch (Exception e) {}
      }
    }

    // The launcher is refreshed whether or not management succeeded.
    service.launcherController.update(0);

    SharedPreferences appSettings = service.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0);
    // Runs only while the key is absent. Even an empty stored value stops recomputation.
    if (!appSettings.contains("recommendedGlobalProxy"))
    {
      ConnectivityManager connectivityManager = admin.connectivityManager;
      ProxyInfoCompat proxy;
      try
      {
        // getGlobalProxy is hidden, so it is looked up by reflection
        Object proxyInfo = connectivityManager.getClass().getMethod("getGlobalProxy").invoke(connectivityManager);
        if (proxyInfo != null)
        {
          proxy = new ProxyInfoCompat(proxyInfo);
          // A proxy with no host that is direct counts as no proxy. Any such case, or a reflection
          // failure, stores "" instead of JSON.
          if (TextUtils.isEmpty(proxy.getHost()) && proxy.isDirect()) {
            proxy = null;
          }
        }
        else
        {
          proxy = null;
        }
      }
      catch (Exception e)
      {
        proxy = null;
      }
      String recommendedProxy = proxy == null ? "" : proxy.toJson().toString();
      appSettings.edit().putString("recommendedGlobalProxy", recommendedProxy).apply();
    }

    // Install the OEM-provided CA certificates once
    SharedPreferences servletPrefs = service.getSharedPreferences("adapi_servlet", 0);
    // The flag is set after both directories are processed, whatever the per-file results, so
    // certificates that failed are not retried.
    if (!servletPrefs.getBoolean("addonCertsInstall", false))
    {
      String oemRoot = System.getenv("OEM_ROOT");
      // The OEM_ROOT environment variable overrides the default "/oem".
      String root = oemRoot == null ? "/oem" : oemRoot;

      File caCertsDir = new File(root, "/etc/security/cacerts");
      if (caCertsDir.isDirectory()) {
        for (File certFile : caCertsDir.listFiles()) {
          if (certFile.isFile())
          {
            boolean installed = false;
            try
            {
              CertificateFactory factory = CertificateFactory.getInstance("X.509");
              InputStream stream = null;
              try
              {
                stream = new FileInputStream(certFile);
                stream = new BufferedInputStream(stream);
                // Each file is parsed as a single X.509 certificate, and its re-encoded bytes are
                // installed. Parse or read errors fall to the outer catch and are logged as
                // failed.
                byte[] encoded = factory.generateCertificate(stream).getEncoded();
                try
                {
                  installed = admin.devicePolicyManager.installCaCert(admin.adminComponent, encoded);
                }
                catch (Exception e) {}
              }
              finally
              {
                if (stream != null) {
                  try
                  {
                    stream.close();
                  }
                  catch (Exception e) {}
                }
              }
            }
            catch (Exception e)
            {
              installed = false;
            }
            Log.i("SignageService", "install " + certFile.getPath() + (installed ? " successfully" : " failed"));
          }
        }
      }

      File wifiCertsDir = new File(root, "/etc/security/wificacerts");
      if (wifiCertsDir.isDirectory()) {
        for (File certFile : wifiCertsDir.listFiles()) {
          if (certFile.isFile())
          {
            // The file name is passed along with the certificate to installWifiCaCert.
            String name = certFile.getName();
            boolean installed = false;
            try
            {
              CertificateFactory factory = CertificateFactory.getInstance("X.509");
              InputStream stream = null;
              try
              {
                stream = new FileInputStream(certFile);
                stream = new BufferedInputStream(stream);
                byte[] encoded = factory.generateCertificate(stream).getEncoded();
                try
                {
                  installed = admin.policyCompat.installWifiCaCert(admin.adminComponent, encoded, name);
                }
                catch (Exception e) {}
              }
              finally
              {
                if (stream != null) {
                  try
                  {
                    stream.close();
                  }
                  catch (Exception e) {}
                }
              }
            }
            catch (Exception e)
            {
              installed = false;
            }
            Log.i("SignageService", "install " + certFile.getPath() + (installed ? " successfully" : " failed"));
          }
        }
      }
      servletPrefs.edit().putBoolean("addonCertsInstall", true).apply();
    }

    // finishStartup runs before initialized is set, so the flag only becomes true once it has
    // returned.
    service.finishStartup();
    service.initialized = true;
  }
}
