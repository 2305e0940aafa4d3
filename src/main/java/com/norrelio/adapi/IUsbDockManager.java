/*
 * Defines a Binder IPC contract with four string queries keyed by a port argument, four byte-array
 * operations, callback registration and a stop call. A service extends Stub, and clients get an
 * instance through Stub.asInterface. Each forwarding Proxy method writes the interface token and
 * its arguments into a pooled Parcel, sends it synchronously under a fixed code, then reads an
 * exception marker and the result. onTransact checks the token, reads the arguments in the same
 * order, calls the subclass's method and writes the marker and result. Both sides share the
 * TRANSACTION_ constants, so those codes and the argument order make up the wire format.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The four byte[] methods declare no RemoteException, which fits their Proxy versions never
 * calling transact.
 */
public interface IUsbDockManager extends IInterface {
    /**
     * The callback is sent as a Binder object, so the service side gets something it can call back
     * through rather than a copy of data.
     */
    void registerCallback(ISignageService callback) throws RemoteException;

    void stop() throws RemoteException;

    String getDockVersion(String port) throws RemoteException;

    String getDockStatus(String port) throws RemoteException;

    String queryDockState(String port) throws RemoteException;

    String queryDockConfig(String port) throws RemoteException;

    byte[] encrypt(byte[] in);

    byte[] decrypt(byte[] in);

    byte[] sign(byte[] in);

    byte[] verify(byte[] in);

    /**
     * The Binder framework delivers each incoming call to onTransact, which picks the subclass
     * method by transaction code.
     */
    abstract class Stub extends Binder implements IUsbDockManager {
        public static final String DESCRIPTOR = "com.norrelio.adapi.IUsbDockManager";
        /**
         * Changing a value changes what any separately built peer must send. No two constants may
         * share a value, because each one is a case label in the switch in onTransact and
         * duplicate labels do not compile.
         */
        static final int TRANSACTION_registerCallback = 1001;
        static final int TRANSACTION_stop = 1002;
        private static final int TRANSACTION_decrypt = 7;
        private static final int TRANSACTION_encrypt = 6;
        private static final int TRANSACTION_getDockStatus = 2;
        private static final int TRANSACTION_getDockVersion = 3;
        /**
         * Code 1 has no interface method, and only onTransact answers it, so a caller has to issue
         * a raw transact with code 1 to read the fixed integer.
         */
        private static final int TRANSACTION_getVersion = 1;
        private static final int TRANSACTION_queryDockConfig = 4;
        private static final int TRANSACTION_queryDockState = 5;
        private static final int TRANSACTION_sign = 8;
        private static final int TRANSACTION_verify = 9;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, which
            // is how asInterface recognises a same-process caller.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrelio.adapi.IUsbDockManager interface,
         * generating a proxy if needed.
         */
        public static IUsbDockManager asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy around null.
            if ((obj == null)) {
                return null;
            }
            // A binder living in this process returns its own Stub here, so calls reach the
            // implementation directly with no parceling. A remote binder returns null and is
            // wrapped in a Proxy below.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUsbDockManager))) {
                return ((IUsbDockManager) iin);
            }
            // Each call builds a new Proxy, and remote is its only state.
            Proxy proxy = new Proxy();
            proxy.remote = obj;
            return proxy;
        }

        @Override
        public final IBinder asBinder() {
            // The Stub is its own Binder, and this is the object handed to other processes.
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is answered before the token check because its code lies outside the call
                // range checked next.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Every code in this interface falls within FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION (1 to 0x00ffffff). So each call must begin with the token
            // Proxy writes, and a mismatched token makes enforceInterface throw SecurityException
            // before any argument is read.
            if ((code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Like every case, it writes the no-exception marker before the value, because the
                // reader calls readException first.
                case TRANSACTION_getVersion: {
                    reply.writeNoException();
                    reply.writeInt(20241023);
                    return true;
                }
                // Each string case reads its one argument in the order Proxy wrote it, calls the
                // implementation, then writes the marker and the result. A null string sent by the
                // caller arrives as null and is passed on unchanged.
                case TRANSACTION_getDockStatus: {
                    String station = (data.readString());
                    String _result = this.getDockStatus(station);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDockVersion: {
                    String device = (data.readString());
                    String _result = this.getDockVersion(device);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_queryDockConfig: {
                    String port = (data.readString());
                    String _result = this.queryDockConfig(port);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_queryDockState: {
                    String port = (data.readString());
                    String _result = this.queryDockState(port);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // createByteArray returns a new array holding the bytes from the parcel, or null
                // if the sender wrote a null array. The returned array is written back whole.
                case TRANSACTION_encrypt: {
                    byte[] in = (data.createByteArray());
                    byte[] _result = this.encrypt(in);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_decrypt: {
                    byte[] in = (data.createByteArray());
                    byte[] _result = this.decrypt(in);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_sign: {
                    byte[] in = (data.createByteArray());
                    byte[] _result = this.sign(in);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_verify: {
                    byte[] in = (data.createByteArray());
                    byte[] _result = this.verify(in);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // readStrongBinder reads the binder the Proxy wrote with writeStrongInterface,
                    // and asInterface turns it back into an ISignageService.
                    ISignageService callback = ISignageService.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                // There are no arguments and no result, and the reply carries only the marker, so
                // a synchronous caller learns when stop has returned.
                case TRANSACTION_stop: {
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IUsbDockManager {
            /**
             * This is set by asInterface and must be non-null before any method that calls
             * transact.
             */
            public IBinder remote;

            @Override
            public final IBinder asBinder() {
                // Returning the wrapped binder means that passing this Proxy on to another process
                // passes the original service binder.
                return remote;
            }

            @Override
            public final void registerCallback(ISignageService callback) throws RemoteException {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    // The token comes first because enforceInterface in onTransact reads it before
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or a null binder when callback is null.
                    data.writeStrongInterface(callback);
                    // Flags 0 make the call synchronous, so transact blocks until the service's
                    // onTransact has filled reply.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows an exception the service side reported in reply; otherwise it
                    // consumes the marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stop() throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, matching the case in onTransact that reads nothing.
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getDockVersion(String device) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    remote.transact(TRANSACTION_getDockVersion, data, reply, 0);
                    reply.readException();
                    // The result is read after readException because the service writes the marker
                    // first.
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getDockStatus(String station) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(station);
                    // getDockStatus and getDockVersion have the same parcel layout, so only the
                    // code, 2 or 3, decides which implementation answers.
                    remote.transact(TRANSACTION_getDockStatus, data, reply, 0);
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String queryDockState(String port) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(port);
                    remote.transact(TRANSACTION_queryDockState, data, reply, 0);
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String queryDockConfig(String port) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(port);
                    // The same holds for queryDockConfig and queryDockState with codes 4 and 5.
                    // Swapping the two constants would swap which method answers each call.
                    remote.transact(TRANSACTION_queryDockConfig, data, reply, 0);
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Byte array calls are not forwarded by the proxy
            @Override
            public final byte[] encrypt(byte[] in) {
                // Throws before any parcel is obtained, so codes 6 to 9 are never sent from a
                // Proxy. Only a caller that transacts those codes itself reaches them in
                // onTransact.
                throw new UnsupportedOperationException();
            }

            @Override
            public final byte[] decrypt(byte[] in) {
                throw new UnsupportedOperationException();
            }

            @Override
            public final byte[] sign(byte[] in) {
                throw new UnsupportedOperationException();
            }

            @Override
            public final byte[] verify(byte[] in) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
