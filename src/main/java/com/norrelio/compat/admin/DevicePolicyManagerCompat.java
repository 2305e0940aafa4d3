/*
 * Wraps the platform DevicePolicyManager together with a vendor extension interface and exposes
 * the extension's features behind version checks. The extension version is read once into
 * apiVersion, and the constructor only obtains the extension object when that version is positive.
 * Each feature method first requires the extension object and a per-feature minimum version.
 * Otherwise it returns a neutral fallback of 0, null or false, or does nothing, instead of calling
 * the extension. Callers can therefore invoke these methods on any device without checking support
 * themselves.
 */
package com.norrelio.compat.admin;

import android.app.admin.DevicePolicyManager;
import android.app.admin.DevicePolicyManagerEx;
import android.content.ComponentName;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class DevicePolicyManagerCompat {
   /**
    * Static, so it is read once when the class loads and shared by every instance; a value of 0 or
    * below leaves managerEx null and turns every feature method into its fallback.
    */
   public static final int apiVersion = FrameworkExtensionInterfaceCompat.getVersion("android.app.admin.DevicePolicyManagerEx");
   public final DevicePolicyManager manager;
   public final DevicePolicyManagerEx managerEx;

   public DevicePolicyManagerCompat(DevicePolicyManager manager) {
      DevicePolicyManagerEx ex;
      if(apiVersion > 0) {
         // managerEx may still end up null, which is why each method checks it before use, not
         // just apiVersion.
         ex = (DevicePolicyManagerEx)ProxyUtil.castIfAllInstances(manager, DevicePolicyManagerEx.class);
      } else {
         ex = null;
      }

      this.manager = manager;
      this.managerEx = ex;
   }

   /**
    * Falls back to 0 when the extension object is absent or its version is below the minimum for
    * this feature.
    */
   public final int getLockTaskFeatures(ComponentName admin) {
      if(this.managerEx != null && apiVersion >= 20190906) {
         DevicePolicyManagerEx ex = this.managerEx;
         return ex.getLockTaskExFeatures(admin);
      } else {
         return 0;
      }
   }

   /**
    * Returns null instead of an address when the extension or its required version is missing.
    */
   public final String getNetworkInterfaceHardwareAddress(ComponentName admin, String interfaceName) {
      if(this.managerEx != null && apiVersion >= 20231222) {
         DevicePolicyManagerEx ex = this.managerEx;
         return ex.getNetworkInterfaceHardwareAddressEx(admin, interfaceName);
      } else {
         return null;
      }
   }

   public final boolean installWifiCaCert(ComponentName admin, byte[] certBuffer, String alias) {
      if(this.managerEx != null && apiVersion >= 20200110) {
         DevicePolicyManagerEx ex = this.managerEx;
         return ex.installWifiCaCert(admin, certBuffer, alias);
      } else {
         return false;
      }
   }

   public final boolean installWifiKeyPair(ComponentName admin, PrivateKey privateKey, Certificate[] certificates, String alias) {
      if(this.managerEx != null && apiVersion >= 20200110) {
         DevicePolicyManagerEx ex = this.managerEx;
         return ex.installWifiKeyPair(admin, privateKey, certificates, alias);
      } else {
         return false;
      }
   }

   public final boolean isPersistLoggingEnabled(ComponentName admin, Bundle options) {
      if(this.managerEx != null && apiVersion >= 20211210) {
         DevicePolicyManagerEx ex = this.managerEx;
         return ex.isPersistLoggingEnabled(admin, options);
      } else {
         return false;
      }
   }

   public final boolean requestBugreport(ComponentName admin) {
      if(this.managerEx != null && apiVersion >= 20190312) {
         DevicePolicyManagerEx ex = this.managerEx;
         // The second argument is fixed at 1; callers cannot choose it.
         return ex.requestBugreportEx(admin, 1);
      } else {
         return false;
      }
   }

   /**
    * true only means the extension call was issued; the extension's own outcome is not read.
    */
   public final boolean setLockTaskFeatures(ComponentName admin, int flags) {
      if(this.managerEx != null && apiVersion >= 20190906) {
         DevicePolicyManagerEx ex = this.managerEx;
         ex.setLockTaskExFeatures(admin, flags);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns nothing, so unlike the other setters it gives the caller no sign that an unsupported
    * device skipped the call.
    */
   public final void setPersistLoggingEnabled(ComponentName admin, boolean enabled, Bundle options) {
      if(this.managerEx != null && apiVersion >= 20211210) {
         DevicePolicyManagerEx ex = this.managerEx;
         ex.setPersistLoggingEnabled(admin, enabled, options);
      }
   }

   /**
    * As with setLockTaskFeatures, true reports only that the call was made.
    */
   public final boolean setUsbPermissionPolicy(ComponentName admin, int policy) {
      if(this.managerEx != null && apiVersion >= 20200226) {
         DevicePolicyManagerEx ex = this.managerEx;
         ex.setUsbPermissionPolicyEx(admin, policy);
         return true;
      } else {
         return false;
      }
   }
}
