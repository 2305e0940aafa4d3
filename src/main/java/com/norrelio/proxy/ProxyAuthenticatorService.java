/*
 * Installs a bundled proxy-authentication program into a private app directory and runs it as a
 * restartable child process behind a binder interface. The constructor copies the program from
 * assets only when its bytes differ from the installed copy, then starts a worker if a config file
 * is already there. enable checks a Bundle, writes a config through a swap file and restarts the
 * worker, and disable deletes the config and stops it. Whether a worker starts depends only on a
 * readable config file. The authThread field is read and written by the synchronized binder
 * methods, while each AuthThread guards its own process and stop flag with its lock.
 */
package com.norrelio.proxy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.adapi.IProxyAuthenticator;
import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.console.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ProxyAuthenticatorService extends IProxyAuthenticator.Stub {
    /**
     * Used with matches(), so the whole value must contain no CR or LF; this keeps each value
     * inside one config line. Example: "alice" passes, "a\nb" fails.
     */
    public static final Pattern singleLinePattern = Pattern.compile("[^\\n\\r]*");

    public final ProxyManagerService service;

    public final File authDir, programFile, configFile, tempConfigFile;
    /**
     * Set by startAuthThread and cleared by stopAuthThread; isEnabled and the boolean results of
     * enable and disable read it.
     */
    public AuthThread authThread;

    public ProxyAuthenticatorService(ProxyManagerService service) {
        this.service = service;

        authDir = service.getDir("proxy-auth", Context.MODE_PRIVATE);
        programFile = new File(authDir, "cntlm");
        configFile = new File(authDir, "cntlm.conf");
        tempConfigFile = new File(authDir, "cntlm.conf.swp");
        authThread = null;

        authDir.mkdirs();

        // Copy the bundled program only when it differs from the installed one.
        boolean programFileNeedsCopy;
        {
            // Reads the asset and the installed file side by side in 8 KB chunks; any exception,
            // including a missing installed file, counts as a difference.
            try (InputStream inStream = service.getAssets().open("norrelio-cntlm/armeabi-v7a/cntlm", AssetManager.ACCESS_STREAMING)) {
                try (InputStream inStream2 = new FileInputStream(programFile)) {
                    byte[] buf1 = new byte[8192], buf2 = new byte[8192];
                    while (true) {
                        int n1 = inStream.read(buf1), n2 = inStream2.read(buf2);
                        // Unequal read counts mean different lengths. Example: the asset returns
                        // 100 bytes while the file returns 8192, so the program is copied.
                        if (n1 != n2) {
                            programFileNeedsCopy = true;
                            break;
                        } else if (n1 <= 0) {
                            programFileNeedsCopy = false;
                            break;
                        } else if (!Arrays.equals(buf1, buf2)) {
                            programFileNeedsCopy = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignore) {
                programFileNeedsCopy = true;
            }
        }
        if (programFileNeedsCopy) {
            try (InputStream inStream = service.getAssets().open("norrelio-cntlm/armeabi-v7a/cntlm", AssetManager.ACCESS_STREAMING)) {
                try (OutputStream outStream = new FileOutputStream(programFile)) {
                    byte[] buf = new byte[8192];
                    while (true) {
                        int n = inStream.read(buf);
                        if (n <= 0) break;
                        outStream.write(buf, 0, n);
                    }
                }
            } catch (Exception e) {
                // The partial file is removed so it cannot pass canExecute; startAuthThread then
                // picks the fallback command, provided a config exists.
                programFile.delete();
                Log.e(ProxyAuthenticatorService.class.getSimpleName(), "unable to copy program file from assets");
                startAuthThread();
                return;
            }
        }
        try {
            // setExecutable(true, true) grants execute permission to the owner only; a failure is
            // logged and startup continues.
            if (!programFile.canExecute() && !programFile.setExecutable(true, true))
                throw new IOException();
        } catch (Exception e) {
            Log.e(ProxyAuthenticatorService.class.getSimpleName(), "unable to set file permission of the program");
        }

        // Restarts the worker from a config left by an earlier enable, so a recreated service
        // resumes without a new call.
        startAuthThread();
    }

    /**
     * terminate stops the respawn loop and kills the process, and join waits at most 5 s. The
     * field is cleared even if the thread is still alive after that.
     */
    public final void stopAuthThread() {
        AuthThread authThread = this.authThread;
        if (authThread == null) return;
        try {
            authThread.terminate();
            this.authThread.join(5 * 1000);
        } catch (Exception ignore) {}
        this.authThread = null;
    }

    /**
     * Every value is checked before anything is written, so an IllegalArgumentException leaves the
     * current config file untouched.
     */
    public final void applyConfig(Bundle extras) throws IllegalArgumentException {
        Parcelable parcelable;
        ProxyInfoCompat upstreamProxy;
        try {
            // A missing extra becomes a NullPointerException here, and it is reported together
            // with ProxyInfoCompat failures as one argument error.
            parcelable = Objects.requireNonNull(
                    extras.getParcelable("com.norrelio.proxy.extra.UPSTREAM_PROXY"));
            upstreamProxy = new ProxyInfoCompat(parcelable);
        } catch (Throwable e) {
            throw new IllegalArgumentException("missing upstream proxy");
        }
        ProxyInfo proxyInfo = (ProxyInfo) parcelable;
        // A PAC URL is refused because the config holds only a fixed host and port; Uri.EMPTY
        // counts as no PAC.
        Uri pacUri = proxyInfo.getPacFileUrl();
        if (pacUri != null && !Uri.EMPTY.equals(pacUri))
            throw new IllegalArgumentException("PAC is not supported yet");

        final int localPort;
        final String authSpec, userName, domain, password;
        {
            // Defaults to 3128 and must lie in 1024–65535, which excludes privileged ports.
            localPort = extras.getInt("com.norrelio.proxy.extra.LOCAL_PORT", 3128);
            {
                StringBuilder builder = new StringBuilder();
                // bit flags: 1 Basic, 2 Digest, 4 NTLM, 8 NTLMv2; default NTLM and NTLMv2
                int i = extras.getInt("com.norrelio.proxy.extra.AUTH_METHOD", 10);
                // Example: a value of 12 sets bits 4 and 8 and yields "NTLM,NTLMv2". A value with
                // none of the four low bits set yields an empty string and is rejected below.
                if ((i & 1) != 0) {
                    if (builder.length() > 0) builder.append(',');
                    builder.append("Basic");
                }
                if ((i & 2) != 0) {
                    if (builder.length() > 0) builder.append(',');
                    builder.append("Digest");
                }
                if ((i & 4) != 0) {
                    if (builder.length() > 0) builder.append(',');
                    builder.append("NTLM");
                }
                if ((i & 8) != 0) {
                    if (builder.length() > 0) builder.append(',');
                    builder.append("NTLMv2");
                }
                authSpec = builder.toString();
            }
            userName = extras.getString("com.norrelio.proxy.extra.USER_NAME", "anonymous");
            // Only the domain is trimmed; the user name and password are written exactly as given.
            domain = extras.getString("com.norrelio.proxy.extra.DOMAIN", "local").trim();
            password = extras.getString("com.norrelio.proxy.extra.PASSWORD", "");

            if (localPort < 1024 || localPort > 65535)
                throw new IllegalArgumentException("invalid local port");
            if (authSpec.isEmpty())
                throw new IllegalArgumentException("no allowed authentication methods");
            if (userName.isEmpty())
                throw new IllegalArgumentException("missing user name");
            if (!singleLinePattern.matcher(userName).matches())
                throw new IllegalArgumentException("user name contains newline");
            if (!singleLinePattern.matcher(domain).matches())
                throw new IllegalArgumentException("domain contains newline");
            if (!singleLinePattern.matcher(password).matches())
                throw new IllegalArgumentException("password contains newline");
        }

        final String upstreamHost;
        final int upstreamPort;
        final String[] upstreamExclusions;
        {
            upstreamHost = upstreamProxy.getHost();
            // The host comes from the compat wrapper, while the port and exclusions are read
            // straight from ProxyInfo.
            upstreamPort = proxyInfo.getPort();
            upstreamExclusions = proxyInfo.getExclusionList();

            if (upstreamHost == null || upstreamHost.isEmpty())
                throw new IllegalArgumentException("invalid upstream proxy host");
            if (!singleLinePattern.matcher(upstreamHost).matches())
                throw new IllegalArgumentException("upstream proxy host contains newline");
            if (upstreamPort <= 0 || upstreamPort > 65535)
                throw new IllegalArgumentException("invalid upstream proxy port");
            // Null entries are skipped here and when the file is written; empty entries pass this
            // check but produce no NoProxy line.
            if (upstreamExclusions != null) for (String s : upstreamExclusions) {
                if (s != null) if (!singleLinePattern.matcher(s).matches())
                    throw new IllegalArgumentException("exclusion contains newline");
            }
        }

        {
            File tempFile = tempConfigFile;
            // Removes any leftover swap file so the writer starts empty. The live config is
            // replaced only by the rename below, never by a half-written file.
            tempFile.delete();
            try (PrintWriter writer = new PrintWriter(tempFile, "UTF-8")) {
                writer.format("Listen %d\n", localPort);
                writer.format("Auth %s\n", authSpec);
                // Puts a backslash before each backslash or double quote, so a value cannot end
                // the quoted field early. Example: a"b\c is written as "a\"b\\c".
                writer.format("UserName \"%s\"\n", userName.replaceAll("[\\\\\"]", "\\\\$0"));
                writer.format("Domain \"%s\"\n", domain.replaceAll("[\\\\\"]", "\\\\$0"));
                writer.format("Password \"%s\"\n", password.replaceAll("[\\\\\"]", "\\\\$0"));
                writer.format("Proxy \"%s:%d\"\n", upstreamHost.replaceAll("[\\\\\"]", "\\\\$0"), upstreamPort);
                if (upstreamExclusions != null) for (String s : upstreamExclusions) {
                    if (s != null) if (!s.isEmpty())
                        writer.format("NoProxy \"%s\"\n", s.replaceAll("[\\\\\"]", "\\\\$0"));
                }
            } catch (Exception e) {
                // The cause is dropped; the swap file may stay behind, and the next applyConfig
                // deletes it.
                throw new RuntimeException("unable to write config file");
            }
            // Renames the swap file over the live config. On failure the old config, if any,
            // remains in effect for later starts.
            if (!tempFile.renameTo(configFile))
                throw new RuntimeException("unable to swap config file");
        }
    }

    @Override
    public final synchronized boolean disable() {
        // checkCallingOrSelfPermission checks the binder caller, or this process when the call is
        // local.
        if (service.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("not granted this permission: android.permission.CHANGE_NETWORK_STATE");

        // The config is deleted first so that no later startAuthThread, including the one in the
        // constructor after a restart, brings the worker back.
        configFile.delete();
        stopAuthThread();
        return authThread == null;
    }

    @Override
    public final synchronized boolean enable(Bundle extras) {
        if (service.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("not granted this permission: android.permission.CHANGE_NETWORK_STATE");

        // With null extras the existing config file is reused. A validation exception propagates
        // before any restart, so a running worker keeps its old settings.
        if (extras != null) applyConfig(extras);
        startAuthThread();
        // False when no readable config exists, because startAuthThread then returns without
        // creating a thread.
        return authThread != null;
    }

    public final void startAuthThread() {
        if (authThread != null) stopAuthThread();
        File configFile = this.configFile;
        // With no readable config nothing starts and the field stays null.
        if (!configFile.canRead()) return;
        // Without the bundled program (a build that ships no asset), Debian's cntlm runs instead;
        // it knows neither -Q nor -n nor a list after Auth, so it is given one method, and as it
        // can't be quiet its console output goes to /dev/null (the pipe is closed: SIGPIPE).
        authThread = new AuthThread(programFile.canExecute() ? Arrays.asList(
                programFile.getPath(), "-fQnc", configFile.getPath()) : Arrays.asList("/bin/sh", "-c",
                "exec \"$0\" \"$@\" >/dev/null 2>&1", "/usr/sbin/cntlm", "-f", "-a", "NTLMv2", "-c", configFile.getPath()), authDir);
        // start returns at once, so callers learn only that the worker thread exists, not that the
        // child process launched.
        authThread.start();
    }

    @Override
    public final synchronized boolean isEnabled() {
        return authThread != null;
    }

    @Override
    public final int getRemoteVersion() {
        return 20210303;
    }

    /**
     * Runs the command in workDir again and again until terminate is called. The lock guards
     * process and stopRequested, which are shared between run and callers on other threads.
     */
    public static class AuthThread extends Thread {
        public final Object lock = new Object();
        public final List command;
        public final File workDir;
        public Process process;
        public boolean stopRequested;

        public AuthThread(List command, File workDir) {
            this.command = command;
            this.workDir = workDir;
            process = null;
            stopRequested = false;
        }

        /**
         * Returns true once the process has exited. From API 26 it delegates to
         * NotificationHelper.waitForProcess. Earlier versions poll exitValue, which throws
         * IllegalThreadStateException while the process runs, every 100 ms for 1000 ms (ten
         * polls).
         */
        public static boolean waitForExit(Process process)
                throws InterruptedException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return NotificationHelper.waitForProcess(process, TimeUnit.MILLISECONDS);

            for (long time = 1000; time > 0; ) {
                long delay = Math.min(100, time);
                Thread.sleep(delay);
                try {
                    process.exitValue();
                    return true;
                } catch (IllegalThreadStateException ignore) {
                }
                time -= delay;
            }
            return false;
        }

        public final void terminate() {
            // Holding the lock throughout keeps run from spawning a new process between the stop
            // flag and the kill. notify wakes run from its 5 s back-off wait.
            synchronized (lock) {
                stopRequested = true;
                lock.notify();
                if (process != null) {
                    try {
                        Log.d(ProxyAuthenticatorService.class.getSimpleName(),
                                "destroy authenticator process");
                        process.destroy();
                        if (waitForExit(process)) {
                            process = null;
                            return;
                        }
                    } catch (Exception ignore) {}
                    try {
                        Log.d(ProxyAuthenticatorService.class.getSimpleName(),
                                "destroy authenticator process forcibly");
                        // Before API 26 there is no forcible call, so this step repeats destroy
                        // and waits again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            NotificationHelper.destroyProcessForcibly(process);
                        else
                            process.destroy();
                        if (waitForExit(process)) {
                            process = null;
                            return;
                        }
                    } catch (Exception ignore) {}
                    // process stays non-null here, so a second terminate would try again.
                    Log.e(ProxyAuthenticatorService.class.getSimpleName(),
                            "authenticator process cannot be terminated");
                }
            }
        }

        @Override
        public final void run() {
            try {
                Log.d(ProxyAuthenticatorService.class.getSimpleName(), "authenticator thread started");
                // Counts consecutive exits that happened within 5 s of starting.
                int errCount = 0;
                while (true) {
                    final Process newProcess;
                    // The stop check and the process start share the lock, so a terminate either
                    // runs before the start (and this loop returns) or sees the new process and
                    // kills it.
                    synchronized (lock) {
                        if (stopRequested) return;
                        Log.d(ProxyAuthenticatorService.class.getSimpleName(),
                                "create new authenticator process");
                        // stderr is merged into stdout. Both stdin and the merged output are
                        // closed at once, so the child reads EOF and has no reader for its output.
                        newProcess = new ProcessBuilder(command)
                                .directory(workDir)
                                .redirectErrorStream(true)
                                .start();
                        try {
                            newProcess.getOutputStream().close();
                        } catch (Exception ignore) {}
                        try {
                            newProcess.getInputStream().close();
                        } catch (Exception ignore) {}
                        process = newProcess;
                    }
                    final long startTime = SystemClock.uptimeMillis();
                    // Waits outside the lock so terminate can take the lock and destroy the
                    // process meanwhile.
                    final int exitValue = newProcess.waitFor();
                    final long endTime = SystemClock.uptimeMillis();
                    synchronized (lock) {
                        process = null;
                        if (stopRequested) break;
                        Log.w(ProxyAuthenticatorService.class.getSimpleName(),
                                "authenticator process terminated unexpectedly, exitValue = " +
                                        exitValue);
                        // Example: a run lasting 6 s resets the count. The sixth quick exit in a
                        // row makes errCount 6 and throws, which ends the loop through the catch
                        // below.
                        if (endTime - startTime > 5000) errCount = 0;
                        else if (++errCount > 5) throw new RuntimeException("respawn too fast");
                        // wait releases the lock, giving a 5 s pause before the next spawn.
                        // terminate's notify cuts the pause short, and the next loop then returns
                        // on stopRequested.
                        lock.wait(5000);
                    }
                }
            } catch (Exception e) {
                // Covers a failed process start, interruption and too-fast respawning; terminate
                // then sets stopRequested and kills any remaining process.
                Log.e(ProxyAuthenticatorService.class.getSimpleName(), "authenticator " +
                        "thread terminated unexpectedly, exception = " + e);
                terminate();
            }
        }
    }
}
