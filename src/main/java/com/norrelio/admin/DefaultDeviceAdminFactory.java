package com.norrelio.admin;

/**
 * Default implementation for {@link DeviceAdminFactory}.
 */
public class DefaultDeviceAdminFactory extends DeviceAdminFactory {

    /**
     * Starts with no instance, so the first getDeviceAdmin call creates one.
     */
    public DefaultDeviceAdminFactory() {
        deviceAdmin = null;
    }
}
