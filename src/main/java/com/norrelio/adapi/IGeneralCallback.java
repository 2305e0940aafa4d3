/*
 * Lets one process hand a single string to a callback object in another. asInterface returns the
 * local Stub or wraps a remote binder in a Proxy. The Proxy writes the token and the string under
 * TRANSACTION_onCallback, and the Stub's onTransact checks the token, reads the string and calls
 * the subclass's onCallback.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for delivering a text message to a registered callback. Calls are synchronous,
 * so the sender blocks until onCallback returns.
 */
public abstract interface IGeneralCallback extends IInterface {

    void onCallback(String content) throws RemoteException;

    abstract class Stub extends Binder implements IGeneralCallback {

    // Transaction codes
    static final int TRANSACTION_onCallback = 1;

    // Interface transaction codes
    static final int INTERFACE_TRANSACTION = 0x5f4e5446;

    /**
     * The descriptor registered here must match the one asInterface queries and the one the Proxy
     * writes.
     */
    public Stub() {
        attachInterface(this, "com.norrelio.adapi.IGeneralCallback");
    }

        /**
         * A null binder gives null, a binder from this process gives its own object, and any other
         * binder is wrapped in a new Proxy.
         */
        public static IGeneralCallback asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface iInterface = binder.queryLocalInterface("com.norrelio.adapi.IGeneralCallback");
            if (iInterface != null && (iInterface instanceof IGeneralCallback)) {
                return (IGeneralCallback) iInterface;
            }
            IGeneralCallback.Stub.Proxy proxy = new IGeneralCallback.Stub.Proxy();
            proxy.remote = binder;
            return proxy;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 must carry the token, while INTERFACE_TRANSACTION lies above
            // that range and skips the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.norrelio.adapi.IGeneralCallback");
            }
            switch (code) {
                case TRANSACTION_onCallback:
                    String message = data.readString();
                    // A null string from the sender reaches onCallback as null.
                    onCallback(message);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // The reply holds only the descriptor string, with no exception header.
                    reply.writeString("com.norrelio.adapi.IGeneralCallback");
                    return true;

                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Created by asInterface, which sets remote before any call.
         */
        public static class Proxy implements IGeneralCallback {
            public IBinder remote;

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onCallback(String content) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IGeneralCallback");
                    data.writeString(content);
                    // Flags 0 make the call synchronous. The reply carries any exception thrown by
                    // the remote onCallback.
                    remote.transact(TRANSACTION_onCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even if transact or readException threw.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
