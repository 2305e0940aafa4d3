/*
 * Marker binder interface with no methods of its own.
 */
package com.norrelio.console;

import android.os.IInterface;

interface IBleManagerInternal extends IInterface {

}
