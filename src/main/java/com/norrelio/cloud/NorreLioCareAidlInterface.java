/*
 * Defines a Binder IPC contract of four calls and the client side that marshals them. asInterface
 * turns an IBinder into an implementation: it hands back the same-process object when the binder
 * has one, and otherwise wraps the binder in a Proxy. Each Proxy call writes the interface
 * descriptor and its string arguments into pooled Parcels and sends them with a fixed transaction
 * code. It then rethrows any exception the remote side wrote and reads the single reply value. The
 * descriptor and codes must match what the serving side expects, or calls reach the wrong handler
 * or are refused.
 */
package com.norrelio.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NorreLioCareAidlInterface extends IInterface {
    String executeCommand(String command, String arguments) throws RemoteException;

    String executeQuery(String query, String arguments) throws RemoteException;

    String getInfo() throws RemoteException;

    int getRemoteVersion() throws RemoteException;

    /**
     * Server-side base class: a Binder that is also the interface, so a local implementation can
     * be returned directly by asInterface.
     */
    public abstract static class Stub extends Binder implements NorreLioCareAidlInterface {
        /**
         * A null binder yields null. A descriptor match through queryLocalInterface skips IPC
         * entirely, so in-process callers get the real object and calls run without marshalling.
         */
        public static NorreLioCareAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.norrelio.cloud.NorreLioCareAidlInterface");
                if (iin != null && iin instanceof NorreLioCareAidlInterface) {
                    return (NorreLioCareAidlInterface) iin;
                }
                // A new Proxy is built on every call for a remote binder; nothing is cached
                // between calls.
                Proxy proxy = new Proxy();
                proxy.remote = obj;
                return proxy;
            }
        }

        public static class Proxy implements NorreLioCareAidlInterface {
            /**
             * Set by asInterface right after construction, and every call dereferences it, so a
             * Proxy created any other way needs this set before use.
             */
            public IBinder remote;

            @Override
            public final String executeCommand(String command, String arguments) throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.norrelio.cloud.NorreLioCareAidlInterface");
                    data.writeString(command);
                    data.writeString(arguments);
                    // Flag 0 makes this a blocking two-way call, so the reply parcel is already
                    // filled when transact returns.
                    this.remote.transact(9, data, reply, 0);
                    // Must run before reading the result: it consumes the reply's exception header
                    // and rethrows a remote failure here instead of letting it be read as the
                    // string.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws,
                    // so neither may be used after this block.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final String executeQuery(String query, String arguments) throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.norrelio.cloud.NorreLioCareAidlInterface");
                    data.writeString(query);
                    data.writeString(arguments);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final String getInfo() throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.norrelio.cloud.NorreLioCareAidlInterface");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int getRemoteVersion() throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.norrelio.cloud.NorreLioCareAidlInterface");
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    // Same sequence as the string calls, except that the reply payload is read as
                    // an int.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
