/*
 * Gathers diagnostic material into files: pretty-printed ADAPI responses, log files copied from
 * content URIs and from other apps' external storage, and a platform bug report fetched through
 * the device admin. writeBugreport opens the output file and hands its stream to writeAdapiInfo.
 * That method gets a temporary token, runs a fixed list of queryAdapi calls that each append a
 * section through formatJson, then revokes the token. captureBugreport requests a bug report and
 * waits on a BugreportCallbacks monitor until an outcome arrives, a timeout passes or the target
 * directory disappears. Failures are swallowed, so callers must inspect the files themselves.
 */
package com.norrelio.console;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.UserHandle;
import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

abstract class DebugUtil {

    private static final String TAG = "DebugUtil";

    /**
     * Reserializes the text with four-space indentation when it parses to an object or array. A
     * bare value such as 42 parses to an Integer and gives null, and text that fails to parse is
     * caught and also gives null; callers fall back to the raw body on null.
     */
    public static String formatJson(String responseBody) {
        try {
            Object json = new JSONTokener(responseBody).nextValue();
            if (json instanceof JSONObject) {
                return ((JSONObject) json).toString(4);
            }
            if (json instanceof JSONArray) {
                return ((JSONArray) json).toString(4);
            }
        } catch (Exception e) {
            // ignore exceptions
        }

        // Invalid JSON or unsupported type.
        return null;
    }

