/*
 * Declares a Binder interface with no calls of its own: Stub only sets transactionCode to 0 in a
 * static block, and Proxy only returns the IBinder held in remote.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILocalService extends IInterface {
    public abstract class Stub extends Binder implements ILocalService {
        public static final int transactionCode;

        static {
            transactionCode = 0;
        }

        public static class Proxy implements ILocalService {
            public IBinder remote;

            public final IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
