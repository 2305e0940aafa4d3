/*
 * Launches the storage-adoption screen from StorageManagerCompat and finishes at once, ignoring
 * any failure to build or start the intent.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrelio.compat.storage.StorageManagerCompat;

import java.text.SimpleDateFormat;

public class FormatExpansionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleDateFormat dateFormat = USBService.timestampFormat;
        try {
            StorageManagerCompat storageManager =
                    StorageManagerCompat.from(this);
            Intent intent = storageManager.createAdoptMediaIntent(
                    true, null);
            // FLAG_ACTIVITY_FORWARD_RESULT hands any result of the launched screen to whoever
            // started this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } catch (Exception ex) {}
        // Runs whether or not the launch succeeded, so this activity never stays on screen.
        finish();
    }
}
