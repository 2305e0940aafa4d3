/*
 * Defines a Binder contract for building, looking up and scheduling notifications, registering
 * callbacks and handling byte payloads. Stub reads each incoming transaction's arguments in order,
 * calls the matching abstract method and writes the no-exception marker followed by the result.
 * Booleans are sent as 1 or 0, and deliverPayload sends no result at all. Proxy marshals the
 * string, list, batch, scheduling and callback calls through its stored IBinder. asInterface
 * returns a same-process implementation as is and wraps any other binder in a Proxy. Callbacks
 * cross as binders and are rewrapped through IGeneralCallbackProto.Stub.asInterface on the service
 * side.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface INotificationManager extends IInterface {
    byte[] decodePayload(byte[] data);

    byte[] encodePayload(byte[] data);

    void deliverPayload(byte[] data);

    byte[] processPayload(byte[] data);

    boolean verifyPayload(byte[] data);

    String buildNotification(String str, List<String> list) throws RemoteException;

    String fetchNotificationByTag(String str) throws RemoteException;

    String fetchNotificationById(String str) throws RemoteException;

    String lookupNotification(String str) throws RemoteException;

    boolean submitBatch(byte[] data, List<String> names) throws RemoteException;

    String getGroupInfo(String str) throws RemoteException;

    String getChannelInfo(String str) throws RemoteException;

    boolean scheduleNotification(String str, IGeneralCallbackProto iGeneralCallbackProto, long delay) throws RemoteException;

    boolean registerCallback( String str, IGeneralCallbackProto iGeneralCallbackProto) throws RemoteException;

    public static abstract class Stub extends Binder implements INotificationManager {
        /**
         * The Proxy methods write Stub.DESCRIPTOR as their token, so this single constant governs
         * both the check on the service side and the token on the client side.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.INotificationManager";
        static final int TRANSACTION_buildNotification = 2;
        static final int TRANSACTION_decodePayload = 11;
        static final int TRANSACTION_deliverPayload = 15;
        static final int TRANSACTION_encodePayload = 12;
        static final int TRANSACTION_fetchNotificationById = 7;
        static final int TRANSACTION_fetchNotificationByTag = 6;
        static final int TRANSACTION_getChannelInfo = 10;
        static final int TRANSACTION_getGroupInfo = 9;
        /**
         * Code 1 has no interface method. onTransact answers it itself with a fixed integer.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_lookupNotification = 8;
        static final int TRANSACTION_processPayload = 13;
        static final int TRANSACTION_registerCallback = 5;
        static final int TRANSACTION_scheduleNotification = 4;
        static final int TRANSACTION_submitBatch = 3;
        static final int TRANSACTION_verifyPayload = 14;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local INotificationManager when
         * queryLocalInterface finds one. Otherwise it creates a Proxy and sets its remote field
         * before returning it.
         */
        public static INotificationManager asInterface(IBinder iBinder) {
            INotificationManager iNotificationManager;
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof INotificationManager)) {
                iNotificationManager = (INotificationManager) queryLocalInterface;
            } else {
                Proxy proxy = new Proxy();
                proxy.remote = iBinder;
                iNotificationManager = proxy;
            }
            return iNotificationManager;
        }

        public final IBinder asBinder() {
            return this;
        }

        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            String buildNotification;
            boolean registerCallback;
            // Codes 1 through 16777215 must carry the interface token. The descriptor query code
            // lies above this range, so it is answered without the check.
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
                    parcel2.writeInt(20241023);
                    break;
                case TRANSACTION_buildNotification /*2*/:
                    // Reads the string first and the string list second, the same order
                    // Proxy.buildNotification writes them. createStringArrayList builds a new list
                    // on this side from the parcelled entries.
                    buildNotification = buildNotification(parcel.readString(), parcel.createStringArrayList());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_submitBatch /*3*/:
                    // The byte array comes before the name list, matching Proxy.submitBatch
                    // writing cmds and then atts. The boolean result goes back as 1 or 0.
                    boolean submitBatch = submitBatch(parcel.createByteArray(), parcel.createStringArrayList());
                    parcel2.writeNoException();
                    parcel2.writeInt(submitBatch ? 1 : 0);
                    break;
                case TRANSACTION_scheduleNotification /*4*/:
                    // The registerCallback local also holds this call's result. The callback
                    // arrives as a raw binder and becomes an IGeneralCallbackProto through its
                    // Stub.asInterface. The long is read last because Proxy.scheduleNotification
                    // writes it after the binder.
                    registerCallback = scheduleNotification(parcel.readString(), com.norrelio.adapi.IGeneralCallbackProto.Stub.asInterface(parcel.readStrongBinder()), parcel.readLong());
                    parcel2.writeNoException();
                    parcel2.writeInt(registerCallback ? 1 : 0);
                    break;
                case TRANSACTION_registerCallback /*5*/:
                    // Same layout as scheduleNotification without the trailing long: a string,
                    // then the callback binder.
                    registerCallback = registerCallback(parcel.readString(), com.norrelio.adapi.IGeneralCallbackProto.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    parcel2.writeInt(registerCallback ? 1 : 0);
                    break;
                case TRANSACTION_fetchNotificationByTag /*6*/:
                    // The buildNotification local is reused for every string-returning case from 6
                    // to 10. Each of these cases reads one string and writes one string back.
                    buildNotification = fetchNotificationByTag(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_fetchNotificationById /*7*/:
                    buildNotification = fetchNotificationById(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_lookupNotification /*8*/:
                    buildNotification = lookupNotification(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_getGroupInfo /*9*/:
                    buildNotification = getGroupInfo(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_getChannelInfo /*10*/:
                    buildNotification = getChannelInfo(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeString(buildNotification);
                    break;
                case TRANSACTION_decodePayload /*11*/:
                    // Cases 11 to 13 each read one byte array and write back the byte array the
                    // method returns.
                    byte[] decoded = decodePayload(parcel.createByteArray());
                    parcel2.writeNoException();
                    parcel2.writeByteArray(decoded);
                    break;
                case TRANSACTION_encodePayload /*12*/:
                    byte[] encoded = encodePayload(parcel.createByteArray());
                    parcel2.writeNoException();
                    parcel2.writeByteArray(encoded);
                    break;
                case TRANSACTION_processPayload /*13*/:
                    byte[] processed = processPayload(parcel.createByteArray());
                    parcel2.writeNoException();
                    parcel2.writeByteArray(processed);
                    break;
                case TRANSACTION_verifyPayload /*14*/:
                    // The verification result is sent as an int: 1 for true, 0 for false.
                    boolean verified = verifyPayload(parcel.createByteArray());
                    parcel2.writeNoException();
                    parcel2.writeInt(verified ? 1 : 0);
                    break;
                case TRANSACTION_deliverPayload /*15*/:
                    // deliverPayload returns nothing, so the reply holds only the no-exception
                    // marker. The caller still needs that marker to learn whether the call failed.
                    deliverPayload(parcel.createByteArray());
                    parcel2.writeNoException();
                    break;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognise.
                    return super.onTransact(i, parcel, parcel2, flags);
            }
            return true;
        }

        /**
         * The transaction-sending methods all follow one pattern: obtain request and reply
         * parcels, write the token, write the arguments in the order the stub reads them, and
         * transact with flags 0 so the call waits for the reply. readException rethrows a
         * service-side exception before the result is read, and finally recycles both parcels
         * whether or not the call throws.
         */
        public static class Proxy implements INotificationManager {
            public IBinder remote;

            public final byte[] decodePayload(byte[] data) {
                return null;
            }

            public final byte[] encodePayload(byte[] data) {
                return null;
            }

            public final void deliverPayload(byte[] data) {
            }

            public final byte[] processPayload(byte[] data) {
                return null;
            }

            public final boolean verifyPayload(byte[] data) {
                return false;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes playbackState, then the callback's binder, then packageUUid, the same order
             * as the stub's string, binder, long reads. writeStrongInterface sends the callback's
             * asBinder, so the service receives a binder that refers back to this process's
             * callback object.
             */
            public final boolean scheduleNotification(String playbackState, IGeneralCallbackProto callback, long packageUUid) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(playbackState);
                    obtain.writeStrongInterface(callback);
                    obtain.writeLong(packageUUid);
                    this.remote.transact(Stub.TRANSACTION_scheduleNotification, obtain, obtain2, 0);
                    obtain2.readException();
                    // Any nonzero reply int counts as true; the stub writes 1 or 0.
                    boolean result = obtain2.readInt() != 0;
                    return result;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * ioDevice is reused to hold the reply string. The list is written with
             * writeStringList so the stub can rebuild it with createStringArrayList.
             */
            public final String buildNotification(String ioDevice, List<String> obj) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(ioDevice);
                    obtain.writeStringList(obj);
                    this.remote.transact(Stub.TRANSACTION_buildNotification, obtain, obtain2, 0);
                    obtain2.readException();
                    ioDevice = obtain2.readString();
                    return ioDevice;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Sends one string under code 8 and returns the string the service wrote back.
             */
            public final String lookupNotification(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_lookupNotification, obtain, obtain2, 0);
                    obtain2.readException();
                    str = obtain2.readString();
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * cmds goes before atts because the stub calls createByteArray before
             * createStringArrayList. Reversing the writes would make the stub misread both values.
             */
            public final boolean submitBatch(byte[] cmds, List<String> atts) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeByteArray(cmds);
                    obtain.writeStringList(atts);
                    this.remote.transact(Stub.TRANSACTION_submitBatch, obtain, obtain2, 0);
                    obtain2.readException();
                    boolean result = obtain2.readInt() != 0;
                    return result;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Uses code 7. The ById and ByTag variants differ only in the code they send, so
             * swapping the codes would silently call the other method.
             */
            public final String fetchNotificationById(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_fetchNotificationById, obtain, obtain2, 0);
                    obtain2.readException();
                    str = obtain2.readString();
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Uses code 6, the counterpart of fetchNotificationById's code 7.
             */
            public final String fetchNotificationByTag(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_fetchNotificationByTag, obtain, obtain2, 0);
                    obtain2.readException();
                    str = obtain2.readString();
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * group is reused to hold the reply string, which is returned after the parcels are
             * recycled in finally.
             */
            public final String getGroupInfo(String group) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(group);
                    this.remote.transact(Stub.TRANSACTION_getGroupInfo, obtain, obtain2, 0);
                    obtain2.readException();
                    group = obtain2.readString();
                    return group;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Sends code 10. The layout matches getGroupInfo, one string out and one string back,
             * so only the code tells the two apart.
             */
            public final String getChannelInfo(String id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(id);
                    this.remote.transact(Stub.TRANSACTION_getChannelInfo, obtain, obtain2, 0);
                    obtain2.readException();
                    id = obtain2.readString();
                    return id;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Writes the string and then the callback binder. The stub reads them in that order
             * under code 5, and the reply int becomes the boolean result.
             */
            public final boolean registerCallback(String str, IGeneralCallbackProto callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeStrongInterface(callback);
                    this.remote.transact(Stub.TRANSACTION_registerCallback, obtain, obtain2, 0);
                    obtain2.readException();
                    boolean result = obtain2.readInt() != 0;
                    return result;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
