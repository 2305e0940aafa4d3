package com.norrelio.console;

import java.time.Instant;
import java.util.Map;

/**
 * One row of FileData: a file under "user-data", named by its id. A file counts as completed once
 * transferredSize reaches fileSize; that is not a column of its own.
 */
public class FileData {
    public static final int FLAG_TEMPLATE = 1;

    /**
     * The bit of flags that each flag property of a filter tests.
     */
    public static final Map<String, Integer> defaultValues = Map.of("template", FLAG_TEMPLATE);

    public final long key;
    public final String id;
    public String etag;
    public String mimeType;
    public String charset;
    public Instant createdDate;
    public Instant modifiedDate;
    public String downloadPath;
    public long fileSize;
    public long transferredSize;
    public int flags;

    public FileData(long key, String id) {
        this.key = key;
        this.id = id;
    }
}
