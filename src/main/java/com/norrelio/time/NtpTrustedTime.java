package com.norrelio.time;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Time from an NTP server, asked in one SNTP exchange (RFC 4330). The answer is taken only from a
 * synchronized server (stratum 1 to 15) that echoes our transmit time.
 */
public class NtpTrustedTime extends NetworkTimeUpdateService.TrustedTime {

    private static final String TAG = "NtpTrustedTime";

    public static final int NTP_PORT = 123;
    public static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01.
     */
    public static final long OFFSET_1900_TO_1970 = 2208988800L;

    public final String host;
    public final int port;

    /**
     * A port below 1, as URI.getPort gives for none, means the NTP port.
     */
    public NtpTrustedTime(Context context, String host, int port) {
        super(context);
        this.host = host;
        this.port = port > 0 ? port : NTP_PORT;
    }

    @Override
    public final boolean forceRefresh() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(getTimeout());
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 3 << 3 | 3;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            byte[] requestTimestamp = Arrays.copyOfRange(buffer, 40, 48);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 3;
            int mode = buffer[0] & 7;
            int stratum = buffer[1] & 0xff;
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            if (response.getLength() < NTP_PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5) ||
                    stratum < 1 || stratum > 15 || transmitTime == 0 ||
                    !Arrays.equals(requestTimestamp, Arrays.copyOfRange(buffer, 24, 32))) {
                Log.w(TAG, "unusable answer from " + this);
                return false;
            }
            // offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            setCache(responseTime + clockOffset, responseTicks);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "no answer from " + this + ": " + e);
            return false;
        }
    }

    /**
     * An NTP timestamp (seconds since 1900, then a 32-bit fraction) in ms since 1970.
     */
    public static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
    }

    public static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--, seconds >>= 8) {
            buffer[offset + i] = (byte) seconds;
        }
        for (int i = 7; i >= 4; i--, fraction >>= 8) {
            buffer[offset + i] = (byte) fraction;
        }
    }

    public static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16) |
                ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    @Override
    public final String toString() {
        return "ntp://" + host + ":" + port;
    }
}