    /**
     * Copies the content behind a URI into directory under its last path segment, so a path
     * /logs/app.log gives directory/app.log. An existing file of that name is kept and still
     * counts as success, so each URI is copied only once. Any failure, including a URI with no
     * path, is printed and returns false.
     */
    public static boolean collectUriLog(Context context, Uri uri, File directory) {
        try {
            String[] parts = uri.getPath().split("/");
            String name = parts[parts.length - 1];
            File file = new File(directory, name);

            if (file.exists()) {
                Log.i(TAG, "file existed, " + file.getCanonicalPath());
            } else {
                ContentResolver resolver = context.getContentResolver();
                InputStream in = resolver.openInputStream(uri);
                FileUtils.writeStream(in, file.getCanonicalPath(), false);

                Log.i(TAG, "collect logs from uri, " + file.getCanonicalPath());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends a section headed "# ADAPI: " plus the path to writer for the outcome, success or
     * error alike, pretty-printed when the body is JSON and verbatim otherwise. Write failures and
     * exceptions thrown by request are dropped, so a missing section is the only sign of trouble.
     */
    public static void queryAdapi(AdapiClient client, String path, String request, String method, OutputStreamWriter writer) {
        try {
            client.request(path, request, method, new RESTApiCallbackInterface() {
                @Override
                public final void onResponse(int responseCode, String body) {
                    try {
                        String prettyBody = formatJson(body);
                        if (prettyBody == null) {
                            prettyBody = body;
                        }
                        writer.write("# ADAPI: " + path + "\n\n" + prettyBody + "\n\n");
                    } catch (Exception e) {
                        // ignore exceptions
                    }
                }

                @Override
                public final void onError(String body) {
                    try {
                        String prettyBody = formatJson(body);
                        if (prettyBody == null) {
                            prettyBody = body;
                        }
                        writer.write("# ADAPI: " + path + "\n\n" + prettyBody + "\n\n");
                    } catch (Exception e) {
                        // ignore exceptions
                    }
                }
            }, false);
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * A persisted URI that cannot be copied has its read grant released, so later runs no longer
     * list or retry it.
     */
    public static void collectPersistedUriLogs(Context context, File directory) {
        try {
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> persisted = resolver.getPersistedUriPermissions();
            for (int i = 0; i < persisted.size(); ++i) {
                Uri uri = persisted.get(i).getUri();
                if (!collectUriLog(context, uri, directory)) {
                    resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the service app's external files directory by swapping this app's package name for the
     * service's current package name in its own path, so .../<this package>/files becomes
     * .../<service package>/files. It then copies the log subdirectory into directory; a null
     * external directory or a copy failure ends silently.
     */
    public static void collectServiceLogs(Context context, File directory) {
        try {
            File external = context.getExternalFilesDir(null);
            PackageManagerCompat compat = PackageManagerCompat.fromContext(context);
            String servicePackage = compat.toCurrentPackageName("com.norrelio.icareservice");
            File files = new File(external.getPath().replace(context.getPackageName(), servicePackage));
            directory.mkdirs();
            FileUtils.copyFiles(new File(files, "log"), directory);
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * Uses the same path swap for the player app. var/run has its own try so a failure there still
     * lets var/log be copied.
     */
    public static void collectPlayerLogs(Context context, File directory) {
        try {
            File external = context.getExternalFilesDir(null);
            PackageManagerCompat compat = PackageManagerCompat.fromContext(context);
            String playerPackage = compat.toCurrentPackageName("com.norrelio.player");
            File files = new File(external.getPath().replace(context.getPackageName(), playerPackage));

            try {
                FileUtils.copyFiles(new File(files, "var/run"), directory);
            } catch (Exception e) {
                // ignore exceptions
            }

            FileUtils.copyFiles(new File(files, "var/log"), directory);
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * The finally block syncs the descriptor to storage and then closes it, each step guarded
     * separately so a failed sync still closes the stream. Closing happens here because
     * writeAdapiInfo only flushes its writer.
     */
    public static void writeBugreport(File file) {
        FileOutputStream stream = null;
        try {
            file.getParentFile().mkdirs();
            stream = new FileOutputStream(file);
            writeAdapiInfo(stream);
        } catch (Exception e) {
            // ignore exceptions
        } finally {
            if (stream != null) {
                try {
                    stream.getFD().sync();
                } catch (Exception ignored) {
                    // ignore exceptions
                }

                try {
                    stream.close();
                } catch (Exception ignored) {
                    // ignore exceptions
                }
            }
        }
    }

    /**
     * When the manager is an AuthenticationService, a token created under the label DebugUtil
     * authenticates the client; without one the client keeps its default grant. The finally block
     * revokes the token under the same label and flushes the writer without closing it, so the
     * caller keeps ownership of stream.
     */
    public static void writeAdapiInfo(FileOutputStream stream) {
        AuthenticationService service = null;
        String token = null;
        OutputStreamWriter writer = null;

        try {
            AdapiClient client = new AdapiClient();
            // A manager of another type throws here and skips every query; there is then no token
            // to revoke.
            service = (AuthenticationService) ManagerFactory.getManager();
            if (service != null) {
                token = service.createToken("DebugUtil");
            }

            if (token != null) {
                client.accessToken = token;
                client.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
            }

            writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);

            queryAdapi(client, "/v2/system/modelInfo", null, "GET", writer);
            queryAdapi(client, "/v2/system/playerInfo", null, "GET", writer);
            queryAdapi(client, "/v2/system/firmwareInfo", null, "GET", writer);
            queryAdapi(client, "/v2/system/platformInfo", null, "GET", writer);
            queryAdapi(client, "/v2/system/storageInfo", null, "GET", writer);
            queryAdapi(client, "/v2/system/update/info", null, "GET", writer);
            queryAdapi(client, "/v2/system/metadata/list", "{}", "POST", writer);
            queryAdapi(client, "/v2/system/prefs/list", "{}", "POST", writer);
            queryAdapi(client, "/v2/system/keystore/list", "{\"usage\":\"TRUST\",\"fingerprintAlgorithm\":\"SHA256\"}", "POST", writer);
            queryAdapi(client, "/v2/system/keystore/list", "{\"usage\":\"APP\",\"fingerprintAlgorithm\":\"SHA256\"}", "POST", writer);
            queryAdapi(client, "/v2/service/policy", null, "GET", writer);
            queryAdapi(client, "/v2/service/license/status", null, "GET", writer);
            queryAdapi(client, "/v2/android.net.ConnectivityManager/getAllNetworks", "{}", "POST", writer);
            queryAdapi(client, "/v2/android.net.ConnectivityManager/getAllNetworkInterfaces", "{}", "POST", writer);
            queryAdapi(client, "/v2/security/certs/list", "{\"x-unrestricted\":true}", "POST", writer);
            queryAdapi(client, "/v2/schedule/calendars/list", "{\"x-unrestricted\":true}", "POST", writer);
            queryAdapi(client, "/v2/app/solutions/list", "{\"x-unrestricted\":true}", "POST", writer);
            queryAdapi(client, "/v2/task/exportConfiguration", "{}", "POST", writer);
            queryAdapi(client, "/v2/system/logs/query", "{\"type\":\"ADAPI_EVENT_LOG\"}", "POST", writer);
        } catch (Exception e) {
            // ignore exceptions
        } finally {
            // Revokes only a token that was actually created.
            if (service != null && token != null) {
                try {
                    service.revokeToken("DebugUtil", token);
                } catch (Exception ignored) {
                    // ignore exceptions
                }
            }

            if (writer != null) {
                try {
                    writer.flush();
                } catch (Exception ignored) {
                    // ignore exceptions
                }
            }
        }
    }

    /**
     * Requests a platform bug report and copies the shared result into file. The old file is
     * deleted first, and a partial copy is deleted too, so the file exists afterwards only if a
     * report was shared and fully copied. The callbacks are registered before the request so an
     * immediate outcome is not missed.
     */
    public static void captureBugreport(Context context, File file) {
        try {
            File directory = file.getParentFile();
            directory.mkdirs();
            file.delete();

            DeviceAdmin admin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(context);
            BugreportCallbacks callbacks = new BugreportCallbacks();
            admin.addCallbacks(callbacks);

            boolean requested = false;
            try {
                // A request that throws, such as a SecurityException when the admin may not
                // request reports, is handled like a refused one.
                requested = admin.devicePolicyManager.requestBugreport(admin.adminComponent);
            } catch (Exception ignored) {
                // ignore exceptions
            }

            if (requested) {
                // Wait up to five minutes for the result, checking every three seconds.
                for (long waited = 0; waited < 300000; waited += 3000) {
                    // If the target directory is removed while waiting, the capture is abandoned.
                    if (!directory.isDirectory()) {
                        callbacks.finish();
                        break;
                    }

                    boolean done;
                    try {
                        // Reading done under the callbacks' own lock means a notify sent before
                        // wait starts is not lost. wait also returns on timeout, which the outer
                        // loop handles.
                        synchronized (callbacks) {
                            if (!callbacks.done) {
                                callbacks.wait(3000);
                            }
                            done = callbacks.done;
                        }
                    } catch (InterruptedException e) {
                        callbacks.finish();
                        break;
                    }

                    if (done) {
                        break;
                    }
                }
            } else {
                callbacks.finish();
            }

            // finish is a no-op once an outcome has arrived, so the earlier calls are harmless.
            // After a timeout it settles the outcome, so a report shared later is ignored, and
            // removeCallbacks stops further delivery.
            callbacks.finish();
            admin.removeCallbacks(callbacks);
            // Null after a timeout or an abandoned wait as well, in which case nothing is written.
            Uri uri = callbacks.getResultUri();

            if (uri != null) {
                ContentResolver resolver = context.getContentResolver();
                try {
                    InputStream in = resolver.openInputStream(uri);
                    FileUtils.writeStream(in, file.getAbsolutePath(), true);
                } catch (Exception e) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * Records the first bug report outcome. done turns true at most once. Only onBugreportShared
     * sets resultUri, so declined, failed or finished all leave it null. The methods synchronize
     * on this object, which is also the monitor captureBugreport waits on.
     */
    public static class BugreportCallbacks implements DeviceAdmin.Callbacks {
        public boolean done = false;
        public Uri resultUri = null;

        /**
         * Private, so only DebugUtil creates instances; captureBugreport makes one per capture.
         */
        private BugreportCallbacks() {
        }

        /**
         * Lock-task and password events are irrelevant to a bug report and are ignored.
         */
        @Override
        public final void onLockTaskStateChanged() {
        }

        @Override
        public final void onPasswordChanged(UserHandle userHandle) {
        }

        @Override
        public final void onPasswordFailed(UserHandle userHandle) {
        }

        @Override
        public final void onPasswordSucceeded(UserHandle userHandle) {
        }

        @Override
        public final synchronized void onBugreportShared(Uri uri) {
            if (!done) {
                done = true;
                resultUri = uri;
                notify();
            }
        }

        @Override
        public final synchronized void onBugreportSharingDeclined() {
            if (!done) {
                done = true;
                notify();
            }
        }

        @Override
        public final synchronized void onBugreportFailed() {
            if (!done) {
                done = true;
                notify();
            }
        }

        /**
         * captureBugreport calls this on a timeout, an interruption, a refused request or a
         * removed directory. It wakes any waiter and makes a later onBugreportShared drop its URI.
         */
        public final synchronized void finish() {
            if (!done) {
                done = true;
                notify();
            }
        }

        public final synchronized Uri getResultUri() {
            return resultUri;
        }
    }
}
