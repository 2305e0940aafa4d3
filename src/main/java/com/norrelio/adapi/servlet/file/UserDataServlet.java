/*
 * Serves the file manager's stored files under /user-data for HEAD and GET. The request path is
 * looked up with findByPath, and the returned JSON metadata fills the response headers; for GET
 * the content is then streamed from a descriptor returned by openFileWithTemplate. Local clients
 * need no access token, while all others must present one.
 */
package com.norrelio.adapi.servlet.file;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.common.io.ByteStreams;
import com.norrelio.adapi.IFileManager;
import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.webkit.MimeTypeMapCompat;

import java.time.OffsetDateTime;

import java.io.FileInputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataServlet extends AdapiServlet {

	@Override
	public final void handleRequest(NorreLioRequest req) throws RemoteException, ServletException, JSONException {
		if (!req.isLocalClient() && !hasAccessToken(req.accessToken)) {
			req.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			req.sendError("ACCESSVIOLATION");
			return;
		}
		IFileManager fileManager = signageService.getFileManager();
		if (fileManager == null) {
			req.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("FileManagerService disconnected");
		}

		HttpServletRequest request = req.request;
		// For example, path info '/img/a.png' gives '/user-data/img/a.png'; with no path info the
		// bare '/user-data' is looked up.
		String method = request.getMethod(), entrypoint = "/user-data";
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
			entrypoint = entrypoint + pathInfo;
		}
		switch (method) {
		case "HEAD":
		case "GET":
			String itemInfo = fileManager.findByPath(entrypoint);
			// The service answers with the text 'null' for an unknown path, which yields a 404
			// with no body.
			switch (itemInfo) {
			case "null":
				req.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			default:
				JSONObject itemInfoObject = new JSONObject(itemInfo);
				String uuid = itemInfoObject.getString("id");
				String eTag = itemInfoObject.optString("etag", null);
				String mimeType = itemInfoObject.optString("mimeType", null);
				String charset = itemInfoObject.optString("charset", null);
				String modifiedDate = itemInfoObject.optString("modifiedDate", null);
				long fileSize = itemInfoObject.optLong("fileSize", 0);
				boolean template = itemInfoObject.optBoolean("template", false);
				Uri url = fileManager.getUri(uuid);

				// Template items get no ETag, Last-Modified or Content-Length, and their content
				// is copied whole instead of being cut to fileSize.
				if (eTag != null && !template) {
					req.response.setHeader("ETag", eTag);
				}

				// A missing or empty mimeType is guessed from the path's extension, then falls
				// back to application/octet-stream.
				if (mimeType == null || mimeType.isEmpty()) {
					mimeType = MimeTypeMapCompat.getMimeType(entrypoint);
					if (mimeType == null) {
						mimeType = "application/octet-stream";
					}
				}
				if (charset != null && !charset.isEmpty()) {
					req.response.setHeader("Content-Type", mimeType + "; charset=" + charset);
				} else {
					req.response.setHeader("Content-Type", mimeType);
				}

				if (modifiedDate != null && !template) {
					// modifiedDate must be an ISO-8601 date-time with an offset; other text throws
					// before any body is sent.
					req.response.setDateHeader("Last-Modified", OffsetDateTime.parse(modifiedDate).toInstant().toEpochMilli());
				}
				// A missing fileSize counts as 0, so a non-template item without one is announced
				// with Content-Length 0.
				if (fileSize >= 0 && !template) {
					req.response.setHeader("Content-Length", String.valueOf(fileSize));
				}
				if (url != null) {
					req.response.setHeader("Content-Location", url.toString());
				}

				// HEAD stops after the headers.
				if (method.equals("GET")) {
					try (FileInputStream streamIn = new ParcelFileDescriptor.AutoCloseInputStream(fileManager.openFileWithTemplate(uuid, "r", charset, template)); OutputStream streamOut = req.response.getOutputStream()) {
						if (template) {
							ByteStreams.copy(streamIn, streamOut);
						} else {
							// At most fileSize bytes are sent, so the body never exceeds the
							// announced Content-Length.
							ByteStreams.copy(ByteStreams.limit(streamIn, Math.max(0, fileSize)), streamOut);
						}
					} catch (Exception e) {
						// headers are already set; report the failed transfer without the file's length
						if (!req.response.isCommitted()) {
							// Status and length can change only while the response is uncommitted;
							// either way the failure is rethrown.
							req.response.setContentLength(-1);
							req.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
						throw new ServletException("Failed to send " + entrypoint, e);
					}
				}
				return;
			}
		// HEAD and GET never fall through to this point because every inner branch returns or
		// throws.
		default:
			throw new ServletException("UserDataServlet does not support " + method + " " + request.getPathInfo());
		}
	}
}
