/*
 * Gates package verification through the RecoverySystemEx framework extension on the extension's
 * reported version, with a separate threshold for the URI form and the JSON form.
 */
package com.norrelio.compat.os;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.RecoverySystemEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public abstract class RecoverySystemCompat {
    public static final int recoveryExVersion = FrameworkExtensionInterfaceCompat
            .getVersion("android.os.RecoverySystemEx");

    /**
     * Runs the extension's check only at or above its threshold and otherwise returns without
     * checking; any exception from the check reaches the caller.
     */
    public static void verifyNorreLioPackage(ContentResolver cr, Uri uri)
            throws GeneralSecurityException, IOException {
        if (recoveryExVersion >= 20220826) {
            RecoverySystemEx.verifyNorreLioPackageCompatibility(cr, uri);
        }
    }

    /**
     * Below its threshold every call throws GeneralSecurityException; otherwise the extension
     * checks the JSON object.
     */
    public static void verifyPackageJson(JSONObject uri) throws GeneralSecurityException {
        if (recoveryExVersion < 20210723) {
            throw new GeneralSecurityException("not implemented");
        }
        RecoverySystemEx.verifyNorreLioPackageCompatibility(uri);
    }
}
