/*
 * Relays authenticated certificate requests to the certificate manager from signageService and
 * sends back its string result as text. The access token check comes first, then the manager
 * lookup. Dispatch then accepts only POST with exactly one path segment, and the segment name
 * picks which manager call receives the request body as a string. Anything not matched falls
 * through with the handled flag still false and raises a ServletException naming the method and
 * path.
 */
package com.norrelio.adapi.servlet.security;

import android.os.RemoteException;

import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONObject;

public class CertificateManagerServlet extends AdapiServlet {

	public CertificateManagerServlet() {
	}

	@Override
	public synchronized final void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
		// The token is checked before the manager lookup, so a rejected caller gets 403 even when
		// the service is disconnected.
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(403);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		final ICertificateManager certificate_manager = signageService.getCertificateManager();
		if (certificate_manager == null) {
			// The 500 status is set on the response before the exception is thrown.
			request.response.setStatus(500);
			throw new NullPointerException("CertificateManagerService disconnected");
		}

		final String method = request.request.getMethod();
		final List<String> path = request.getPathSegments();
		// A null body stays null and is handed on as is.
		final String body = request.body == null ? null : request.body.toString();
		boolean method_handled = false;
		switch (method) {
		case "POST":
			switch (path.size()) {
			case 1:
				switch (path.get(0)) {
				// The nine names map as follows: list to getKeyStore, query to getCertificate,
				// insert to insertCertificate, update to getCertificateChain, delete to
				// getPublicKey, enroll to getCertificateAlias, renew to getCertificateInfo, sync
				// to listCertificates and cancel to getSignature.
				case "list":
					method_handled = true;
					request.sendText(certificate_manager.getKeyStore(body));
					break;
				case "query":
					method_handled = true;
					request.sendText(certificate_manager.getCertificate(body));
					break;
				case "insert":
					method_handled = true;
					request.sendText(certificate_manager.insertCertificate(body));
					break;
				case "update":
					method_handled = true;
					request.sendText(certificate_manager.getCertificateChain(body));
					break;
				case "delete":
					method_handled = true;
					request.sendText(certificate_manager.getPublicKey(body));
					break;
				case "enroll":
					method_handled = true;
					request.sendText(certificate_manager.getCertificateAlias(body));
					break;
				case "renew":
					method_handled = true;
					request.sendText(certificate_manager.getCertificateInfo(body));
					break;
				case "sync":
					method_handled = true;
					request.sendText(certificate_manager.listCertificates(body));
					break;
				case "cancel":
					method_handled = true;
					request.sendText(certificate_manager.getSignature(body));
					break;
				}
				break;
			}
			break;
		}
		// An unknown name, such as POST /revoke, or any GET reaches here.
		if (!method_handled) {
			throw new ServletException("CertificateManagerServlet does not support " + method + " " + request.request.getPathInfo());
		}
	}
}
