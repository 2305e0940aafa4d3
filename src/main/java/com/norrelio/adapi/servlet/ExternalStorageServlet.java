/*
 * Serves files from the device's external storage over HTTP GET and HEAD. handleRequest checks
 * that remote clients hold an access token, takes the last part of the URL path, URL-decodes it
 * and hands it to serveFile. serveFile resolves that path under the external storage directory and
 * answers 404 when it leaves that directory or is not a regular file. It then sets Last-Modified,
 * Content-Length and Content-Location headers, and for GET it also streams the file's bytes.
 */
package com.norrelio.adapi.servlet;

import android.os.Environment;
import android.util.Log;

import java.net.URLDecoder;
import java.util.TimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExternalStorageServlet extends AdapiServlet {

	public ExternalStorageServlet() {
	}

	public static void serveFile(String path, NorreLioRequest request)
	{
		String requestMethod = request.request.getMethod().toUpperCase();
		Log.i("ExternalStorageServlet", requestMethod + " " +path);
		// HEAD gets the same headers as GET but no body; any other method ends with 405.
		boolean contentless = false;
		if (requestMethod.equals("HEAD")) {
			contentless = true;
		} else if (!requestMethod.equals("GET")) {
			request.response.setStatus(405);
			return;
		}
		File externalDir=  Environment.getExternalStorageDirectory();
		Log.d("ExternalStorageServlet","external path:"+externalDir.getAbsolutePath());

		File target = new File(externalDir,path);
		// Reject paths that escape the external storage directory
		try {
			// Appending the separator also gives 404 for the storage directory itself and for
			// sibling directories whose names start with the same prefix.
			if (!target.getCanonicalPath().startsWith(externalDir.getCanonicalPath() + File.separator)) {
				request.response.setStatus(404);
				return;
			}
		} catch (IOException ex) {
			request.response.setStatus(404);
			return;
		}
		if (!target.exists() || !target.isFile()) {
			request.response.setStatus(404);
			return;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Anything after a '+' in the formatted date is dropped before it is sent.
		request.response.setHeader("Last-Modified", dateFormat.format(target.lastModified()).split("\\+")[0]);
		request.response.setHeader("Content-Length", String.valueOf(target.length()));
		request.response.setHeader("Content-Location", target.toURI().toString());
		// The headers are already set, so a HEAD request ends here with the length and date but no
		// content.
		if (contentless) {
			return;
		}
		FileInputStream in = null;
		try{
			in = new FileInputStream(target);
			OutputStream out = request.response.getOutputStream();
			byte[] buf = new byte[4096];
			int s;
			// read returns -1 only at end of stream, and the bytes are copied in chunks of up to
			// 4096.
			while ((s = in.read(buf)) >= 0) {
				out.write(buf, 0, s);
			}
			in.close();
			out.close();
		}catch (IOException ex) {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignored) {
			}
			// A failure while opening or copying the file closes the input and reports 500.
			request.response.setStatus(500);

		} 
	}

	@Override
	public final synchronized void handleRequest(NorreLioRequest request) throws UnsupportedEncodingException, MalformedURLException {
		Log.d("ExternalStorageServlet","Get Contents");
		// Local clients skip the access token check.
		if (!request.isLocalClient()) {
			if (!AdapiServlet.hasAccessToken(request.accessToken)) {
				request.response.setStatus(403);
				return;
			}
		}
		URL url = new URL(request.request.getRequestURL().toString());
		// With a limit of 4, the last element keeps any further slashes: for /a/b/docs/x.txt it is
		// "docs/x.txt", which is then decoded and prefixed with '/'.
		String[] pathparts = url.getPath().split("/", 4);
		Log.d("ExternalStorageServlet","================================="+url.getPath());
		if(pathparts != null && pathparts.length>1)
		{
			String path = URLDecoder.decode(pathparts[pathparts.length-1],"UTF-8");
			Log.d("ExternalStorageServlet","Get url:"+path);
			serveFile("/"+path,request);
		}else
		{
			request.response.setStatus(500);
		}
	}
}
