/*
 * Supplies the patterns and code tables that BleBeacon.create uses to compress a URL into an
 * Eddystone URL frame, and holds the original URL text for display.
 */
package com.norrelio.ble;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EddystoneUrlBeacon extends EddystoneBeacon {

    public static final Pattern urlPattern =
            Pattern.compile("^(https?://(?:www\\.)?)(\\p{Graph}*)$");
    /**
     * The optional slash belongs to the match, so ".com/" takes its own code 0x00 rather than
     * ".com" (0x07) followed by a literal slash.
     */
    public static final Pattern tldPattern =
            Pattern.compile("\\.(?:com|org|edu|net|info|biz|gov)/?");
    /**
     * Keys are exactly the four texts group 1 of urlPattern can capture.
     */
    public static final HashMap<String, Byte> urlPrefixCodes =
            new HashMap<String, Byte>();
    /**
     * Keys are exactly the texts tldPattern can match, each with or without the slash.
     */
    public static final HashMap<String, Byte> urlSuffixCodes =
            new HashMap<String, Byte>();
    static {
        urlPrefixCodes.put("http://www.", (byte) 0x00);
        urlPrefixCodes.put("https://www.", (byte) 0x01);
        urlPrefixCodes.put("http://", (byte) 0x02);
        urlPrefixCodes.put("https://", (byte) 0x03);
        urlSuffixCodes.put(".com/", (byte) 0x00);
        urlSuffixCodes.put(".org/", (byte) 0x01);
        urlSuffixCodes.put(".edu/", (byte) 0x02);
        urlSuffixCodes.put(".net/", (byte) 0x03);
        urlSuffixCodes.put(".info/", (byte) 0x04);
        urlSuffixCodes.put(".biz/", (byte) 0x05);
        urlSuffixCodes.put(".gov/", (byte) 0x06);
        urlSuffixCodes.put(".com", (byte) 0x07);
        urlSuffixCodes.put(".org", (byte) 0x08);
        urlSuffixCodes.put(".edu", (byte) 0x09);
        urlSuffixCodes.put(".net", (byte) 0x0a);
        urlSuffixCodes.put(".info", (byte) 0x0b);
        urlSuffixCodes.put(".biz", (byte) 0x0c);
        urlSuffixCodes.put(".gov", (byte) 0x0d);
    }

    public final String url;

    public EddystoneUrlBeacon(ByteBuffer data, int txPowerLevel, String url) {
        super(data, txPowerLevel);
        this.url = url;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + ": URL=" + url;
    }
}
