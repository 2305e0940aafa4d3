package com.norrelio.console;

import android.util.Log;

import com.google.protobuf.Message;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;
import com.norrelio.util.JsonStringFunction;

import org.json.JSONException;

/**
 * SystemUpdateManagerService's calls, chosen by code. 0: the callback DeviceAdmin's
 * installSystemUpdate reports an install error to (onUpdateError). ConsumerOfMessage (accept):
 * 1 applies a policy (getVersionInfo, POST system/update/policy), 2 applies update options
 * (queryStatus, POST system/update/install; file links are refused). Supplier (get): 3 the
 * update info (getSystemStatus, GET system/update/info), 4 the policy (getFirmwareVersion,
 * GET system/update/policy).
 */
public class ServiceSupplier implements JsonStringFunction.Supplier, JsonStringFunction.ConsumerOfMessage<Message> {
    private static final String TAG = "SystemUpdateManagerService";

    public final SystemUpdateManagerService service;
    public final int code;

    public ServiceSupplier(final SystemUpdateManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object get() throws JSONException {
        switch (code) {
            case 3:
                return SystemUpdateManagerService.getUpdateInfoProto(service);
            case 4:
                synchronized (service.lock) {
                    return service.policy.toProto();
                }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final void accept(final Message args) {
        switch (code) {
            case 1:
                SystemUpdateManagerService.applyPolicyProto(service, (SystemUpdatePolicyProto) args);
                break;
            case 2:
                SystemUpdateManagerService.applyUpdateOptions(service, (SystemUpdateOptionsProto) args, true);
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    /** The install could not be done: the update is marked failed. */
    public final void onUpdateError(final int errorCode, final String message) {
        Log.e(TAG, "system update failed: error " + errorCode + ", " + message);
        synchronized (service.lock) {
            switch (service.infoBuilder.getUpdateStatus()) {
                case INSTALLING:
                case WAITING_REBOOT:
                    service.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.INSTALL_FAILED);
                    break;
                default:
                    break;
            }
        }
    }
}
