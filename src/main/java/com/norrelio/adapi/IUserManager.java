/*
 * Defines a Binder IPC contract for user and session lookups, token and validity checks, a
 * remaining-time query taking a name and password, logout and session clearing. A service extends
 * Stub, and clients get an instance through Stub.asInterface. Each forwarding Proxy method writes
 * the interface token and arguments into a pooled Parcel, sends them synchronously under a fixed
 * code, and reads back an exception marker and the result. onTransact checks the token, reads the
 * arguments in the same order, calls the subclass's method and writes the marker and result.
 * hashUserId, encodeUserId and isAuthorized are answered by onTransact, but their Proxy versions
 * throw UnsupportedOperationException.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * hashUserId, encodeUserId and isAuthorized declare no RemoteException, which fits Proxy versions
 * that never call transact.
 */
public interface IUserManager extends IInterface {
    String getUserName(String sessionId) throws RemoteException;

    String getUserRole(String sessionId) throws RemoteException;

    String hashUserId(String userId);

    String encodeUserId(String userId);

    String getUserToken(String userId) throws RemoteException;

    /**
     * The long argument travels as a 64-bit value, and the boolean result travels as the int 1 or
     * 0.
     */
    boolean isValidAt(long timeoutMillis) throws RemoteException;

    long getRemainingTime(String userName, String password) throws RemoteException;

    boolean isAuthorized();

    void logout() throws RemoteException;

    void clearSession() throws RemoteException;

