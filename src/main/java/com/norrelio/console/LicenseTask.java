package com.norrelio.console;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.LicenseState;
import com.norrelio.adapi.license.GrantTypeProto;
import com.norrelio.adapi.license.TokenRequestProto;
import com.norrelio.adapi.license.TokenResponseProto;
import com.norrelio.adapi.license.TokenTypeProto;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.JsonStringFunction;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LicenseManagerService's binder calls, chosen by code. Supplier: 3 getInfo (/v2/service/license/
 * status), 1 getDeviceSignature. JSON: 0 applyTransform (activate), 2 processRequest (renew, only
 * while the licence is active); both hand the request, with the body's optional "scope", to the
 * worker and give the status. runWorker is the service's worker thread (AlarmRunnable 0): it
 * reads the stored licence token, then asks the licence server for a token whenever a request is
 * pending. A token counts only when its signature resolves through SigningKeyResolverImpl, it has
 * not expired, its audience is one of the principals the signing key vouches for and its subject
 * is this device's player id.
 */
public final class LicenseTask implements JsonStringFunction.Supplier, JsonStringFunction.FunctionOfJsonObject {
    private static final String TAG = "LicenseManagerService";

    /** The licence token, in LicenseManagerService.prefs. */
    public static final String KEY_LICENSE_TOKEN = "licenseToken";

    public static final int TIMEOUT_MILLIS = 30000;

    public final LicenseManagerService service;
    public final int code;

    public LicenseTask(final LicenseManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object get() throws JSONException {
        switch (code) {
            case 1:
                return service.buildDeviceSignature();
            case 3:
                return service.buildStatusJson();
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final Object apply(final JSONObject args) throws JSONException {
        final String scope = args != null ? args.optString("scope", "") : "";
        synchronized (service.lock) {
            switch (code) {
                case 0:
                    service.state = LicenseState.ACTIVATING;
                    break;
                case 2:
                    if (!service.state.active) {
                        throw new IllegalStateException("licence is not active");
                    }
                    service.state = LicenseState.RENEWING;
                    break;
                default:
                    throw new IllegalArgumentException("unknown code " + code);
            }
            service.pendingValue = scope;
            service.lock.notifyAll();
            return service.buildStatusJson();
        }
    }

    /** Throws unless the token is a licence for this device; an expired one throws ExpiredJwtException. */
    public static Claims verifyToken(final LicenseManagerService service, final String token) {
        final LicenseManagerService.SigningKeyResolverImpl resolver = service.new SigningKeyResolverImpl();
        final Claims claims = Jwts.parserBuilder().setSigningKeyResolver(resolver).build().parseClaimsJws(token).getBody();
        if (!resolver.trustedPrincipals.contains(claims.getAudience())) {
            throw new SecurityException("licence not issued for " + claims.getAudience());
        }
        if (!Objects.equals(claims.getSubject(), BuildCompat.ADAPI.getDefaultUuid(service))) {
            throw new SecurityException("licence issued for another device");
        }
        return claims;
    }

    /** Posts a token request with the device signature; gives the token the server grants. */
    public static String requestToken(final LicenseManagerService service, final String scope) throws Exception {
        if (service.licenseServerUrl == null) {
            throw new IOException("no licence server");
        }
        final TokenRequestProto request = TokenRequestProto.newBuilder()
                .setGrantType(GrantTypeProto.device_signature)
                .setDeviceSignature(service.buildDeviceSignature())
                .setScope(scope)
                .addAllAcceptKeys(service.signingKeys.keySet())
                .build();
        final HttpURLConnection connection = (HttpURLConnection) service.licenseServerUrl.openConnection();
        synchronized (service.lock) {
            if (service.stopped) {
                throw new IOException("service stopped");
            }
            // onDestroy disconnects it
            service.connection = connection;
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!TextUtils.isEmpty(service.clientCredential)) {
                connection.setRequestProperty("Authorization", "Basic " + service.clientCredential);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JsonFormat.printer().print(request).getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("licence server refused the request: HTTP " + status);
            }
            final TokenResponseProto.Builder response = TokenResponseProto.newBuilder();
            try (InputStream in = connection.getInputStream()) {
                JsonFormat.parser().ignoringUnknownFields().merge(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), response);
            }
            if (response.getTokenType() != TokenTypeProto.JWT || response.getAccessToken().isEmpty()) {
                throw new IOException("licence server gave no token");
            }
            return response.getAccessToken();
        } finally {
            connection.disconnect();
            synchronized (service.lock) {
                service.connection = null;
            }
        }
    }

    /** TRIAL without a licence, EXPIRED past its expiry, else ACTIVATED. */
    public static LicenseState stateOf(final Claims claims) {
        if (claims == null) {
            return LicenseState.TRIAL;
        }
        final Date expiration = claims.getExpiration();
        return expiration != null && !expiration.after(new Date()) ? LicenseState.EXPIRED : LicenseState.ACTIVATED;
    }

    public static void runWorker(final LicenseManagerService service) {
        Claims claims = null;
        final String stored = service.prefs.getString(KEY_LICENSE_TOKEN, null);
        if (stored != null) {
            try {
                claims = verifyToken(service, stored);
            } catch (ExpiredJwtException e) {
                claims = e.getClaims();
            } catch (Exception e) {
                Log.e(TAG, "stored licence is not valid", e);
            }
        }
        synchronized (service.lock) {
            service.claims = claims;
            service.state = stateOf(claims);
            service.lock.notifyAll();
        }
        while (true) {
            final String scope;
            synchronized (service.lock) {
                while (!service.stopped && service.pendingValue == null) {
                    long waitMillis = 0;
                    if (service.state == LicenseState.ACTIVATED) {
                        final Date expiration = service.claims.getExpiration();
                        if (expiration != null) {
                            waitMillis = expiration.getTime() - System.currentTimeMillis();
                            if (waitMillis <= 0) {
                                service.state = LicenseState.EXPIRED;
                                continue;
                            }
                        }
                    }
                    try {
                        service.lock.wait(waitMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (service.stopped) {
                    return;
                }
                scope = service.pendingValue;
            }
            String token = null;
            Claims granted = null;
            try {
                token = requestToken(service, scope);
                granted = verifyToken(service, token);
            } catch (Exception e) {
                Log.e(TAG, "licence request failed", e);
            }
            synchronized (service.lock) {
                service.pendingValue = null;
                if (granted != null) {
                    service.claims = granted;
                    service.prefs.edit().putString(KEY_LICENSE_TOKEN, token).commit();
                }
                service.state = stateOf(service.claims);
                service.lock.notifyAll();
            }
        }
    }
}
