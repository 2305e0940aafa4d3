/*
 * Passes the forwarded result code back to the caller as its own result. When that code is not
 * RESULT_OK, turns off device management, the signage launcher and usually the signage service in
 * shared preferences. In every case it then applies policy 7 and closes.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norrelio.compat.pm.PackageManagerCompat;

public class ProvisionActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which is RESULT_CANCELED, so that case takes the disabling
        // branch.
        int forwardResult = getIntent().getIntExtra("FORWARD_RESULT", 0);
        setResult(forwardResult);

        if (forwardResult != RESULT_OK) {
            PackageManagerCompat compat = PackageManagerCompat.fromContext(ProvisionActivity.this);
            String packageName = getPackageName();
            String sku = null;
            try {
                sku = PackageManagerCompat.getMetaDataString(
                        compat.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA),
                        "com.norrelio.metadata.SKU");
            } catch (Exception ignored) {}
            getSharedPreferences("adapi_servlet", 0)
                    .edit()
                    .putBoolean("disableDeviceManagement", true)
                    .putBoolean("disableSignageService", !"platform".equals(sku))
                    .commit();
            getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0)
                    .edit()
                    .putBoolean("disableSignageLauncher", true)
                    .commit();
        }

        SignageServiceApp app = (SignageServiceApp) getApplication();
        // Runs whether or not preferences were written, and after any commits have finished.
        app.applyPolicy(7);

        finish();
    }
}