    /**
     * The Binder framework delivers each incoming call to onTransact, which picks the subclass
     * method by transaction code.
     */
    abstract class Stub extends Binder implements IUserManager {
        public static final String DESCRIPTOR = "com.norrelio.adapi.IUserManager";
        /**
         * Codes fall in two groups, 1 to 6 and 1001 to 1005, and both lie inside the range
         * onTransact token-checks. Each value is a case label in onTransact, so two constants
         * sharing a value would not compile.
         */
        static final int TRANSACTION_clearSession = 1004;
        static final int TRANSACTION_getRemainingTime = 1002;
        static final int TRANSACTION_getUserRole = 3;
        static final int TRANSACTION_getUserToken = 5;
        static final int TRANSACTION_getUserName = 2;
        static final int TRANSACTION_encodeUserId = 4;
        /**
         * Code 1 has no interface method or Proxy method, and only a raw transact with code 1
         * receives the fixed integer written in onTransact.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_hashUserId = 6;
        static final int TRANSACTION_isAuthorized = 1005;
        static final int TRANSACTION_isValidAt = 1001;
        static final int TRANSACTION_logout = 1003;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, which
            // asInterface uses to detect a same-process caller.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrelio.adapi.IUserManager interface,
         * generating a proxy if needed.
         */
        public static IUserManager asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // A same-process binder returns its Stub, so calls skip parceling. A remote binder
            // returns null here and is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUserManager))) {
                return ((IUserManager) iin);
            }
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
                // This is answered before the token check; its code lies outside the call range
                // checked next.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // All eleven codes lie between 1 and 0x00ffffff, so every call must start with the
            // token Proxy writes. A mismatch makes enforceInterface throw SecurityException before
            // arguments are read.
            if ((code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // The marker goes before the value because readers call readException first.
                case TRANSACTION_getVersion: {
                    reply.writeNoException();
                    reply.writeInt(20201022);
                    return true;
                }
                // Each single-string case reads its argument, calls the implementation, and writes
                // the marker and the string result. A null string sent by the caller reaches the
                // implementation as null.
                case TRANSACTION_getUserName: {
                    String sessionId = (data.readString());
                    String _result = this.getUserName(sessionId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUserRole: {
                    String sessionId = (data.readString());
                    String _result = this.getUserRole(sessionId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_encodeUserId: {
                    String userId = (data.readString());
                    String _result = this.encodeUserId(userId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUserToken: {
                    String userId = (data.readString());
                    String _result = this.getUserToken(userId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Proxy.hashUserId throws, so this case only runs for a caller that sends code 6
                // itself. The same holds for code 4 and encodeUserId above.
                case TRANSACTION_hashUserId: {
                    String userId = (data.readString());
                    String _result = this.hashUserId(userId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isValidAt: {
                    // readLong matches the Proxy's writeLong. With a single argument, nothing else
                    // depends on its width.
                    long timeoutMillis = (data.readLong());
                    boolean _result = this.isValidAt(timeoutMillis);
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0, and Proxy.isValidAt turns any nonzero int
                    // back into true.
                    reply.writeInt((((_result)) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getRemainingTime: {
                    // Two strings are read in the order Proxy writes them, userName first and then
                    // password. Swapping the order on either side silently swaps the
                    // arguments.
                    String userName = (data.readString());
                    String password = (data.readString());
                    long _result = this.getRemainingTime(userName, password);
                    reply.writeNoException();
                    // Proxy.getRemainingTime reads this with readLong after readException.
                    reply.writeLong(_result);
                    return true;
                }
                // logout and clearSession both carry only the token, so the code, 1003 or 1004,
                // alone decides which implementation runs.
                case TRANSACTION_logout: {
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearSession: {
                    this.clearSession();
                    reply.writeNoException();
                    return true;
                }
                // The result is encoded as 1 or 0, though Proxy.isAuthorized never sends code
                // 1005.
                case TRANSACTION_isAuthorized: {
                    boolean _result = this.isAuthorized();
                    reply.writeNoException();
                    reply.writeInt((((_result)) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IUserManager {
            /**
             * This is set by asInterface and must be non-null before any method that calls
             * transact.
             */
            public IBinder remote;

            @Override
            public final IBinder asBinder() {
                // Returning the wrapped binder lets this Proxy be passed on as the original
                // service binder.
                return remote;
            }

            @Override
            public final String getUserName(String sessionId) throws RemoteException {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    // The token goes first because enforceInterface in onTransact reads it before
                    // the session id.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    // Flags 0 make the call synchronous, so transact blocks until the service has
                    // written reply.
                    remote.transact(TRANSACTION_getUserName, data, reply, 0);
                    // Rethrows an exception reported by the service; otherwise it consumes the
                    // marker so readString sees the result.
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getUserRole(String sessionId) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    remote.transact(TRANSACTION_getUserRole, data, reply, 0);
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Not forwarded by the proxy
            @Override
            public final String encodeUserId(String userId) {
                throw new UnsupportedOperationException();
            }

            @Override
            public final String hashUserId(String userId) {
                // Like encodeUserId, this throws before any parcel is obtained.
                throw new UnsupportedOperationException();
            }

            @Override
            public final String getUserToken(String userId) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userId);
                    // The layout matches getUserName and getUserRole, so only code 5 distinguishes
                    // this call.
                    remote.transact(TRANSACTION_getUserToken, data, reply, 0);
                    reply.readException();
                    String result = (reply.readString());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isValidAt(long timeoutMillis) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(timeoutMillis);
                    remote.transact(TRANSACTION_isValidAt, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true, so 1 from onTransact gives true and 0 gives
                    // false.
                    boolean result = (0 != reply.readInt());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long getRemainingTime(String userName, String password) throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userName);
                    data.writeString(password);
                    remote.transact(TRANSACTION_getRemainingTime, data, reply, 0);
                    reply.readException();
                    // Reads the 64-bit value written by writeLong in onTransact.
                    long result = (reply.readLong());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isAuthorized() {
                // Throws before any parcel is obtained, so code 1005 is never sent from a Proxy.
                throw new UnsupportedOperationException();
            }

            @Override
            public final void logout() throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the reply holds just the marker, so a thrown
                    // exception is the sole failure signal.
                    remote.transact(TRANSACTION_logout, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void clearSession() throws RemoteException {
                Parcel data = (Parcel.obtain());
                Parcel reply = (Parcel.obtain());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same layout as logout under code 1004.
                    remote.transact(TRANSACTION_clearSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
