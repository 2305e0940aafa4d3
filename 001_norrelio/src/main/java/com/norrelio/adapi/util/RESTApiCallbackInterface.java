package com.norrelio.adapi.util;

public interface RESTApiCallbackInterface {
	public void onSuccess(int httpcode, String retVal);
	public void onError(int httpcode, String retVal);
}
