/*
 * Stores, lists, deletes and resumes uploaded files for an Android-hosted API, keeping one row per
 * file in a SQLite table named files and the bytes in a cache file named after the row's id under
 * the app's external files folder. handleRequest checks the access token, then routes each
 * function name to a JSON-body or a multipart variant; any name other than new, delete, deleteAll
 * or find is treated as a file id. Each new id is the hash of declared size, download path and a
 * UTC timestamp, and is retried with a fresh timestamp until no existing row uses it. Methods that
 * create, delete or write files are synchronized on the servlet instance; the two find variants
 * are not.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSeviceSevlet extends AdapiServlet {
	/**
	 * Shared formatter whose time zone is set to GMT before every format call, so the literal Z
	 * suffix matches the stamp; the seven S letters zero-pad the milliseconds, e.g. 123 ms becomes
	 * 0000123.
	 */
	private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
	private final String TAG = "FileSeviceSevlet";
	
	/**
	 * Callers seed this with declared size, download path and creation stamp, so the same path and
	 * size uploaded again at a later millisecond get a different id.
	 */
	private String generateID(String seed) {
		return Hash.md5(seed);
	}

	// Escapes single quotes so the value can be embedded in a quoted SQL string literal.
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien, which SQLite reads back as the original text
		// inside '...'.
		return value.replace("'", "''");
	}

	// Returns the cache file for the given id, or null if the id does not name a file directly inside the cache folder.
	private File cacheFileFor(String id) throws IOException {
		File base = context.getExternalFilesDir(null);
		File file = new File(base, id);
		// Canonicalizing resolves .. segments and links, so an id such as ../other resolves to a
		// parent outside the cache folder and is rejected, and an id such as a/b has parent a and
		// is rejected too.
		File parent = file.getCanonicalFile().getParentFile();
		// With no external storage the base is null, and the comparison falls back to the
		// canonical working directory.
		File baseDir = (base == null ? new File("") : base).getCanonicalFile();
		if (parent == null || !parent.equals(baseDir)) {
			return null;
		}
		return file;
	}
	
	/**
	 * Copies every column of the cursor's current row into objRef, so the cursor must already be
	 * positioned on a row; fileSize and transferredSize go in as numbers, completed as true when
	 * its stored int is above zero, and every other column as text.
	 */
	private void generateFileResource(JSONObject objRef, Cursor result) throws JSONException {
		for (int i = 0; i < result.getColumnCount(); i++) {
			String name = result.getColumnName(i);
			if (name.equals("fileSize") || name.equals("transferredSize")) {
				Long value = result.getLong(i);
				objRef.put(name, value);
			} else if (name.equals("completed")) {
				int value = result.getInt(i);
				objRef.put(name, value > 0);
			} else {
				String value = result.getString(i);
				objRef.put(name, value);
			}
		}		
	}

	/**
	 * Adds the values assigned at creation to the request object; transferredSize is stored here
	 * as text, while rows read back through generateFileResource carry it as a number.
	 */
	private void updateFileResource(
			JSONObject objRef, 
			String id, String createdDate, String transferredSize, boolean completed) 
	throws JSONException {
		objRef.put("id", id);
		objRef.put("createdDate", createdDate);
		objRef.put("transferredSize", transferredSize);
		objRef.put("completed", completed);
	}

	/**
	 * Creates a record from a JSON body without receiving any bytes: an empty cache file is made,
	 * a row is inserted with completed 0, and the body is returned with id, createdDate,
	 * transferredSize and completed added.
	 */
	private synchronized JSONObject norrelioNewFile(JSONObject fileresource) throws IOException, JSONException {
		String id;
		String etag;
		String mimetype;
		String createddate;
		String modifieddate;
		String downloadpath;
		Long filesizeobj;
		long filesize;
		Long transferredsizeobj;
		long transferredsize;
		int completed = 0;
		File cachedfile = null;
		
		etag        = JSONUtil.getString(fileresource, "etag");
		mimetype    = JSONUtil.getString(fileresource, "mimeType");
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		createddate = ISO8601FORMAT.format(new Date());
		Log.d("Time:", createddate);
		modifieddate = JSONUtil.getString(fileresource, "modifiedDate");
		downloadpath = JSONUtil.getString(fileresource, "downloadPath");
		filesizeobj = JSONUtil.getLong(fileresource, "fileSize");
		transferredsizeobj = JSONUtil.getLong(fileresource, "transferredSize");

		// fileSize and downloadPath are required; etag, mimeType and modifiedDate fall back to
		// empty text, and a missing transferredSize counts as 0.
		if (filesizeobj == null || downloadpath == null) {
			return new JSONObject("{'error':'Data field missed'}");
		}
		if (etag == null)
			etag = "";
		if (mimetype == null)
			mimetype = "";
		if (modifieddate == null)
			modifieddate = "";
		filesize = filesizeobj.longValue();
		transferredsize = transferredsizeobj == null ? 0 : transferredsizeobj.longValue();
		
		// For a size of 1024 and path /user-data/a.bin the seed is 1024/user-data/a.bin followed
		// by the timestamp text.
		id = generateID(String.valueOf(filesize) + downloadpath + createddate);
		File filepath = context.getExternalFilesDir(null);
		if (!filepath.exists()) {
			filepath.mkdir();
		}
		cachedfile = new File(filepath, id);
		// The empty cache file exists before the row is inserted, so a later upload through the id
		// route finds a file to append to.
		cachedfile.createNewFile();
		SQLiteDatabase db = null;
		try {
			
			db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			// regenerate the id from a fresh timestamp until it is unique
			while(true) {
				String querysql = "SELECT entryid FROM files WHERE id = '" + id + "'";
				Cursor resultset = DatabaseWrapper.query(db, querysql);
				if (resultset.getCount() <= 0) {
					resultset.close();
					break;
				}
				ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
				createddate = ISO8601FORMAT.format(new Date());
				id = generateID(String.valueOf(filesize) + downloadpath + createddate);
				cachedfile = new File(cachedfile.getParentFile(), id);
				cachedfile.createNewFile();
				resultset.close();
			}
			
			String sql;
			sql = new String("");
			sql += "INSERT INTO ";
			sql += "files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) ";
			sql += "VALUES ('" +
					id + "','" +
					escapeSql(etag) + "','" +
					escapeSql(mimetype) + "','" +
					createddate + "','" +
					escapeSql(modifieddate) + "','" +
					escapeSql(downloadpath) + "'," +
					filesize + "," + 
					transferredsize + "," +
					completed + ");";
			
			DatabaseWrapper.update(db, sql);
			db.close(); 
			updateFileResource(fileresource, id, createddate, String.valueOf(transferredsize), completed > 0);
			return fileresource;
		} catch (SQLiteException se) {
			se.printStackTrace();
			if (db != null && db.isOpen()) {
				db.close();
			}
			if (cachedfile != null && cachedfile.exists()) {
				cachedfile.delete();
			}
			fileresource = new JSONObject("{'error':'Data base error'}");
		}
		return fileresource;
	}
	
	/**
	 * Builds a record from a multipart upload: form fields are collected into fileresource until a
	 * file part arrives, whose bytes are written to the cache file before the row is inserted.
	 */
	private synchronized JSONObject norrelioNewFile(FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		JSONObject fileresource = new JSONObject();
		boolean isDataValid = false;
		boolean isFileGenerated = false;
		String id = "";
		String etag = "";
		String mimetype = "";
		String createddate = "";
		long transferredsize = 0;
		File cachedfile = null;
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		createddate = ISO8601FORMAT.format(new Date());
		String modifieddate = "";
		String downloadpath = "";
		String filesize = "";
		long filesize_long = 0;
		int completed = 0;
		Log.d(TAG, "start reading");
		
		// Parts are read in arrival order, so downloadPath and fileSize must come before the file
		// part; a form field continues the loop, while the first non-form part ends it through the
		// break below.
		while (multiparts.hasNext()) {
			FileItemStream item = multiparts.next();
			String name = item.getFieldName();
			InputStream istream;

			try {
				istream = item.openStream();
				
				Log.d(TAG, "item name:" + name);
				if (item.isFormField()) {
					String value = Streams.asString(istream);
					if (name.equals("downloadPath")) {
						// A downloadPath outside /user-data/ is dropped rather than stored, which
						// leaves the request without a valid path unless another field supplies
						// one.
						if (value.startsWith("/user-data/")) {
							fileresource.put(name, value);
						}
					} else {
						fileresource.put(name, value);
					}
					// The id is rebuilt after each form field once both required fields are
					// present, using the single stamp taken at the start of the call.
					if (fileresource.has("downloadPath") && fileresource.has("fileSize")) {
						id = this.generateID(JSONUtil.getString(fileresource, "fileSize") + JSONUtil.getString(fileresource, "downloadPath") + createddate);
						isDataValid = true;
					}
					istream.close();
					continue;
				} else if (isDataValid) {
					etag = JSONUtil.getString(fileresource, "etag") == null ? "" : JSONUtil.getString(fileresource, "etag");
					mimetype = JSONUtil.getString(fileresource, "mimeType") == null ? "" : JSONUtil.getString(fileresource, "mimeType");
					modifieddate = JSONUtil.getString(fileresource, "modifiedDate") == null ? "" : JSONUtil.getString(fileresource, "modifiedDate");;;
					downloadpath = JSONUtil.getString(fileresource, "downloadPath");
					filesize = JSONUtil.getString(fileresource, "fileSize");
					if (id.equals("") || downloadpath == null || filesize == null) {
						fileresource = new JSONObject("{'error':'Unknown Errors'}");
						istream.close();
						break;
					}
					try {
						filesize_long = Long.parseLong(filesize);
					} catch (NumberFormatException nfe) {
						fileresource = new JSONObject("{'error':'File size is not a numeric'}");
						istream.close();
						break;
					}
										
					File filepath = context.getExternalFilesDir(null);
					if (!filepath.exists()) {
						filepath.mkdir();
					}
					cachedfile = new File(filepath, id);
					cachedfile.createNewFile();
					FileOutputStream ostream = new FileOutputStream(cachedfile);
					try {
					// Copies the whole part to the cache file and returns the byte count; the
					// false argument leaves the input stream open for the closes that follow.
					transferredsize = Streams.copy(istream, ostream, false);
					// More bytes than declared are cut back to the declared size and the file
					// counts as complete; for example, declared 100 and received 120 gives a
					// 100-byte file, transferredsize 100 and completed 1. Fewer bytes leave
					// completed 0 so the rest can be sent later through the id route.
					if (filesize_long < transferredsize) {
						FileChannel channel = ostream.getChannel();
						channel.truncate(filesize_long);
						channel.close();
						ostream.close();
						transferredsize = filesize_long;
						Log.e("/files/new truncated", downloadpath);
						istream.close();
						completed = 1;
					} else if (filesize_long == transferredsize) { 
						completed = 1;
					};
					} finally {
						ostream.close();
					}
					isFileGenerated = true;
				} else {
					// A file part that arrives before both required fields sets this error, but
					// isDataValid stays false, so the check after the loop replaces it with Data
					// field missed.
					fileresource = new JSONObject("{'error':'Required Data Missed'}");
				}
				istream.close();
			} catch (IOException ie) {
				ie.printStackTrace();
				if (cachedfile != null && cachedfile.exists()) {
					isFileGenerated = true;
					transferredsize = cachedfile.length();
					
					if (filesize_long < transferredsize) {
						cachedfile.delete();
						fileresource = new JSONObject("{'error':'File size is larger then declared'}");
						isFileGenerated = false;
					} else if (filesize_long == transferredsize) { 
						completed = 1;
					};
				} else {
					continue;
				}
			}
			// Reached after handling the first non-form part or a failure with a cache file, so at
			// most one file part is stored per request.
			break;
		}
		
		// A row is written only when the required fields were seen and a cache file holds the
		// bytes; a request with fields but no file part returns the collected fields without an
		// id.
		if (isDataValid && isFileGenerated) {
			SQLiteDatabase db = null;
			try {
				
				db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
				// regenerate the id from a fresh timestamp until it is unique
				while(true) {
					String querysql = "SELECT entryid FROM files WHERE id = '" + id + "'";
					Cursor resultset = DatabaseWrapper.query(db, querysql);
					if (resultset.getCount() <= 0) {
						resultset.close();
						break;
					}
					ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
					createddate = ISO8601FORMAT.format(new Date());
					// Here the seed uses the fileSize text as received from the form field.
					id = generateID(String.valueOf(filesize) + downloadpath + createddate);
					File renamedfile = new File(cachedfile.getParentFile(), id);
					cachedfile.renameTo(renamedfile);
					cachedfile = renamedfile;
					resultset.close();
				}
				
				String sql;
				sql = new String("");
				sql += "INSERT INTO ";
				sql += "files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) ";
				sql += "VALUES ('" +
						id + "','" +
						escapeSql(etag) + "','" +
						escapeSql(mimetype) + "','" +
						createddate + "','" +
						escapeSql(modifieddate) + "','" +
						escapeSql(downloadpath) + "'," +
						filesize + "," + 
						transferredsize + "," +
						completed + ");";
				
				DatabaseWrapper.update(db, sql);
				db.close(); 
				updateFileResource(fileresource, id, createddate, String.valueOf(transferredsize), completed > 0);
			} catch (SQLiteException se) {
				if (db != null && db.isOpen()) {
					db.close();
				}
				if (cachedfile != null && cachedfile.exists()) {
					cachedfile.delete();
				}
				fileresource = new JSONObject("{'error':'Data base error'}");
			}
		} else if (!isDataValid) {
			fileresource = new JSONObject("{'error':'Data field missed'}");		
		}
		return fileresource;
	}

	/**
	 * Deletes the row with the body's id and then its cache file; cacheFileFor returns null for
	 * ids that resolve outside the cache folder, so only the row is removed for those. The reply
	 * is an empty object, also when no id was given.
	 */
	private synchronized JSONObject norrelioDeleteFile(JSONObject fileresource) throws IOException, JSONException {
		String id = null;
		
		id = JSONUtil.getString(fileresource, "id");
		if (id != null) {
    		String sql = "DELETE FROM files WHERE id='" + escapeSql(id) + "'";
           	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
           	DatabaseWrapper.update(db, sql);
           	db.close();
    		File cachefile = cacheFileFor(id);
   			if (cachefile != null && cachefile.exists()) {
   				cachefile.delete();
   			}
 		}
		return new JSONObject();
	}

	/**
	 * Removes every record whose downloadPath contains usbdata, together with the cache files
	 * named by their ids.
	 */
	private synchronized JSONObject norrelioDeleteAllFile(JSONObject fileresource) throws IOException, JSONException {
		String [] fileids;
		String querysql = "SELECT entryid,id FROM files WHERE downloadPath LIKE '%usbdata%'";
		String deletesql = "DELETE FROM files WHERE entryid IN ";
		
       	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, querysql);
		String idlist = "(";
		int records = result.getCount();
		int count = 0;
		fileids = new String[records];
		// Builds the IN list from entry ids with commas only between items; rows 3, 7 and 9 give
		// (3,7,9).
		while(result.moveToNext()) {
			fileids[count] = result.getString(result.getColumnIndex("id"));
			idlist += result.getInt(result.getColumnIndex("entryid"));
			if (++count < records) {
				idlist += ',';
			}
		}
		result.close();
		idlist += ")";
		
		deletesql += idlist;
		DatabaseWrapper.update(db, deletesql);
       	db.close();
       	for (String filename : fileids) {
    		// File names come from the stored ids of the selected rows and are opened directly
    		// under the cache folder.
    		File cachefile = new File(context.getExternalFilesDir(null), filename);
   			if (cachefile != null && cachefile.exists()) {
   				cachefile.delete();
   			}
       	}		
       	
       	return new JSONObject();
	}

	private synchronized JSONObject norrelioDeleteFile(FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		String id = null;
		
		if (multiparts != null) {
			while (multiparts.hasNext()) {
				FileItemStream item = multiparts.next();
				String name = item.getFieldName();
				InputStream istream = item.openStream();
				if (item.isFormField()) {
					String value = Streams.asString(istream);
					if (name.equals("id")) {
						id = String.valueOf(value);
					}
				}
				istream.close();
			}
		}
		if (id != null) {
    		String sql = "DELETE FROM files WHERE id='" + escapeSql(id) + "'";
           	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
           	DatabaseWrapper.update(db, sql);
           	db.close();
    		File cachefile = cacheFileFor(id);
   			if (cachefile != null && cachefile.exists()) {
   				cachefile.delete();
   			}
 		}
		return new JSONObject();
	}

	/**
	 * Lists records page by page: maxResults becomes LIMIT and pageToken becomes OFFSET, with
	 * nextPageToken set to the offset plus the rows returned.
	 */
	private JSONObject norrelioFindFile(JSONObject multiparts) throws IOException, JSONException {
		JSONObject resp = new JSONObject();
		int maxresult = 0;
		int pageToken = 0;
		String sql = "SELECT * FROM  files";
		
		if (JSONUtil.getInteger(multiparts, "maxResults") != null) {
			maxresult = JSONUtil.getInteger(multiparts, "maxResults");
			sql += " LIMIT " + maxresult;
		}
		if (JSONUtil.getInteger(multiparts, "pageToken") != null) {
			// SQLite accepts OFFSET only after a LIMIT, so LIMIT -1, meaning no limit, is added
			// when only pageToken is given.
			if (JSONUtil.getInteger(multiparts, "maxResults") == null) {
				sql += " LIMIT -1";
			}
			pageToken = JSONUtil.getInteger(multiparts, "pageToken");
			sql += " OFFSET " + pageToken;
		}
		
       	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, sql);
		
		int count = 0;
		// For maxResults 10 and pageToken 20 the query ends in LIMIT 10 OFFSET 20, and a full page
		// reports nextPageToken 30. An empty page returns an empty object with no items and no
		// token.
		if ((count = result.getCount()) > 0) {
			JSONArray filearray = new JSONArray();
			while(result.moveToNext()) {
				JSONObject fileresouce = new JSONObject();
				generateFileResource(fileresouce, result);
				filearray.put(fileresouce);
			}
			resp.put("items", filearray);
			resp.put("nextPageToken", pageToken + count);
		}
		result.close();
        db.close();
		return resp;
	}

	/**
	 * Same paging as the JSON variant, but the values come from multipart form fields; a
	 * non-numeric value makes parseInt throw to the caller.
	 */
	private JSONObject norrelioFindFile(FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		JSONObject resp = new JSONObject();
		int maxresult = 0;
		int pageToken = 0;
		String sql = "SELECT * FROM  files";
		
		if (multiparts != null) {
			while (multiparts.hasNext()) {
				FileItemStream item = multiparts.next();
				String name = item.getFieldName();
				InputStream istream = item.openStream();
				if (item.isFormField()) {
					String value = Streams.asString(istream);
					if (name.equals("maxResults")) {
						maxresult = Integer.parseInt(value);
						sql += " LIMIT " + maxresult;
					}
					if (name.equals("pageToken")) {
						pageToken = Integer.parseInt(value);
						// Whether a LIMIT is already present is decided by searching the SQL text
						// built so far.
						if (!sql.contains(" LIMIT ")) {
							sql += " LIMIT -1";
						}
						sql += " OFFSET " + pageToken;
					}
				}
				istream.close();
			}
		}
		
       	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, sql);
		
		int count = 0;
		if ((count = result.getCount()) > 0) {
			JSONArray filearray = new JSONArray();
			while(result.moveToNext()) {
				JSONObject fileresouce = new JSONObject();
				generateFileResource(fileresouce, result);
				filearray.put(fileresouce);
			}
			resp.put("items", filearray);
			resp.put("nextPageToken", pageToken + count);
		}
		result.close();
        db.close();
		return resp;
	}

	/**
	 * With no multipart data this returns the stored record for the id. With multipart data it
	 * resumes an upload: a seek field sets where the new bytes start, and the file part is written
	 * from there and the row updated.
	 */
	private synchronized JSONObject norrelioFileByID(String id, FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		JSONObject fileresource = new JSONObject();
		String sql = "SELECT * FROM files WHERE id='" + escapeSql(id) + "'";

		if (multiparts == null) {
	       	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result = DatabaseWrapper.query(db, sql);
    		if (result.getCount() > 0) {
    			result.moveToNext();
    			generateFileResource(fileresource, result);
    		} else {
    			fileresource.put("error", "Record not found: " + id);
    		}
    		result.close();
            db.close();
		} else {
           	SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result = DatabaseWrapper.query(db, sql);
        		if (result.getCount() > 0) {
        			long seek_long = 0;
        			result.moveToNext();
        			generateFileResource(fileresource, result);
        			long filesize = result.getLong(result.getColumnIndex("fileSize"));
        			long orig_transferredsize = result.getLong(result.getColumnIndex("transferredSize"));
        			int orig_completed = result.getInt(result.getColumnIndex("completed"));
        			// The cursor and connection are closed before the parts are read, so the
        			// upload does not hold the database open; later steps reopen it.
        			result.close();
                    db.close();
        			
        			String mdate = "";
        			while (multiparts.hasNext()) {
        				FileItemStream item = multiparts.next();
        				String name = item.getFieldName();
        				InputStream istream = item.openStream();
        				if (item.isFormField()) {
        					String value = Streams.asString(istream);
        					if (name.equals("etag")) {
        						String etag = value;
        					} else if (name.equals("seek")) {
        						seek_long = Long.parseLong(value);
        						// A seek past the stored transferredSize is refused, so a resume
        						// can overwrite received bytes but never leave a gap.
        						if (seek_long > orig_transferredsize) {
        							fileresource = new JSONObject("{'error':'Seek over transfred size'}");
        							return fileresource; 
        						}
        					} else if (name.equals("modifiedDate")) {
        						mdate = value;
        					}
        				} else {
        					// A null result means the id resolves outside the cache folder and
        					// leads to the file not found reply.
        					File cachefile = cacheFileFor(id);
        					long update_transferredsize = orig_transferredsize;
        					int update_completed = 0;

        					// A completed record accepts no more data; the current row is returned
        					// unchanged.
        					if (orig_completed > 0) {
    	                      	db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
        	    				Cursor newresult = DatabaseWrapper.query(db, sql);
        					    newresult.moveToNext();
        						generateFileResource(fileresource, newresult);
        		    			newresult.close();
        			            db.close();
        						return fileresource;
        					}
        					if (cachefile != null && cachefile.exists()) {
        						// The file is opened in append mode and truncated to the seek
        						// position, so the new bytes land right after it; for a 500-byte
        						// file and seek 300, bytes 300 onward are replaced. The seek field
        						// must therefore arrive before the file part, or seek stays 0.
        						FileOutputStream ostream = new FileOutputStream(cachefile, true);
        						FileChannel channel = ostream.getChannel();
        						channel.truncate(seek_long);
        						try {
									Streams.copy(istream, ostream, false);
								} catch (Exception e) {
									Log.e("File Servlet", "Transmitting interrupted!");
								} finally {
									channel.close();
									ostream.close();
								}
        						update_transferredsize = cachefile.length();
        						
        						// Received data past the declared size is cut back to fileSize and
        						// the file is marked complete, the same rule used by the multipart
        						// create path.
        						if (update_transferredsize > filesize) {
        							ostream = new FileOutputStream(cachefile, true);
            						channel = ostream.getChannel();
            						channel.truncate(filesize);
            						update_transferredsize = filesize;
            						channel.close();
            						ostream.close();
        							update_completed = 1;
        						} else if (update_transferredsize == filesize) {
        							update_completed = 1;
        						}
        						
        						String updatesql = "UPDATE files SET transferredSize= " +
        								update_transferredsize + ", completed=" + update_completed +
        								" WHERE id='" + escapeSql(id) + "'";
        		               	// After the update the row is read again so the reply shows the
        		               	// stored values.
        		               	db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
        		               	DatabaseWrapper.update(db, updatesql);
        	    				Cursor newresult = DatabaseWrapper.query(db, sql);
        					    newresult.moveToNext();
        						generateFileResource(fileresource, newresult);
        		    			newresult.close();
        			            db.close();
        					} else {
        						fileresource.put("error", "file not found: " + id);
        					}
        				}
        				istream.close();
        			}
        		} else {
        			result.close();
                    db.close();
        			fileresource.put("error", "Record not found: " + id);
        		}
 		}
		return fileresource;
	}
	
	/**
	 * The access token is checked before any routing; for new, delete and find a JSON body takes
	 * precedence over multipart items, deleteAll needs a body, and any other function name is
	 * passed on as a file id, with null items meaning a plain lookup.
	 */
	@Override
	public void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		
		String funcName = R.getFunctionName();
		if (!hasAccessToken(R.accessToken)) {
			R.sendJson(new JSONObject("{'error':'ACCESSVIOLATION'}"));
			return;
		}		
		if (funcName.equals("new")) {
			if (R.body != null) {
				R.sendJson(norrelioNewFile(R.body));
			} else if (R.fileItems != null) {
				R.sendJson(norrelioNewFile(R.fileItems));
			} else {
				R.sendJson(new JSONObject("{'error':'No Parameters'}"));
			}
		} else if (funcName.equals("delete")) {
			if (R.body != null) {
				R.sendJson(norrelioDeleteFile(R.body));
			} else if (R.fileItems != null) {
				R.sendJson(norrelioDeleteFile(R.fileItems));
			} else {
				R.sendJson(new JSONObject("{'error':'No Parameters'}"));
			}
		} else if (funcName.equals("deleteAll")) {
			if (R.body != null) {
				R.sendJson(norrelioDeleteAllFile(R.body));
			} else {
				R.sendJson(new JSONObject("{'error':'No Parameters'}"));
			}
		} else if (funcName.equals("find")) {
			if (R.body != null) {
				R.sendJson(norrelioFindFile(R.body));
			} else if (R.fileItems != null) {
				R.sendJson(norrelioFindFile(R.fileItems));
			} else {
				R.sendJson(new JSONObject("{'error':'No Parameters'}"));
			}
		} else {
			String id = funcName;
			R.sendJson(norrelioFileByID(id, R.fileItems));
		}
		
	}
}
