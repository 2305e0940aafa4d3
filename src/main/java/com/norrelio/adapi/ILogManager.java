/*
 * Defines a Binder contract for log queries and logger lookup. Stub dispatches transaction codes 1
 * to 6 to its abstract methods and writes each result after the no-exception marker. Proxy
 * marshals the string queries and the logger lookup into parcels sent through its stored IBinder.
 * asInterface returns a same-process implementation directly and wraps any other binder in a
 * Proxy. Strings, byte arrays, a mixed list of primitives and a nested IDeviceLogger binder travel
 * in these parcels, so both sides must use the same codes and the same read and write order.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILogManager extends IInterface {
    byte[] exportLogs(int i, String str, long time, boolean flag, int count);

    IDeviceLogger getDeviceLogger(int i) throws RemoteException;

    byte[] getLogData();

    String queryLogByKey(String str) throws RemoteException;

    String queryLogByName(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements ILogManager {
        private static final String DESCRIPTOR = "com.norrelio.adapi.ILogManager";
        static final int TRANSACTION_exportLogs = 5;
        static final int TRANSACTION_getDeviceLogger = 6;
        static final int TRANSACTION_getLogData = 4;
        /**
         * Code 1 has no interface method. onTransact replies to it directly with a fixed integer.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_queryLogByKey = 3;
        static final int TRANSACTION_queryLogByName = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local ILogManager when queryLocalInterface finds
         * one, and otherwise a new Proxy holding the binder.
         */
        public static ILogManager asInterface(IBinder iBinder) {
            ILogManager iLogManager;
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof ILogManager)) {
                iLogManager = (ILogManager) queryLocalInterface;
            } else {
                Proxy proxy = new Proxy();
                proxy.remote = iBinder;
                iLogManager = proxy;
            }
            return iLogManager;
        }

        public final IBinder asBinder() {
            return this;
        }

        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            String queryLogByName;
            // Only user call codes, 1 through 16777215, must start with the interface token. The
            // descriptor query code lies above that range and is never checked.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: reply with the descriptor
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (i) {
                case TRANSACTION_getVersion /*1*/:
                    parcel2.writeNoException();
                    parcel2.writeInt(20210203);
                    break;
                case TRANSACTION_queryLogByName /*2*/:
                    queryLogByName = queryLogByName(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(queryLogByName);
                    break;
                case TRANSACTION_queryLogByKey /*3*/:
                    // The queryLogByName local serves as a scratch string here and in the
                    // exportLogs case. It holds whatever the current case needs, not only a
                    // name-query result.
                    queryLogByName = queryLogByKey(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(queryLogByName);
                    break;
                case TRANSACTION_getLogData /*4*/:
                    byte[] logData = getLogData();
                    parcel2.writeNoException();
                    parcel2.writeByteArray(logData);
                    break;
                case TRANSACTION_exportLogs /*5*/:
                    // Parcels are read in sequence, so the order int, string, long, flag, count
                    // must match the writer exactly. The boolean travels as an int, and any
                    // nonzero value counts as true; for example, 2 reads as true.
                    int readInt = parcel.readInt();
                    queryLogByName = parcel.readString();
                    long readLong = parcel.readLong();
                    boolean readFlag = parcel.readInt() != 0;
                    int readCount = parcel.readInt();
                    byte[] exported = exportLogs(readInt, queryLogByName, readLong, readFlag, readCount);
                    parcel2.writeNoException();
                    parcel2.writeByteArray(exported);
                    break;
                case TRANSACTION_getDeviceLogger /*6*/:
                    // The logger is written as its binder, or as null when the method returns
                    // null. The caller rebuilds an IDeviceLogger from that binder.
                    IDeviceLogger deviceLogger = getDeviceLogger(parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeStrongInterface(deviceLogger);
                    break;
                default:
                    // Unknown codes fall through to Binder's default handling, which returns false
                    // for codes it does not recognise.
                    return super.onTransact(i, parcel, parcel2, flags);
            }
            return true;
        }

        public static class Proxy implements ILogManager {
            public IBinder remote;

            public final byte[] exportLogs(int i, String str, long time, boolean flag, int count) {
                return null;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final String queryLogByKey(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_queryLogByKey, obtain, obtain2, 0);
                    // Rethrows any exception the service reported, before the result string is
                    // read.
                    obtain2.readException();
                    str = obtain2.readString();
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Sends the int argument, then reads a binder from the reply. A null binder yields
             * null. A same-process IDeviceLogger is returned as is, and any other binder is
             * wrapped in an IDeviceLogger.Stub.Proxy. The parcels are recycled before returning,
             * which does not matter because the result holds the binder, not the parcel.
             */
            public final IDeviceLogger getDeviceLogger(int i) throws RemoteException {
                IDeviceLogger iDeviceLogger = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(i);
                    this.remote.transact(Stub.TRANSACTION_getDeviceLogger, obtain, obtain2, 0);
                    obtain2.readException();
                    IBinder readStrongBinder = obtain2.readStrongBinder();
                    int transactionCode = IDeviceLogger.Stub.DEFAULT_VALUE;
                    if (readStrongBinder != null) {
                        // queryLocalInterface returns an object only when this descriptor matches
                        // the one the logger registered. If they differ, even a same-process
                        // logger is reached through a proxy.
                        IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.norrelio.adapi.IDeviceLogger");
                        if (queryLocalInterface != null && (queryLocalInterface instanceof IDeviceLogger)) {
                            iDeviceLogger = (IDeviceLogger) queryLocalInterface;
                        } else {
                            IDeviceLogger.Stub.Proxy proxy = new IDeviceLogger.Stub.Proxy();
                            proxy.remote = readStrongBinder;
                            iDeviceLogger = proxy;
                        }
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return iDeviceLogger;
            }

            public final String queryLogByName(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The token goes first so that the stub's enforceInterface accepts the call,
                    // and the name follows because the stub reads it next.
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_queryLogByName, obtain, obtain2, 0);
                    obtain2.readException();
                    str = obtain2.readString();
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final byte[] getLogData() {
                return null;
            }
        }
    }
}
