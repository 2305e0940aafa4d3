package com.norrelio.console;

import com.norrelio.adapi.servlet.AdapiWebApp;

/**
 * Maps an entry of DefaultSettings.webApps to the web app that HttpService mounts.
 */
public final class StreamMapper {
    public static AdapiWebApp mapAdapiWebApp(Class<? extends AdapiWebApp> webApp) {
        try {
            return webApp.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unable to create web app " + webApp.getName(), e);
        }
    }
}
