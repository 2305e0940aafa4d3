/*
 * Exposes a file manager service over HTTP: each request passes an access-token check, then a POST
 * or GET with exactly one path segment is routed to an IFileManager call, and that call's JSON
 * text reply is sent back unchanged. Request fields come from the parsed JSON body, plus any
 * multipart form fields that openFileField collects up to the first matching file part. For an
 * upload, the service first records the metadata and its reply supplies the id and expected size.
 * The bytes are then written through a descriptor from openFile, and a second update call reports
 * the result.
 */
package com.norrelio.adapi.servlet.file;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.norrelio.adapi.IFileManager;
import com.norrelio.adapi.servlet.AdapiServlet;


import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerServlet extends AdapiServlet {

	/**
	 * Walks the multipart parts in order, storing each form field's first value (at most 1024
	 * bytes, decoded as UTF-8) in fields. It returns the open stream of the first file part whose
	 * whole name matches the regex and leaves the parts after it unread. With a null pattern it
	 * returns no stream and only collects the remaining form fields; it returns null when the
	 * iterator is null or runs out.
	 */
	public static InputStream openFileField(FileItemIterator fileItems, JSONObject fields, String fileFieldPattern) throws IOException, FileUploadException, JSONException {
		while (fileItems != null && fileItems.hasNext()) {
			FileItemStream fileItem = fileItems.next();

			String fieldName = fileItem.getFieldName();
			if (fieldName == null) {
			} else if (fileItem.isFormField()) {
				// Since fields may already hold the JSON body, a body value wins over a form field
				// of the same name, and a repeated form field keeps its first value.
				if (!fields.has(fieldName)) {
					try (InputStream stream = fileItem.openStream()) {
						fields.put(fieldName, CharStreams.toString(new InputStreamReader(ByteStreams.limit(stream, 1024), "UTF-8")));
					}
				}
			} else if (fileFieldPattern != null && fieldName.matches(fileFieldPattern)) {
				return fileItem.openStream();
			}
		}

		return null;
	}

	@Override
	public final void handleRequest(NorreLioRequest req) throws RemoteException, IOException, ServletException, FileUploadException, JSONException {
		if (!hasAccessToken(req.accessToken)) {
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
		String method = request.getMethod();
		List<String> pathSegments = req.getPathSegments();
		FileItemIterator fileItems = req.fileItems;
		// Without a JSON body an empty object is used, so the service calls still receive an
		// object, possibly holding only form fields.
		JSONObject fields = req.body != null ? req.body : new JSONObject();

		if (method.equals("POST") && pathSegments.size() == 1) {
			String action = pathSegments.get(0);
			switch (action) {
			case "new":
			case "insert":
				// 'new' takes the first file part of any name, while 'insert' takes only a part
				// named exactly 'data'; form fields sent before that part go into the metadata
				// passed to insert.
				try (InputStream stream = openFileField(fileItems, fields, action.equals("new") ? ".*" : "data")) {
					String responseText = fileManager.insert(fields.toString());
					String uuid = null;
					long size = 0;
					// getString runs before getLong, so a reply with an id but no fileSize leaves
					// uuid set and size at 0, which selects the copy-everything branch below.
					try {
						JSONObject response = new JSONObject(responseText);
						uuid = response.getString("id");
						size = response.getLong("fileSize");
					} catch (Exception e) {
						// incomplete response: keep the defaults
					}
					if (stream != null && uuid != null) { // file field specified
						JSONObject updateFields = new JSONObject().put("id", uuid);
						try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fileManager.openFile(uuid, "wt"))) {
							// With a known size, at most size bytes are written, so size 100 and a
							// 150-byte part writes 100 bytes. Otherwise the whole part is copied
							// and the real byte count is sent as fileSize.
							if (size > 0 || fields.has("fileSize")) {
								ByteStreams.copy(ByteStreams.limit(stream, size), out);
							} else {
								updateFields.put("fileSize", ByteStreams.copy(stream, out));
							}
							// This runs after the copy because the part's stream is usable only
							// until the iterator advances; it gathers form fields sent after the
							// file part.
							openFileField(fileItems, updateFields, null);
						} finally {
							// Runs even if the copy throws, and its reply replaces the one from
							// insert.
							responseText = fileManager.update(updateFields.toString());
						}
					}
					req.sendText(responseText);
				}
				return;
			case "update":
				try (InputStream stream = openFileField(fileItems, fields, "data")) {
					String responseText = fileManager.update(fields.toString());
					String uuid = null;
					long size = 0;
					try {
						JSONObject response = new JSONObject(responseText);
						uuid = response.getString("id");
						size = response.getLong("fileSize");
					} catch (Exception e) {
						// incomplete response: keep the defaults
					}
					if (stream != null && uuid != null) { // file field specified
						JSONObject updateFields = new JSONObject().put("id", uuid);
						try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fileManager.openFile(uuid, "w"))) {
							FileChannel channel = out.getChannel();
							// The defaults are seek 0 and truncate true, and seek must lie within
							// the file's current length.
							long seek = fields.optLong("seek", 0);
							boolean truncateOnSeek = fields.optBoolean("truncate", true);
							if (seek < 0 || seek > channel.size()) {
								throw new IOException("seek beyond the range of the transferred file");
							} else if (seek >= size) {
								channel.truncate(size);
							} else {
								channel.truncate(truncateOnSeek ? seek : size);
								channel.position(seek);
								ByteStreams.copy(ByteStreams.limit(stream, Math.max(0, size - seek)), out);
							}
							openFileField(fileItems, updateFields, null);
						} finally {
							responseText = fileManager.update(updateFields.toString());
						}
					}
					req.sendText(responseText);
				}
				return;
			case "delete":
				req.sendText(fileManager.delete(fields.toString()));
				return;
			case "deleteAll":
				req.sendText(fileManager.deleteAll(fields.toString()));
				return;
			case "query":
				req.sendText(fileManager.query(fields.toString()));
				return;
			case "list":
			case "find":
				req.sendText(fileManager.find(fields.toString()));
				return;
			default:
				if (action.startsWith("id_")) {
					// The path segment itself becomes the id, replacing any id in the body, and a
					// file part of any name is accepted; the write follows the same seek rules as
					// 'update'.
					fields.put("id", action);
					try (InputStream stream = openFileField(fileItems, fields, ".*")) {
						String responseText = fileManager.update(fields.toString());
						String uuid = null;
						long size = 0;
						try {
							JSONObject response = new JSONObject(responseText);
							uuid = response.getString("id");
							size = response.getLong("fileSize");
						} catch (Exception e) {
							// incomplete response: keep the defaults
						}
						if (stream != null && uuid != null) { // file field specified
							JSONObject updateFields = new JSONObject().put("id", uuid);
							try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fileManager.openFile(uuid, "w"))) {
								FileChannel channel = out.getChannel();
								long seek = fields.optLong("seek", 0);
								boolean truncateOnSeek = fields.optBoolean("truncate", true);
								if (seek < 0 || seek > channel.size()) {
									throw new IOException("seek beyond the range of the transferred file");
								} else if (seek >= size) {
									channel.truncate(size);
								} else {
									channel.truncate(truncateOnSeek ? seek : size);
									channel.position(seek);
									ByteStreams.copy(ByteStreams.limit(stream, Math.max(0, size - seek)), out);
								}
								openFileField(fileItems, updateFields, null);
							} finally {
								responseText = fileManager.update(updateFields.toString());
							}
						}
						req.sendText(responseText);
					}
					return;
				}
			}
		} else if (method.equals("GET") && pathSegments.size() == 1) {
			String action = pathSegments.get(0);
			if (action.startsWith("id_")) {
				fields.put("id", action);
				req.sendText(fileManager.query(fields.toString()));
				return;
			}
		}
		// Any other method, segment count or action ends here.
		throw new ServletException("FileManagerServlet does not support " + method + " " + request.getPathInfo());
	}
}
