/*
 * Holds pending settings for the care service and applies them. The enabled flag is sent as an
 * enable or disable broadcast, and the other fields are written one by one to a shared-preferences
 * file named "adapi_app_settings_key_com.norrelio.icareservice". readCurrentValues reads the
 * enabled flag from a system property and the rest from that file. hasPendingChanges and
 * getEnabledSettings build on it. All public methods except readCurrentValues take the shared
 * reentrant write lock.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigNorreLioCare {

    static public ReentrantReadWriteLock lock;
    static public Context context;

    /**
     * Null means nothing pending for that field. After apply(), reset() clears only enabled; the
     * other fields keep their values.
     */
    static public Boolean enabled = null;
    static public String host = null;
    static public Integer port = null;
    static public String protocol = null;
    static public String settings = null;
    static public String prepairToken = null;
    static public String prepairVirtualDeviceName = null;
    /**
     * Each non-null field is handled independently, so setting only the port changes nothing else.
     * An exception stops the remaining writes, is printed, and still leads to reset and unlock.
     */
    static public void apply(){

        lockWrite();

        try {

            if(enabled != null) {
                final Intent intent = new Intent();

                if (enabled) {
                    intent.setAction("norrelio.cloud.intent.action.ENABLE_SERVICE");
                } else {
                    intent.setAction("norrelio.cloud.intent.action.DISABLE_SERVICE");
                }

                // Lets the broadcast reach packages that are in the stopped state, which would
                // otherwise not receive it.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intent);
            }

            // Each field is committed with its own edit().apply(). The in-memory preferences
            // update at once and disk writes happen asynchronously, so an immediate
            // readCurrentValues already sees the new values.
            if(host != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("host", host).apply();
            }

            if(port != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putInt("port", port).apply();
            }

            if(protocol != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("protocol", protocol).apply();
            }

            if(settings != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("settings", settings).apply();
            }


            if(prepairToken != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("prepair.token", prepairToken).apply();
            }

            if(prepairVirtualDeviceName != null){
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("prepair.virtualDeviceName", prepairVirtualDeviceName).apply();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Clears only enabled. Host, port and the other fields stay set, and because they now
            // match what was stored, a later hasPendingChanges reports them as unchanged.
            reset();
            unlockWrite();
        }

    }

    /**
     * The enabled value is null only if reading the system property threw, so normally one entry
     * is returned. An exception returns null.
     */
    static public JSONArray getEnabledSettings() {

        lockWrite();

        try {
            final Boolean enabled = (Boolean) readCurrentValues().get("service.icare.enabled");

            final JSONArray settingsArray = new JSONArray();

            // Missing or false property values both appear as false, because the read defaults to
            // "false".
            if (enabled != null) {
                settingsArray.put(new JSONObject()
                        .put("name", "service.icare.enabled")
                        .put("value", enabled));
            }

            return settingsArray;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Reads under the write lock, as reset and apply change the fields. Each non-null pending field is compared with the value read
     * back; any mismatch means changes are pending.
     */
    static public boolean hasPendingChanges() {
        lockWrite();
        try {

            final ContentValues values = readCurrentValues();

            if(enabled != null && !enabled.equals(values.get("service.icare.enabled"))){
                return true;
            }


            if(host != null && !host.equals(values.get("service.icare.server.host"))){
                return true;
            }


            // The stored port defaults to 0 when absent, so a pending port of 0 matches an unset
            // preference and is not reported as pending.
            if(port != null && port.intValue() != values.getAsInteger("service.icare.server.port").intValue()){
                return true;
            }


            if(protocol != null && !protocol.equals(values.get("service.icare.server.protocol"))){
                return true;
            }


            if(settings != null && !settings.equals(values.get("service.icare.settings"))){
                return true;
            }


            if(prepairToken != null && !prepairToken.equals(values.get("service.icare.prepair.token"))){
                return true;
            }


            if(prepairVirtualDeviceName != null && !prepairVirtualDeviceName.equals(values.get("service.icare.prepair.virtualDeviceName"))){
                return true;
            }


            return false;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Each read has its own try, so one failure leaves only that value null (or 0 for the port)
     * while the others are still read. Missing string preferences come back as "", so a pending
     * empty string counts as already applied.
     */
    static public ContentValues readCurrentValues() {
        Boolean icareEnabled = null;
        try {
            icareEnabled = Boolean.parseBoolean(SystemPropertiesCompat.getProperty("persist.sys.icare.enabled", "false"));
        } catch (Exception ex) {
        }
        String icareServerHost = null;
        try {
            icareServerHost = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("host", "");
        } catch (Exception ex) {
        }
        int icareServerPort = 0;
        try {
            icareServerPort = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getInt("port", 0);
        } catch (Exception ex) {
        }
        String icareServerProtocol = null;
        try {
            icareServerProtocol = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("protocol", "");
        } catch (Exception ex) {
        }
        String prepairToken = null;
        try {
            prepairToken = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("prepair.token", "");
        } catch (Exception ex) {
        }
        String prepairVirtualDeviceName = null;
        try {
            prepairVirtualDeviceName = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("prepair.virtualDeviceName", "");
        } catch (Exception ex) {
        }
        String icareSettings = null;
        try {
            icareSettings = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("settings", "");
        } catch (Exception ex) {
        }

        final ContentValues values = new ContentValues();
        values.put("service.icare.enabled", icareEnabled);
        values.put("service.icare.server.host", icareServerHost);
        values.put("service.icare.server.port", icareServerPort);
        values.put("service.icare.server.protocol", icareServerProtocol);
        values.put("service.icare.prepair.token", prepairToken);
        values.put("service.icare.prepair.virtualDeviceName", prepairVirtualDeviceName);
        values.put("service.icare.settings", icareSettings);

        return values;
    }

    /**
     * Only the enabled flag is cleared; the other pending fields are left as they are.
     */
    static public void reset() {

        lockWrite();

        enabled = null;

        unlockWrite();
    }

    /**
     * Every call must be paired with unlockWrite on the same thread; reentrancy lets apply() call
     * reset() while already holding the lock.
     */
    static public void lockWrite() {

        final ReentrantReadWriteLock lock = ConfigNorreLioCare.lock;

        lock.writeLock().lock();
    }

    static public void unlockWrite() {

        final ReentrantReadWriteLock lock = ConfigNorreLioCare.lock;

        lock.writeLock().unlock();
    }
}
