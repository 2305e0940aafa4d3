package com.norrelio.adapi.client;

import java.util.prefs.Preferences;

// Resource owner password credentials grant - Means Username/Password flow.
// Client credentials grant - Means Client Id/Client secret flow.
public class AdapiClient extends AdapiContext {
	private Preferences mPrefs =  Preferences.userNodeForPackage(this.getClass());
}
