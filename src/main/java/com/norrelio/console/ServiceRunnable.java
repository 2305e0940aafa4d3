package com.norrelio.console;

import android.os.Build;
import android.util.Log;

import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.update.FirmwareCollectionProto;
import com.norrelio.adapi.update.FirmwareInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.os.BuildCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

/**
 * Worker loops and binder calls of the console's services, chosen by code; the target is the
 * service that created it. SystemUpdateManagerService: 0 its worker thread, 1 queryUpdate
 * (POST system/update/check) asks for an update check. UPnPService: 5 the SSDP thread of one
 * network interface (UPnPService.SSDPHandler.start). UsbDockManagerService: 6 its worker thread.
 */
public class ServiceRunnable implements Runnable {
    private static final String TAG = "SystemUpdateManagerService";

    public final Object target;
    public final int code;

    public ServiceRunnable(final Object target, final int code) {
        this.target = target;
        this.code = code;
    }

    public ServiceRunnable(final int code, final Object target) {
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                runUpdateWorker((SystemUpdateManagerService) target);
                break;
            case 1:
                SystemUpdateManagerService.requestUpdateCheck((SystemUpdateManagerService) target);
                break;
            case 5:
                runSsdpResponder((UPnPService.SSDPHandler) target);
                break;
            case 6:
                // UsbDockManagerService: its worker thread, which prepares the CD-ROM media
                UsbDockManagerService.runCdromMediaWorker((UsbDockManagerService) target);
                break;
            default:
                Log.e(TAG, "unknown code " + code);
                break;
        }
    }

    /**
     * Acts on the update status until the service stops. WAITING_CHECK turns into CHECKING once
     * the policy's check interval (4 hours when it gives none) has passed since the last check,
     * CHECK_FAILED after an hour. CHECKING reads the firmware collection. DOWNLOADING and
     * WAITING_INSTALL go through scheduleUpdate, which downloads and moves to INSTALLING as the
     * policy allows. INSTALLING hands the package to DeviceAdmin. A changed state is saved and
     * sent to the callbacks.
     */
    public static void runUpdateWorker(final SystemUpdateManagerService service) {
        while (true) {
            SystemUpdateInfoProto.UpdateStatus status;
            SystemUpdatePolicyCompat policy;
            SystemUpdateInfoProto info = null;
            synchronized (service.lock) {
                if (service.stopping) {
                    return;
                }
                status = service.infoBuilder.getUpdateStatus();
                policy = service.policy;
                long waitMillis = Long.MAX_VALUE;
                final long now = System.currentTimeMillis();
                switch (status) {
                    case WAITING_CHECK:
                    case CHECK_FAILED: {
                        final long lastCheckTime = service.infoBuilder.hasLastCheckTime()
                                ? Timestamps.toMillis(service.infoBuilder.getLastCheckTime()) : 0L;
                        final long interval = status == SystemUpdateInfoProto.UpdateStatus.CHECK_FAILED
                                ? SystemUpdateManagerService.RETRY_INTERVAL_MILLIS
                                : policy.checkIntervalHours > 0 ? policy.checkIntervalHours * SystemUpdateManagerService.HOUR_MILLIS
                                : SystemUpdateManagerService.LONG_INTERVAL_MILLIS;
                        // a last check in the future means the clock was set back
                        if (lastCheckTime + interval <= now || lastCheckTime > now) {
                            service.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.CHECKING);
                            status = SystemUpdateInfoProto.UpdateStatus.CHECKING;
                        } else {
                            waitMillis = lastCheckTime + interval - now;
                        }
                        break;
                    }
                    case DOWNLOADING:
                    case WAITING_INSTALL:
                        waitMillis = service.scheduleUpdate(false);
                        status = service.infoBuilder.getUpdateStatus();
                        break;
                    case INSTALLING:
                        if (service.deviceAdmin.installSystemUpdate(service.installUri, new ServiceSupplier(service, 0))) {
                            // the device reboots into the update; an error comes through onUpdateError
                            service.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.WAITING_REBOOT);
                        } else {
                            Log.e(TAG, "unable to install " + service.installUri);
                            service.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.INSTALL_FAILED);
                        }
                        status = service.infoBuilder.getUpdateStatus();
                        break;
                    default:
                        break;
                }
                if (service.stateChanged) {
                    service.saveState(false);
                    info = SystemUpdateManagerService.getUpdateInfoProto(service);
                } else if (status != SystemUpdateInfoProto.UpdateStatus.CHECKING) {
                    try {
                        service.lock.wait(waitMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            if (info != null) {
                service.notifyCallbacks(info);
                continue;
            }
            checkFirmwareCollection(service, policy);
        }
    }

    /**
     * Reads the firmware collection, protobuf JSON of a FirmwareCollectionProto
     * ({"firmwares":[{...}, ...]}), from the OTA server. The first firmware isFirmwareNewer
     * accepts becomes the target (WAITING_INSTALL); with none the target is cleared
     * (WAITING_CHECK). The collection's ETag is sent back as If-None-Match, and 304 keeps the
     * target. Links are resolved against the collection's URL. Any other answer is CHECK_FAILED.
     */
    public static void checkFirmwareCollection(final SystemUpdateManagerService service, final SystemUpdatePolicyCompat policy) {
        FirmwareInfoProto target = null;
        URL url = null;
        String etag = null;
        boolean failed = false;
        HttpURLConnection connection = null;
        try {
            connection = service.openOtaConnection(policy);
            connection.setConnectTimeout(SystemUpdateManagerService.DISPATCH_TIMEOUT_MILLIS);
            connection.setReadTimeout(SystemUpdateManagerService.OTHER_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            FirmwareInfoProto current;
            String currentEtag;
            synchronized (service.lock) {
                current = service.infoBuilder.hasFirmware() ? service.infoBuilder.getFirmware() : null;
                currentEtag = (service.firmwareCollectionUrl != null
                        && service.firmwareCollectionUrl.toString().equals(connection.getURL().toString()))
                        ? service.firmwareCollectionEtag : null;
            }
            if (currentEtag != null) {
                connection.setRequestProperty("If-None-Match", currentEtag);
            }
            final int responseCode = connection.getResponseCode();
            url = connection.getURL();
            etag = connection.getHeaderField("ETag");
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                target = current;
                if (etag == null) {
                    etag = currentEtag;
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                final FirmwareCollectionProto.Builder collection = FirmwareCollectionProto.newBuilder();
                try (InputStream in = SystemUpdateManagerService.openResponseStream(connection)) {
                    JsonFormat.parser().ignoringUnknownFields().merge(new InputStreamReader(in, StandardCharsets.UTF_8), collection);
                }
                for (final FirmwareInfoProto firmware : collection.getFirmwaresList()) {
                    if (SystemUpdateManagerService.isFirmwareNewer(firmware)) {
                        target = firmware;
                        break;
                    }
                }
            } else {
                throw new IOException("HTTP status " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to check the firmware collection", e);
            failed = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        synchronized (service.lock) {
            // a new policy or an update pushed meanwhile has moved the status on
            if (service.infoBuilder.getUpdateStatus() != SystemUpdateInfoProto.UpdateStatus.CHECKING) {
                return;
            }
            if (failed) {
                service.infoBuilder.setLastCheckTime(Timestamps.fromMillis(System.currentTimeMillis()));
                service.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.CHECK_FAILED);
                return;
            }
            service.setFirmwareTarget(target, url, etag);
            service.setUpdateStatus(target != null ? SystemUpdateInfoProto.UpdateStatus.WAITING_INSTALL
                    : SystemUpdateInfoProto.UpdateStatus.WAITING_CHECK);
        }
    }

    /**
     * Answers SSDP searches (M-SEARCH to 239.255.255.250:1900) that arrive on the handler's
     * interface for ssdp:all, upnp:rootdevice, the basic device type or this device's uuid, which
     * is the UDN that /upnphost/desc.xml gives. The answer points at the handler's LOCATION. It
     * runs until the thread is interrupted; the socket timeout lets it see the interrupt.
     */
    public static void runSsdpResponder(final UPnPService.SSDPHandler handler) {
        final InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        try (MulticastSocket socket = new MulticastSocket(1900)) {
            socket.setSoTimeout(1000);
            socket.joinGroup(group, handler.networkInterface);
            final String uuid = "uuid:" + BuildCompat.ADAPI.getDefaultUuid(ApplicationCompat.context);
            final byte[] buffer = new byte[2048];
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (!Thread.currentThread().isInterrupted()) {
                packet.setLength(buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                final String[] lines = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
                if (!lines[0].trim().toUpperCase(Locale.US).startsWith("M-SEARCH ")) {
                    continue;
                }
                String man = null, st = null;
                for (final String line : lines) {
                    final int colon = line.indexOf(':');
                    if (colon > 0) {
                        final String name = line.substring(0, colon).trim().toUpperCase(Locale.US);
                        if (name.equals("MAN")) man = line.substring(colon + 1).trim();
                        else if (name.equals("ST")) st = line.substring(colon + 1).trim();
                    }
                }
                if (man == null || !man.contains("ssdp:discover") || st == null) {
                    continue;
                }
                final String usn;
                if (st.equals("ssdp:all") || st.equals("upnp:rootdevice")) {
                    st = "upnp:rootdevice";
                    usn = uuid + "::upnp:rootdevice";
                } else if (st.equals("urn:schemas-upnp-org:device:basic:1")) {
                    usn = uuid + "::" + st;
                } else if (st.equals(uuid)) {
                    usn = uuid;
                } else {
                    continue;
                }
                final String date;
                synchronized (UPnPService.httpDateFormat) {
                    date = UPnPService.httpDateFormat.format(new Date());
                }
                final byte[] response = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "DATE: " + date + "\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + handler.location + "\r\n"
                        + "SERVER: Android/" + Build.VERSION.RELEASE + " UPnP/1.0 NorreLioUpnpService/1.0\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: " + usn + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
            }
        } catch (Exception e) {
            Log.e("UPnPService", handler.threadName, e);
        }
    }
}
