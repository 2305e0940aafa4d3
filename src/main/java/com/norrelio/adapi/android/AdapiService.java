/*
 * Base service that gives subclasses one AdapiClient, named adapiContext, created together with
 * the service.
 */
package com.norrelio.adapi.android;

import android.app.Service;

import com.norrelio.adapi.client.AdapiClient;

abstract public class AdapiService extends Service {
    public final AdapiClient adapiContext = new AdapiClient();
}
