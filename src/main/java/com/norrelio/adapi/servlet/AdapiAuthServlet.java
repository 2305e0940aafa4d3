/*
 * Serves an access-token endpoint. handleRequest accepts only the "token" function, passes the
 * JSON body to issueToken, and sends the resulting JSON with status 400 if it holds an "error"
 * key, else 200. issueToken branches on grant_type. The password grant delegates to the
 * authentication service's requestGrant. The client-credentials grant checks the service's
 * clientCredentials map and keeps one token per client id in its accessTokens map. init must run
 * before any request, since both grants cast the manager it stores to AuthenticationService.
 */
package com.norrelio.adapi.servlet;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.console.AuthenticationService;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the REST interface of access tokens.
 *
 * Function "token", with a JSON body such as
 *    { grant_type: "password", username:"user", password:"pass" }
 *    { grant_type: "client_credentials", client_id:"user", client_secret:"pass" }
 */
public class AdapiAuthServlet extends AdapiServlet {
    /**
     * Both grant paths cast this to AuthenticationService, so any other IAuthenticationManager
     * implementation makes issueToken throw ClassCastException.
     */
    public IAuthenticationManager authManager;

    public AdapiAuthServlet() {
        super();
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void init(ServletConfig theConfig) throws ServletException {
        authManager = (IAuthenticationManager) ManagerFactory.getAuthenticationManager();

        super.init(theConfig);
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest norrelioRequest) throws Exception {
        String action=norrelioRequest.getFunctionName();
        if(action.equals("token")) {
            JSONObject json = issueToken(norrelioRequest.body);
            // Status is chosen solely by the presence of an "error" key, so every error issueToken
            // produces maps to 400.
            if (JSONUtil.getStringOrNull("error", json) != null)
                norrelioRequest.response.setStatus(400);
            else {
                norrelioRequest.response.setStatus(200);
                // a successful token response must not be stored by caches
                norrelioRequest.noStore=true;
            }
            norrelioRequest.sendJson(json);
        }
        else{
            // Status is set before throwing, so the response already carries 400 when the
            // exception leaves this method.
            norrelioRequest.response.setStatus(400);
            throw new Exception(action+" not supported.");
        }
    }

    /**
     * Never returns null. The result holds either access_token, token_type and expires_in, or
     * error with an optional retry_timeout. A missing grant_type and an unrecognized one both give
     * unsupported_grant_type.
     */
    public final JSONObject issueToken(JSONObject json) throws JSONException {
        String grantType = JSONUtil.getStringOrNull("grant_type", json);
        if (grantType == null) {
            JSONObject response = new JSONObject();
            response.put("error", "unsupported_grant_type");
            return response;
        }

        ///////////////// Resource Owner Password Credentials Grant ///////////////////
        if (grantType.equals("password")) {
            JSONObject response = new JSONObject();

            String userName = JSONUtil.getStringOrNull("username", json);
            String password = JSONUtil.getStringOrNull("password", json);
            // A missing username or password yields invalid_client without calling the service.
            if(userName!=null && password!=null) {
                IAuthenticationManager.GrantResult gr =((AuthenticationService)authManager).requestGrant(userName, password);
                IAuthenticationManager.AccesstokenInfo accessToken = gr.accessTokenInfo;
                if (accessToken != null) {
                    response.put("access_token", accessToken.m_accesstoken);
                    response.put("token_type", "Bearer");
                    response.put("expires_in", "");
                } else {
                    response.put("error", "invalid_client");
                    // Rounds retryTimeout up to whole thousands: 1500 gives (1500+999)/1000 = 2,
                    // and 1 gives 1. Zero or a negative value leaves the field out.
                    if(gr.retryTimeout>0) response.put("retry_timeout", (gr.retryTimeout+999)/1000);
                }
            }
            else{
                response.put("error", "invalid_client");
            }
            return response;
        }
        ///////////////// Client Credentials Grant ///////////////////
        if (grantType.equals("client_credentials")) {
            JSONObject response = new JSONObject();

            // both the misspelled "client_secrete" and "client_secret" are accepted, the latter wins
            String clientId = JSONUtil.getStringOrNull("client_id", json);
            String clientSecret = JSONUtil.getStringOrNull("client_secrete", json);
            String clientSecret2 = JSONUtil.getStringOrNull("client_secret", json);
            if(clientSecret2 != null) clientSecret = clientSecret2;

            if(clientId!=null && clientSecret!=null) {
                IAuthenticationManager.ClientCredential clientCredential = new IAuthenticationManager.ClientCredential();
                clientCredential.clientId = clientId;
                clientCredential.clientSecret = clientSecret;
                AuthenticationService authService = (AuthenticationService) authManager;
                IAuthenticationManager.GrantResult gr;
                // Locking the service makes the credential lookup and the check-then-put on
                // accessTokens one step for all code that also synchronizes on it.
                synchronized (authService) {
                    gr = new IAuthenticationManager.GrantResult();
                    // The id must be registered and the secret must equal the stored one exactly.
                    // Otherwise gr.accessTokenInfo stays null and invalid_client follows.
                    if (authService.clientCredentials.containsKey(clientCredential.clientId)
                            && clientCredential.clientSecret.equals(authService.clientCredentials.get(clientCredential.clientId))) {
                        // reuse the client's existing token, or issue a new one
                        IAuthenticationManager.AccesstokenInfo info;
                        // An existing entry is reused only if it is an AccesstokenInfoClient. Any
                        // other token kind under the same key is replaced by a new client token.
                        if (authService.accessTokens.containsKey(clientCredential.clientId)
                                && authService.accessTokens.get(clientCredential.clientId) instanceof IAuthenticationManager.AccesstokenInfoClient) {
                            info = (IAuthenticationManager.AccesstokenInfoClient) authService.accessTokens.get(clientCredential.clientId);
                        } else {
                            info = new IAuthenticationManager.AccesstokenInfoClient();
                            // The token value is computed from the client id alone; the secret
                            // plays no part in it.
                            info.m_accesstoken = AuthenticationService.md5Hash(clientCredential.clientId);
                            new Date();
                            authService.accessTokens.put(clientCredential.clientId, info);
                        }
                        gr.accessTokenInfo = info;
                    }
                }

                IAuthenticationManager.AccesstokenInfo accessToken = gr.accessTokenInfo;
                if (accessToken != null) {
                    response.put("access_token", accessToken.m_accesstoken);
                    response.put("token_type", "Bearer");
                    response.put("expires_in", "");
                } else {
                    response.put("error", "invalid_client");
                    // gr is freshly built above and this method never sets its retryTimeout, so
                    // this field depends only on GrantResult's initial value.
                    if(gr.retryTimeout>0) response.put("retry_timeout", (gr.retryTimeout+999)/1000);
                }
            }
            else{
                response.put("error", "invalid_client");
            }
            return response;
        }

        // Reached for any grant_type other than "password" or "client_credentials".
        JSONObject response = new JSONObject();
        response.put("error", "unsupported_grant_type");
        return response;
    }
}
