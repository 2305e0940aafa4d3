package com.norrelio.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Network time: the time NtpTrustedTime and HttpTrustedTime take from a time server, here a
 * one-answer SNTP responder and a web server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustedTimeTest {
    /** 2001-09-09T01:46:40Z */
    private static final long SERVER_TIME = 1000000000000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ntpTimeIsTheServersTime() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Thread responder = new Thread(() -> {
                try {
                    byte[] buffer = new byte[48];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    server.receive(packet);
                    byte[] answer = new byte[48];
                    answer[0] = 4 << 3 | 4; // version 4, mode 4 (server)
                    answer[1] = 1; // stratum 1
                    System.arraycopy(buffer, 40, answer, 24, 8); // originate = our transmit time
                    // receive and transmit time: seconds since 1900, then the fraction (half a second)
                    ByteBuffer times = ByteBuffer.wrap(answer, 32, 16);
                    for (int i = 0; i < 2; i++) {
                        times.putInt((int) (SERVER_TIME / 1000 + 2208988800L)).putInt(0x80000000);
                    }
                    server.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            responder.start();

            NtpTrustedTime time = new NtpTrustedTime(context, "127.0.0.1", server.getLocalPort());
            assertTrue(time.forceRefresh());
            responder.join(10000);
            assertEquals(SERVER_TIME + 500, time.currentTimeMillis());
        }
    }

    @Test
    public void httpTimeIsTheDateHeader() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Thread responder = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.US_ASCII));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // request line and headers
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 204 No Content\r\n" +
                            "Date: Sun, 09 Sep 2001 01:46:40 GMT\r\n" +
                            "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            responder.start();

            HttpTrustedTime time = new HttpTrustedTime(context,
                    "http://127.0.0.1:" + server.getLocalPort() + "/", false);
            assertTrue(time.forceRefresh());
            responder.join(10000);
            assertEquals(SERVER_TIME, time.currentTimeMillis());
        }
    }
}
