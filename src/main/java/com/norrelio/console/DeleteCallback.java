package com.norrelio.console;

import java.util.function.Consumer;

/**
 * Consumer of one default setting entry; the code says what it does.
 */
public final class DeleteCallback implements Consumer<Object> {
    public final int code;
    public final Object target;

    public DeleteCallback(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (code) {
            case 2: {
                // SignageService: adds a default Wi-Fi network.
                DefaultSettings.WifiNetwork network = (DefaultSettings.WifiNetwork) value;
                ((SignageService) target).addDefaultWifiNetwork(network.ssid, network.password);
                break;
            }
            default:
                throw new IllegalArgumentException("code " + code);
        }
    }
}
