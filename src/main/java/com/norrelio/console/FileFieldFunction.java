package com.norrelio.console;

import com.norrelio.util.CallableRunner;
import com.norrelio.util.JsonStringFunction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file record calls of FileManagerService's binder, chosen by code: 0 insert (POST files/new,
 * files/insert) makes a record and its empty file, 1 update (files/update, files/id_...) sets the
 * given fields and records the bytes written so far, 2 delete and 3 deleteAll (files/delete,
 * files/deleteAll) remove records with their files, 4 query (files/query, GET files/id_...) gives
 * one record, 5 find (files/find, files/list) a page of them. A record is given as {"id",
 * "etag", "mimeType", "charset", "createdDate", "modifiedDate", "downloadPath", "fileSize",
 * "transferredSize", "completed", "template"}; "query" takes a filter FileAccess.buildFilterQuery
 * reads, e.g. "downloadPath in '/user-data/usbdata'". Calls wait until the service's start-up
 * clean-up is done.
 */
public class FileFieldFunction implements JsonStringFunction.FunctionOfJsonObject {
    public final FileManagerService service;
    public final int code;

    public FileFieldFunction(final FileManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject arguments) throws JSONException {
        final JSONObject args = arguments != null ? arguments : new JSONObject();
        service.ready.block();
        final FileAccess fileAccess = service.fileAccess;
        switch (code) {
            case 0: {
                final String id = service.createUserFile();
                if (id == null) {
                    throw CallableRunner.rethrow(new IOException("unable to create file"));
                }
                final FileData file = new FileData(0L, id);
                file.createdDate = Instant.now();
                file.modifiedDate = file.createdDate;
                try {
                    setFields(file, args);
                    fileAccess.insertFiles(file);
                } catch (Exception e) {
                    service.deleteUserFile(id);
                    throw e;
                }
                return toJson(fileAccess.findFile(id));
            }
            case 1: {
                final String id = args.getString("id");
                final FileData file = fileAccess.findFile(id);
                if (file == null) {
                    throw CallableRunner.rethrow(new FileNotFoundException(id));
                }
                setFields(file, args);
                file.transferredSize = service.getFileSize(id, 0L);
                fileAccess.insertFiles(file);
                // a completed file replaces the older ones at its download path
                if (file.downloadPath != null && file.transferredSize >= file.fileSize) {
                    for (final FileData other : fileAccess.queryFiles("downloadPath = '" + quote(file.downloadPath) + "'", null, null)) {
                        if (other.key != file.key) {
                            fileAccess.deleteByIds(other.id);
                        }
                    }
                }
                return toJson(fileAccess.findFile(id));
            }
            case 2: {
                final FileData file = fileAccess.findFile(args.getString("id"));
                if (file != null) {
                    fileAccess.deleteByIds(file.id);
                }
                return toJson(file);
            }
            case 3: {
                final FileData[] files = fileAccess.queryFiles(args.optString("query", null), null, Integer.MAX_VALUE);
                final String[] ids = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    ids[i] = files[i].id;
                }
                return new JSONObject().put("deleted", fileAccess.deleteByIds(ids));
            }
            case 4:
                return toJson(fileAccess.findFile(args.getString("id")));
            case 5: {
                // pageToken is the key of the last record of the page before
                final int limit = args.has("maxResults") ? args.getInt("maxResults") : Integer.MAX_VALUE;
                final Long after = args.has("pageToken") ? args.getLong("pageToken") : null;
                final FileData[] files = fileAccess.queryFiles(args.optString("query", null), after, limit);
                final JSONArray items = new JSONArray();
                for (final FileData file : files) {
                    items.put(toJson(file));
                }
                final JSONObject result = new JSONObject().put("items", items);
                if (files.length > 0 && files.length == limit) {
                    result.put("nextPageToken", String.valueOf(files[files.length - 1].key));
                }
                return result;
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    /** Sets the fields present in args; form fields arrive as text. */
    public static void setFields(final FileData file, final JSONObject args) throws JSONException {
        if (args.has("etag")) {
            file.etag = args.isNull("etag") ? null : args.getString("etag");
        }
        if (args.has("mimeType")) {
            file.mimeType = args.isNull("mimeType") ? null : args.getString("mimeType");
        }
        if (args.has("charset")) {
            file.charset = args.isNull("charset") ? null : args.getString("charset");
        }
        if (args.has("downloadPath")) {
            file.downloadPath = args.isNull("downloadPath") ? null : args.getString("downloadPath");
        }
        if (args.has("modifiedDate")) {
            file.modifiedDate = args.isNull("modifiedDate") ? null : OffsetDateTime.parse(args.getString("modifiedDate")).toInstant();
        }
        if (args.has("fileSize")) {
            file.fileSize = args.getLong("fileSize");
        }
        if (args.has("template")) {
            file.flags = args.getBoolean("template") ? file.flags | FileData.FLAG_TEMPLATE : file.flags & ~FileData.FLAG_TEMPLATE;
        }
    }

    /** A quoted string of the filter grammar: backslash escapes. */
    public static String quote(final String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static JSONObject toJson(final FileData file) throws JSONException {
        if (file == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        json.put("id", file.id);
        json.putOpt("etag", file.etag);
        json.putOpt("mimeType", file.mimeType);
        json.putOpt("charset", file.charset);
        json.putOpt("createdDate", file.createdDate != null ? file.createdDate.toString() : null);
        json.putOpt("modifiedDate", file.modifiedDate != null ? file.modifiedDate.toString() : null);
        json.putOpt("downloadPath", file.downloadPath);
        json.put("fileSize", file.fileSize);
        json.put("transferredSize", file.transferredSize);
        json.put("completed", file.transferredSize >= file.fileSize);
        json.put("template", (file.flags & FileData.FLAG_TEMPLATE) != 0);
        return json;
    }
}
