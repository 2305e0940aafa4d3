/*
 * Defines a Binder IPC contract for license calls and both sides of it. Stub is the service-side
 * base: it maps each incoming transaction code to one of its abstract methods and writes the
 * result into the reply parcel. Proxy is the client side: it packs each call's arguments into a
 * parcel, sends it through the stored IBinder and reads the reply back. asInterface chooses
 * between them, returning the local object when the binder lives in the same process and a Proxy
 * otherwise. Both sides must agree on each transaction code and on the order in which values are
 * written and read.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseManager extends IInterface {
    public String applyTransform(String str) throws RemoteException;

    String getInfo() throws RemoteException;

    String getDeviceSignature() throws RemoteException;

    LicenseState getState() throws RemoteException;

    String processRequest(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements ILicenseManager {
        /**
         * attachInterface registers the object under this descriptor, and enforceInterface checks
         * incoming calls against it. The Proxy methods write the same text as a literal token, so
         * the literal and this constant must stay identical or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.ILicenseManager";
        static final int TRANSACTION_applyTransform = 4;
        static final int TRANSACTION_getDeviceSignature = 3;
        static final int TRANSACTION_getInfo = 2;
        /**
         * Codes need not be contiguous. getState uses 1001 while the others run from 1 to 5;
         * client and service only have to agree on each value.
         */
        static final int TRANSACTION_getState = 1001;
        /**
         * Code 1 has no matching interface method. onTransact answers it by itself, and Proxy
         * offers no call that sends it.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_processRequest = 5;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so same-process callers skip parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface yields an ILicenseManager, that
         * local object is returned as is; any other binder is wrapped in a new Proxy, so its calls
         * cross the process boundary.
         */
        public static ILicenseManager asInterface(IBinder iBinder) {
            ILicenseManager iLicenseManager;
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof ILicenseManager)) {
                iLicenseManager = (ILicenseManager) queryLocalInterface;
            } else {
                Proxy proxy = new Proxy();
                // remote is set only after construction. A Proxy created elsewhere without this
                // step has a null remote, and its first call fails with a NullPointerException.
                proxy.remote = iBinder;
                iLicenseManager = proxy;
            }
            return iLicenseManager;
        }

        public final IBinder asBinder() {
            return this;
        }

        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            String applyTransform;
            String processRequest;
            // Only user call codes, 1 through 16777215 (the Binder FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION span), must begin with the interface token. The descriptor
            // query code lies above that range, so it is answered without the check.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: reply with the descriptor
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            // Code 1 calls no method. The reply is the no-exception marker followed by a fixed
            // integer.
            if (i == TRANSACTION_getVersion) {
                parcel2.writeNoException();
                parcel2.writeInt(20210617);
            } else if (i == TRANSACTION_getInfo) {
                String info = getInfo();
                parcel2.writeNoException();
                parcel2.writeString(info);
            } else if (i == TRANSACTION_getDeviceSignature) {
                String deviceSignature = getDeviceSignature();
                parcel2.writeNoException();
                parcel2.writeString(deviceSignature);
            } else if (i == TRANSACTION_applyTransform) {
                // The string argument is read from the position where Proxy.applyTransform wrote
                // it, directly after the interface token.
                applyTransform = applyTransform(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeString(applyTransform);
            } else if (i == TRANSACTION_processRequest) {
                processRequest = processRequest(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeString(processRequest);
            } else if (i == TRANSACTION_getState) {
                LicenseState state = getState();
                parcel2.writeNoException();
                // A null state is sent as a lone 0. Otherwise a 1 comes first, then the parcelled
                // object written with PARCELABLE_WRITE_RETURN_VALUE. Proxy.getState reads this
                // marker to decide whether to unparcel.
                if (state != null) {
                    parcel2.writeInt(1);
                    state.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
            } else {
                // Any other code goes to Binder's default handling, which returns false for codes
                // it does not recognise.
                return super.onTransact(i, parcel, parcel2, flags);
            }
            return true;
        }

        /**
         * Each method follows the same steps: obtain a request and a reply parcel, write the token
         * and then the arguments, and call transact with flags 0 so it blocks for the reply.
         * readException then rethrows any exception the service reported, the result is read, and
         * both parcels are recycled in finally, even when the call throws.
         */
        public static class Proxy implements ILicenseManager {
            public IBinder remote;

            public final String applyTransform(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.norrelio.adapi.ILicenseManager");
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_applyTransform, obtain, obtain2, 0);
                    // This must come before readString. The stub writes the no-exception marker
                    // first, so skipping it would misalign every later read.
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final String getInfo() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.norrelio.adapi.ILicenseManager");
                    this.remote.transact(Stub.TRANSACTION_getInfo, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String getDeviceSignature() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.norrelio.adapi.ILicenseManager");
                    this.remote.transact(Stub.TRANSACTION_getDeviceSignature, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final LicenseState getState() throws RemoteException {
                LicenseState licenseState = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.norrelio.adapi.ILicenseManager");
                    this.remote.transact(Stub.TRANSACTION_getState, obtain, obtain2, 0);
                    obtain2.readException();
                    // Mirrors the stub's null marker. A 0 means the service returned null and
                    // nothing more is read; a 1 means a LicenseState follows and is rebuilt
                    // through CREATOR.
                    if (obtain2.readInt() != 0) {
                        licenseState = (LicenseState) LicenseState.CREATOR.createFromParcel(obtain2);
                    }
                    return licenseState;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String processRequest(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.norrelio.adapi.ILicenseManager");
                    obtain.writeString(str);
                    this.remote.transact(Stub.TRANSACTION_processRequest, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
