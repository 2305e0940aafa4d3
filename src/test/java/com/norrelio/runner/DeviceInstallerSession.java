package com.norrelio.runner;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part of an install session, which Robolectric only records: the APKs written to
 * the session are kept, and a commit installs them (DevicePackageInstaller.install).
 */
@Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
public class DeviceInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private final List<File> apks = new ArrayList<>();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        OutputStream recorded = super.openWrite(name, offsetBytes, lengthBytes);
        File dir = Files.createTempDirectory("session").toFile();
        File apk = new File(dir, name);
        apks.add(apk);
        return new FilterOutputStream(new FileOutputStream(apk)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                recorded.close();
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
            throw new SecurityException("OutputStream still open");
        }
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        DevicePackageInstaller.install(sessionId, new ArrayList<>(apks), statusReceiver);
    }
}
