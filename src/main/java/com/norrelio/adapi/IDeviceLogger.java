/*
 * Defines a binder contract for passing log records of several value types between processes, with
 * a Stub that receives them and a Proxy that sends them. A Proxy call writes the interface token
 * and its arguments into a Parcel and calls transact with a per-method code. The remote Stub's
 * onTransact checks the token, reads the arguments back in the same order and calls the matching
 * abstract method that a subclass supplies. Every Proxy call passes flags 0, so it waits for the
 * reply and rethrows any exception the reply reports. Codes and field order are fixed on both
 * sides, so a change to a Proxy method's writes needs the same change to its Stub case.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IDeviceLogger extends IInterface {
    /**
     * Every Proxy call writes this token first and the Stub checks it before reading arguments, so
     * both sides must hold the same string or the check fails.
     */
    static final String DESCRIPTOR = "com.norrelio.adapi.IDeviceLogger";

    void logRaw(byte[] data) throws RemoteException;

    void logDouble(int level, double data, String text) throws RemoteException;

    void logBoolean(int level, String tag, boolean flag) throws RemoteException;

    void logInt(int pid, int level, String text) throws RemoteException;

    void logEvent(int level, String text) throws RemoteException;

    void logString(int level, String tag, String text) throws RemoteException;

    void logLong(long duration, String tag, int flags) throws RemoteException;

    /**
     * Subclasses supply the seven log methods; this class only decodes incoming transactions and
     * dispatches them.
     */
    abstract class Stub extends Binder implements IDeviceLogger {
        /**
         * Public constant, assigned 0 once in the static initializer below.
         */
        public static final int DEFAULT_VALUE;

        static {
            DEFAULT_VALUE = 0;
        }

        // Transaction codes
        static final int TRANSACTION_logRaw = 2;
        /**
         * Method codes run from 2 to 8 with no repeats, and 1 is kept for the version reply in
         * onTransact. Every value must stay between 1 and 0xFFFFFF so the token check in
         * onTransact covers it.
         */
        static final int TRANSACTION_logDouble = 7;
        static final int TRANSACTION_logBoolean = 4;
        static final int TRANSACTION_logInt = 5;
        static final int TRANSACTION_logEvent = 3;
        static final int TRANSACTION_logString = 8;
        static final int TRANSACTION_logLong = 6;

        // Interface transaction codes
        static final int INTERFACE_TRANSACTION = 0x5f4e5446;

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface(DESCRIPTOR) on this
         * binder return the object itself to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The Stub is itself the Binder that is handed to other processes, so it returns itself.
         */
        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 0xFFFFFF form the method-call range and must carry the token.
            // INTERFACE_TRANSACTION lies above that range, so it is answered without reading data.
            // enforceInterface throws if the token is missing or names another interface.
            if (code >= 1 && code <= 0xFFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // The reply holds only the descriptor string, with no exception header before it.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // Reports the interface version
                    reply.writeNoException();
                    // The value follows the no-exception header, so a reader must call
                    // readException before readInt. No Proxy method here sends code 1.
                    reply.writeInt(20210203);
                    return true;
                case TRANSACTION_logRaw:
                    // Yields null when the sender wrote a null array, so logRaw must accept
                    // null.
                    byte[] bytes = data.createByteArray();
                    logRaw(bytes);
                    // This header is written only after the method returns, and the Proxy's
                    // readException reads it before doing anything else.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logDouble:
                    // Reads must follow the Proxy's write order of int, double, string. Reading
                    // the double before the int would misread every value after it.
                    int doubleLevel = data.readInt();
                    double value = data.readDouble();
                    String doubleText = data.readString();
                    logDouble(doubleLevel, value, doubleText);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logBoolean:
                    int flagLevel = data.readInt();
                    // The boolean travels as an int, and any nonzero value counts as true, so the
                    // Proxy's 1 and 0 map back to true and false.
                    boolean flag = data.readInt() != 0;
                    String flagTag = data.readString();
                    // The wire order is level, flag, tag, but the call takes level, tag, flag, so
                    // the string read third goes in as the second argument.
                    logBoolean(flagLevel, flagTag, flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logInt:
                    // The first int is the processId the Proxy writes before the level.
                    int pid = data.readInt();
                    int identifiedLevel = data.readInt();
                    String identifiedText = data.readString();
                    logInt(pid, identifiedLevel, identifiedText);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logEvent:
                    int simpleLevel = data.readInt();
                    String simpleText = data.readString();
                    logEvent(simpleLevel, simpleText);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logString:
                    int taggedLevel = data.readInt();
                    // The first string is the tag and the second is the text, the order the
                    // Proxy's logString writes them.
                    String taggedTag = data.readString();
                    String taggedText = data.readString();
                    logString(taggedLevel, taggedTag, taggedText);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logLong:
                    // The int is read first even though it is the last argument of logLong. This
                    // matches the Proxy, which writes its third parameter before the long.
                    final int timedFlags = data.readInt();
                    long duration = data.readLong();
                    String timedTag = data.readString();
                    logLong(duration, timedTag, timedFlags);
                    reply.writeNoException();
                    return true;

                // Codes not listed here, including 0 and anything above 8 other than
                // INTERFACE_TRANSACTION, go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side of the contract. Nothing here assigns remote, so whoever creates a Proxy
         * must set it before any call. Each method obtains two parcels, writes the token and
         * arguments, calls transact, calls readException, and recycles both parcels in finally.
         */
        public static class Proxy implements IDeviceLogger {
            public IBinder remote;

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder rather than the Proxy, so the Proxy can be passed on
                // or compared by the binder it wraps.
                return remote;
            }

            @Override
            public final void logInt(int processId, int level, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first because the Stub calls enforceInterface before it
                    // reads any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(processId);
                    data.writeInt(level);
                    data.writeString(message);
                    // With flags 0 the call blocks until the Stub returns. readException then
                    // rethrows any exception the reply reports, or returns quietly after the
                    // Stub's writeNoException.
                    remote.transact(TRANSACTION_logInt, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels return to the pool whether transact or readException threw, and
                    // neither may be used after recycle.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void logRaw(byte[] data) throws RemoteException {
                Parcel data2 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data2.writeInterfaceToken(DESCRIPTOR);
                    // A null array is written so that createByteArray in the Stub returns null.
                    data2.writeByteArray(data);
                    remote.transact(TRANSACTION_logRaw, data2, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data2.recycle();
                }
            }

            @Override
            public final void logDouble(int level, double value, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    data.writeDouble(value);
                    data.writeString(message);
                    remote.transact(TRANSACTION_logDouble, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void logBoolean(int level, String message, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    // true is sent as 1 and false as 0.
                    data.writeInt(flag ? 1 : 0);
                    // The message is the third value written, and the Stub reads it as the tag.
                    data.writeString(message);
                    remote.transact(TRANSACTION_logBoolean, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void logEvent(int level, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    data.writeString(message);
                    remote.transact(TRANSACTION_logEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void logString(int age, String tag, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(age);
                    data.writeString(tag);
                    data.writeString(message);
                    remote.transact(TRANSACTION_logString, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void logLong(final long time, String message, int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // level is written before the long, and the Stub reads this first int as
                    // flags.
                    data.writeInt(level);
                    data.writeLong(time);
                    data.writeString(message);
                    remote.transact(TRANSACTION_logLong, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
