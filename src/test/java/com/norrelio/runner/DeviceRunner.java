package com.norrelio.runner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device does and keeps it running; reads am-style lines on standard input
 * (README: "Run the console"). Not a test: surefire's patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRunner {
    private static final String END = "\u0004";

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception e) {
                // end of input
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Device.boot();
        Device.print(Device.listening(8080) ? "ready: http://127.0.0.1:8080" : "! the web server did not start");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            Device.turn();
            if (line == null) continue;
            if (line.equals(END) || line.trim().equals("quit")) break;
            try {
                System.out.print(Device.command(line));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            System.out.flush();
        }
        Device.shutdown();
    }
}
