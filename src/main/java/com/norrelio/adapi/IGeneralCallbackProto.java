/*
 * Carries one byte array from a sender to a callback object, possibly in another process.
 * asInterface returns the local Stub or wraps a remote binder in a Proxy. The Proxy writes the
 * token and the array under code 1, and the Stub's onTransact checks the token, reads the array
 * and calls the subclass's onCallback.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for delivering a raw byte payload to a registered callback. The sender blocks
 * until onCallback returns.
 */
public abstract interface IGeneralCallbackProto extends IInterface {

    void onCallback(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IGeneralCallbackProto {

        /**
         * The descriptor registered here must match the one asInterface queries, the Stub checks
         * and the Proxy writes.
         */
        public Stub() {
            attachInterface(this, "com.norrelio.adapi.IGeneralCallbackProto");
        }

        /**
         * A null binder gives null, a binder created in this process gives its own object, and any
         * other binder gets a new Proxy.
         */
        public static IGeneralCallbackProto asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface iInterface = binder.queryLocalInterface("com.norrelio.adapi.IGeneralCallbackProto");
            if (iInterface != null && (iInterface instanceof IGeneralCallbackProto)) {
                return (IGeneralCallbackProto) iInterface;
            }
            Proxy proxy = new Proxy();
            proxy.remote = binder;
            return proxy;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only codes 1 to 16777215 need the token, so the descriptor query below is answered
            // without it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.norrelio.adapi.IGeneralCallbackProto");
            }
            switch (code) {
                case 1:
                    // A null array sent by the Proxy comes back as null, so onCallback must accept
                    // null.
                    byte[] bytes = data.createByteArray();
                    onCallback(bytes);
                    reply.writeNoException();
                    return true;
                // 1598968902 is the same value as the 0x5f4e5446 INTERFACE_TRANSACTION used by the
                // other stubs. The reply holds only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.norrelio.adapi.IGeneralCallbackProto");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Created by asInterface, which sets remote before any call.
         */
        public static class Proxy implements IGeneralCallbackProto {
            public android.os.IBinder remote;

            @Override // android.os.IInterface
            public final android.os.IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onCallback(byte[] data) throws android.os.RemoteException {
                android.os.Parcel data2 = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data2.writeInterfaceToken("com.norrelio.adapi.IGeneralCallbackProto");
                    // A null array is written in a form that the Stub's createByteArray turns back
                    // into null.
                    data2.writeByteArray(data);
                    // Code 1 must match the Stub's onCallback case. Flags 0 wait for the reply, so
                    // remote exceptions surface here.
                    this.remote.transact(1, data2, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not the call threw, and neither
                    // may be used after recycle.
                    reply.recycle();
                    data2.recycle();
                }
            }
        }
    }
}
