/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.os;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public class RecoverySystemEx {

    public static void verifyNorreLioPackageCompatibility(ContentResolver resolver, Uri uri)
            throws GeneralSecurityException, IOException {
    }

    public static void verifyNorreLioPackageCompatibility(JSONObject compatible)
            throws GeneralSecurityException {
    }
}
