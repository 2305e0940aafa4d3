/*
 * Serves previously downloaded files from local storage over HTTP GET or HEAD, using a file table
 * in SQLite to find them. handleRequest requires an access token unless the host is localhost and
 * the caller is on loopback. It then turns the last path segment into a "/user-data/…" key.
 * norrelioDownload looks that key up through getCacheFileInfo, sets the response headers from the
 * record and, for GET, streams the file. handleRequest is synchronized, so calls on one instance
 * run one at a time, including every use of the shared ISO8601FORMAT.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class ContentAccessSevlet extends AdapiServlet {

	final static String TAG="user-data";
	static final boolean DEBUG = false;
	/**
	 * Shared by all requests; norrelioDownload sets its zone to GMT before each parse.
	 */
	private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	
	/**
	 * One completed download record; an empty string means the value is absent, and
	 * norrelioDownload then omits that header.
	 */
	class CacheFileInfo {
		public String eTag;
		public long fileSize;
		public String filePath;
		public String modifiedDate;
		public String mimeType;
		
		public CacheFileInfo(){
			eTag = "";
			fileSize = 0;
			filePath = "";
			modifiedDate = "";
			mimeType = "";
		}
	}
	
	
	/**
	 * The newest matching record comes first because of the descending entryid order. Returns null
	 * when no row matches or on any exception, and closes the cursor and database on both paths.
	 */
	private CacheFileInfo getCacheFileInfo(String downloadPath){
		SQLiteDatabase db = null;
		Cursor result = null;
		try {
			CacheFileInfo info = null; 
			String sql="SELECT * FROM files WHERE downloadPath=? AND completed > 0 ORDER BY entryid DESC";
			db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			result = db.rawQuery(sql,new String[] { downloadPath });
			if(result.getCount()>0){
				//possibly have a partial download record 
				result.moveToNext();
				int completed = result.getInt(result.getColumnIndex("completed"));
				// Repeats the query's completed > 0 filter for the row that was read.
				if(completed  > 0){
					info = new CacheFileInfo ();
					info.eTag = result.getString(result.getColumnIndex("etag"));
					info.fileSize = result.getLong(result.getColumnIndex("fileSize"));
					String id =  result.getString(result.getColumnIndex("id"));
					// The cached file is named by the row's id inside the app's external files
					// directory.
					String filepath = new File(context.getExternalFilesDir(null),id).getAbsolutePath();
					info.filePath = filepath;
					info.modifiedDate =   result.getString(result.getColumnIndex("modifiedDate"));
					info.mimeType = result.getString(result.getColumnIndex("mimeType"));
				}			
			}
			result.close();
			db.close();
			return info;
		
		
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		if (result!=null) result.close();
		if (db!=null) db.close();		
		return null;
	}
	
	
	private void norrelioDownload(String downloadPath, NorreLioRequest R) {
		try {
			String method = R.request.getMethod().toUpperCase();
			boolean headonly = false;
			Log.i(TAG, method+" "+downloadPath);
			if (method.equals("HEAD")) {
				headonly = true;
			
			} else if (!method.equals("GET")) {
				R.response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
		
			CacheFileInfo fileinfo = getCacheFileInfo(downloadPath);
			if (fileinfo != null) {
				File cachefile = new File(fileinfo.filePath);
				if (cachefile.exists()){ 
					if (!fileinfo.eTag.equals("")) { 
						R.response.setHeader("ETag", fileinfo.eTag);
					}
					
					if (!fileinfo.mimeType.equals("")) {
						R.response.setHeader("Content-Type", fileinfo.mimeType);
					}
					
					if (!fileinfo.modifiedDate.equals("")) {
						//fileinfo.modifiedDate is an ISO 8601 timestamp in GMT, parse it and
						//convert it to RFC 1123 date time format for the header
						ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date fileDate = ISO8601FORMAT.parse(fileinfo.modifiedDate,new ParsePosition(0));					
						if (fileDate != null) {
							SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
							HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							// Keeps only the text before the first plus sign, so a zone printed
							// with a positive offset loses that part.
							String[] datefields = HttpFormat.format(fileDate.getTime()).split("\\+");
							R.response.setHeader("Last-Modified", datefields[0]);	
						}
					}
					
					// The length comes from the stored fileSize, not from the file on disk.
					R.response.setHeader("Content-Length", String.valueOf(fileinfo.fileSize));			
					R.response.setHeader("Content-Location", cachefile.toURI().toString());
					
					// HEAD ends here with the headers set and the status left unchanged.
					if (headonly) {
						return;		
					}
					
					FileInputStream in = new FileInputStream(cachefile);
					ServletOutputStream outputStream;
					try {
						outputStream = R.response.getOutputStream();
						byte[] buf = new byte[4096];
						int count = 0; 
						// read returns -1 at end of file, which ends the loop; each chunk is
						// written as read.
						while((count = in.read(buf)) >= 0){
							outputStream.write(buf, 0, count);
						}
					} finally {
						in.close();
					}
					outputStream.close();
				}else{
					R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}else{
					R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			e.printStackTrace();
			R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	@Override
	public synchronized void handleRequest(NorreLioRequest R)
			throws JSONException, IOException, Exception {
		R.getFunctionName();
		Log.d(TAG,"Get Contents");
		URL requesturl = new URL(R.request.getRequestURL().toString());
		// The token is skipped only when both tests pass; a non-localhost host or a non-loopback
		// caller without a valid token gets 403.
		if (!requesturl.getHost().toLowerCase().equals("localhost")
				|| !InetAddress.getByName(R.request.getRemoteAddr()).isLoopbackAddress()) {

			if (!hasAccessToken(R.accessToken)) {
				R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

		}
		
		// The limit of 4 keeps deeper slashes in the last element. For example, "/a/b/c/d" gives
		// ["", "a", "b", "c/d"], so the key is "c/d".
		String[] path = requesturl.getPath().split("/", 4);

		Log.d(TAG,"================================="+requesturl.getPath());
		if (path != null && path.length > 1) {
			String decode_url = null;
			decode_url = URLDecoder.decode(path[path.length-1],"UTF-8");

			// The prefix is built from TAG, giving keys such as "/user-data/c/d".
			norrelioDownload("/" + TAG + "/" + decode_url, R);
		} else {
			R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return;
	}

}
