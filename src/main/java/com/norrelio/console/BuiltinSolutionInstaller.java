package com.norrelio.console;

import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Installs SolutionManagerService's built-in solutions: each is a raw resource holding the
 * solution's JSON, as POST app/solutions/insert takes it. One that exists already is updated to
 * it, so its components keep what they have synced.
 */
public class BuiltinSolutionInstaller {
    private static final String TAG = "SolutionManagerService";

    public final SolutionManagerService service;

    public BuiltinSolutionInstaller(final SolutionManagerService service) {
        this.service = service;
    }

    public final void install(final int resourceId) {
        try {
            final JSONObject solution;
            try (InputStream in = service.getResources().openRawResource(resourceId)) {
                solution = new JSONObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            }
            final SolutionAccess_Impl impl = (SolutionAccess_Impl) service.access;
            final JSONObject result = impl.getSolutionByName(solution.optString("name")) == null
                    ? SolutionAccess_Impl.insertFromJson(impl, solution, true)
                    : SolutionAccess_Impl.updateFromJson(impl, solution, true);
            Log.d(TAG, "built-in solution " + solution.optString("name") + (result != null ? " installed" : " not installed"));
        } catch (Exception e) {
            Log.e(TAG, "unable to install built-in solution " + resourceId, e);
        }
    }
}
