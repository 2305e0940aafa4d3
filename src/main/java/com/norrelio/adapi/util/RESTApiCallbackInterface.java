package com.norrelio.adapi.util;

public interface RESTApiCallbackInterface {
	/** Every HTTP answer; 200 goes on to onSuccess, any other code to onError. */
	public default void onResponse(int httpcode, String retVal) {
		if (httpcode == 200)
			onSuccess(httpcode, retVal);
		else
			onError(httpcode, retVal);
	}
	public default void onSuccess(int httpcode, String retVal) {
		onSuccess(retVal);
	}
	public default void onError(int httpcode, String retVal) {
		onError(retVal);
	}
	public default void onSuccess(String retVal) {
	}
	public default void onError(String retVal) {
	}
}
