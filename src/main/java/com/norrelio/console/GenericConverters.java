/*
 * Room type converters that map Date to epoch milliseconds, Instant to a 12-byte blob, string sets
 * to one comma-joined text and back to a list, and JSONObject to its text form. Each direction
 * returns null for null input, and a decoding failure also gives null instead of an exception.
 */
package com.norrelio.console;

import android.net.Uri;

import androidx.room.TypeConverter;

import java.time.Instant;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericConverters {
    @TypeConverter
    public static Long dateToEpochMillis(Date date) {
        return (date == null) ? null : date.getTime();
    }

    // Reads 8 bytes of epoch seconds followed by 4 bytes of nanoseconds.
    @TypeConverter
    public static Instant bytesToInstant(byte[] bytes) {
        // ByteBuffer reads big-endian. Fewer than 12 bytes throws BufferUnderflowException, which
        // is caught and gives null.
        if (bytes != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                return Instant.ofEpochSecond(buffer.getLong(), buffer.getInt());
            } catch (Exception ignore) {}
        }
        return null;
    }

    @TypeConverter
    public static byte[] instantToBytes(Instant instant) {
        if (instant != null) {
            try {
                ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES + Integer.BYTES);
                // 1.5 s after the epoch is stored as the long 1 followed by the int 500000000.
                buffer.putLong(instant.getEpochSecond());
                buffer.putInt(instant.getNano());
                return buffer.array();
            } catch (Exception ignore) {}
        }
        return null;
    }

    @TypeConverter
    public static Date epochMillisToDate(Long epochMillis) {
        return (epochMillis == null) ? null : new Date(epochMillis);
    }

    // Joins URI-encoded entries with commas; empty sets become null.
    @TypeConverter
    public static String joinEncodedSet(Set<String> set) {
        if ((set != null) && !set.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String s : set) {
                // The comma goes before every entry except the first.
                int j = i++;
                if (j > 0) {
                    sb.append(',');
                }
                // Uri.encode escapes a comma as %2C, so {"a,b", "c"} joins to "a%2Cb,c" and still
                // splits into the original two entries.
                sb.append(Uri.encode(s));
            }
            return sb.toString();
        }
        return null;
    }

    @TypeConverter
    public static List<String> splitDecodedList(String s) {
        if (s == null) {
            return null;
        }
        // String.split drops trailing empty parts, while "" gives a single empty entry. The list
        // follows the set's iteration order.
        String[] v = s.split(",");
        for (int i = 0; i < v.length; ++i) {
            v[i] = Uri.decode(v[i]);
        }
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(v);
    }

    @TypeConverter
    public static String jsonToString(JSONObject json) {
        return (json == null) ? null : json.toString();
    }

    @TypeConverter
    public static JSONObject parseJson(String string) {
        JSONObject json = null;
        try {
            if (string != null) {
                json = new JSONObject(string);
            }
        } catch (JSONException ignore) {}
        return json;
    }
}
