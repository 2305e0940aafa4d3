/*
 * Marker binder interface implemented by HttpService's in-process binder.
 */
package com.norrelio.console;

import android.os.IInterface;

public interface IHttpServiceInternal extends IInterface {

}
