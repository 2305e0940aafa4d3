package com.norrelio.console;

import android.net.Uri;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONException;

/**
 * The file record FileManagerService's binder finds by a key, chosen by code: 0 getFileDataForUri
 * (FileProvider) by the content Uri getUri gives, content://&lt;authority&gt;/v2/files/&lt;id&gt;;
 * 1 findByPath (GET user-data/...) the latest completed file at that download path. Null when
 * there is none.
 */
public class FileDataCallable implements JsonStringFunction.Supplier {
    public final FileManagerService service;
    public final Object key;
    public final int code;

    public FileDataCallable(final FileManagerService service, final Object key, final int code) {
        this.service = service;
        this.key = key;
        this.code = code;
    }

    @Override
    public final Object get() throws JSONException {
        service.ready.block();
        switch (code) {
            case 0: {
                final String id = ((Uri) key).getLastPathSegment();
                return id == null ? null : FileFieldFunction.toJson(service.fileAccess.findFile(id));
            }
            case 1: {
                final FileData[] files = service.fileAccess.queryFiles(
                        "downloadPath = '" + FileFieldFunction.quote((String) key) + "' and completed = true", null, null);
                return files.length > 0 ? FileFieldFunction.toJson(files[files.length - 1]) : null;
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
