package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificates and key store (SCEP against the stand-in), users and admin password. */
@RunWith(RobolectricTestRunner.class)
public class RestSecurityTest extends JobTest {
    private JSONObject awaitCertificate(String name) throws Exception {
        return awaitState("/v2/security/certs/query", name, "ENROLLING|SYNCING");
    }

    @Test
    public void certificatesAreEnrolledAndStored() throws Exception {
        provision();
        Server[] server = new Server[1];
        String[] scep = startScep(server, null, false);
        String provider = "\"url\":\"" + scep[0] + "\",\"fingerprint\":\"" + scep[1] + "\",\"fingerprintAlgorithm\":\"SHA-256\"";
        try {
            JSONObject inserted = new JSONObject(post("/v2/security/certs/insert",
                    "{\"name\":\"client\",\"provider\":{\"type\":\"SCEP\"," + provider + "}}").body);
            assertEquals("RESET", inserted.getString("state"));
            assertEquals("ENROLLING", new JSONObject(post("/v2/security/certs/enroll", "{\"name\":\"client\"}").body).getString("state"));
            JSONObject certificate = awaitCertificate("client");
            assertEquals(certificate.toString(), "ENROLLED", certificate.getString("state"));
            JSONObject stored = certificate.getJSONObject("details").getJSONArray("keystore").getJSONObject(0);
            assertEquals("CN=SCEP stand-in CA", stored.getString("issuer"));
            assertEquals("IN_USE", stored.getString("status"));

            // the web server's key is the app's own
            assertTrue(post("/v2/system/keystore/list", "{\"usage\":\"APP\"}").body.contains("\"alias\":\"HttpService\""));

            post("/v2/security/certs/delete", "{\"name\":\"client\"}");
            turnUntil(30000, () -> post("/v2/security/certs/list", "{}").body.equals("[]"));
            assertEquals("[]", post("/v2/security/certs/list", "{}").body);
        } finally {
            server[0].stop();
        }
    }

    @Test
    public void certificateErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/security/certs/list", "application/json", "{}", null));
        assertError("Exception: CertificateManagerServlet does not support POST /nope", post("/v2/security/certs/nope", "{}"));
        assertError("Exception: CertificateManagerServlet does not support GET /list",
                Device.http("GET", "/v2/security/certs/list", null, null, token));
        assertEquals("null", post("/v2/security/certs/enroll", "{\"name\":\"none\"}").body);
        assertEquals("null", post("/v2/security/certs/query", "{}").body);
        // a wrong challenge password is refused by the CA
        Server[] server = new Server[1];
        String[] scep = startScep(server, "secret", false);
        try {
            post("/v2/security/certs/insert", "{\"name\":\"vpn\",\"provider\":{\"type\":\"SCEP\",\"url\":\"" + scep[0]
                    + "\",\"fingerprint\":\"" + scep[1] + "\",\"fingerprintAlgorithm\":\"SHA-256\"}}");
            post("/v2/security/certs/enroll", "{\"name\":\"vpn\",\"password\":\"wrong\"}");
            JSONObject refused = awaitCertificate("vpn");
            assertEquals("ERROR", refused.getString("state"));
            assertTrue(refused.toString(), refused.getJSONObject("details").getJSONObject("taskState").has("error"));
            // on http the CA's fingerprint is required
            post("/v2/security/certs/insert", "{\"name\":\"bare\",\"provider\":{\"type\":\"SCEP\",\"url\":\"" + scep[0] + "\"}}");
            post("/v2/security/certs/enroll", "{\"name\":\"bare\"}");
            assertEquals("fingerprint is required for insecure provider protocol", awaitCertificate("bare")
                    .getJSONObject("details").getJSONObject("taskState").getJSONObject("error").getString("failInfo"));
        } finally {
            server[0].stop();
        }
        assertEquals("[]", post("/v2/system/keystore/list", "{\"usage\":\"OTHER\"}").body);
        assertError("Exception: SystemKeyStoreServlet does not support POST /nope", post("/v2/system/keystore/nope", "{}"));
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/system/keystore/list", "application/json", "{}", null));
    }

    @Test
    public void adminPasswordIsChangedAndUsedToLogIn() throws Exception {
        assertEquals("[{\"name\":\"admin\"}]", Device.http("GET", "/v2/security/users/list", null, null, token).body);
        assertEquals("none", new JSONObject(Device.http("GET", "/v2/security/users/admin", null, null, token).body)
                .getJSONObject("auth").getString("type"));
        JSONObject admin = new JSONObject(post("/v2/security/users/admin", "{\"password\":\"n3wSecret\"}").body);
        assertEquals("password", admin.getJSONObject("auth").getString("type"));
        assertEquals(200, login("n3wSecret").code);
        assertError("invalid_client", login(""));
        // update names the user itself
        post("/v2/security/users/update", "{\"name\":\"admin\",\"password\":\"other\"}");
        assertEquals(200, login("other").code);
        assertEquals("password", new JSONObject(post("/v2/security/users/query", "{\"name\":\"admin\"}").body)
                .getJSONObject("auth").getString("type"));
    }

    @Test
    public void userErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/security/users/list", null, null, null));
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/security/users/list", null, null, "0123456789ABCDEF"));
        post("/v2/security/users/admin", "{\"password\":\"n3wSecret\"}");
        assertError("invalid_client", login("wrong"));
        assertError("Exception: UserManagerServlet does not support POST /nope", post("/v2/security/users/nope", "{}"));
        assertError("Exception: UserManagerServlet does not support GET /query",
                Device.http("GET", "/v2/security/users/query", null, null, token));
        assertError("org.json.JSONException: No value for name", post("/v2/security/users/query", "{}"));
        assertEquals("null", post("/v2/security/users/query", "{\"name\":\"nobody\"}").body);
        assertEquals("null", post("/v2/security/users/update", "{\"name\":\"nobody\",\"password\":\"x\"}").body);
    }
}
