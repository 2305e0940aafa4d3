package com.norrelio.console;

import java.util.function.Predicate;

/**
 * A log metadata predicate; the code says which: 0 matches the log with the given tag.
 */
public final class MetadataPredicate implements Predicate<DeviceLogAccess.LogMetadata> {
    public final int code;
    public final String tag;

    public MetadataPredicate(int code, String tag) {
        this.code = code;
        this.tag = tag;
    }

    @Override
    public boolean test(DeviceLogAccess.LogMetadata metadata) {
        return code == 0 && tag.equals(metadata.tag);
    }
}
