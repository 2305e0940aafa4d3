/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.app.admin;

import android.content.ComponentName;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface DevicePolicyManagerEx {

    int getLockTaskExFeatures(ComponentName admin);

    void setLockTaskExFeatures(ComponentName admin, int flags);

    String getNetworkInterfaceHardwareAddressEx(ComponentName admin, String interfaceName);

    boolean installWifiCaCert(ComponentName admin, byte[] certBuffer, String alias);

    boolean installWifiKeyPair(ComponentName admin, PrivateKey privateKey, Certificate[] certificates, String alias);

    boolean isPersistLoggingEnabled(ComponentName admin, Bundle options);

    void setPersistLoggingEnabled(ComponentName admin, boolean enabled, Bundle options);

    boolean requestBugreportEx(ComponentName admin, int flags);

    void setUsbPermissionPolicyEx(ComponentName admin, int policy);
}
