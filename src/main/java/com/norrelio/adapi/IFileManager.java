/*
 * Defines a binder contract with twelve methods that take string or Uri keys and return a string,
 * a Uri, a boolean or an open ParcelFileDescriptor. asInterface turns a binder into an
 * IFileManager: the local Stub when the binder lives in this process, otherwise a Proxy that wraps
 * it. A Proxy call writes the token and its arguments, sends a fixed code, then reads an exception
 * header and the result. The Stub's onTransact reverses each step and calls the subclass's
 * implementation. A nullable Uri or ParcelFileDescriptor travels behind an int flag written by
 * _Parcel.writeParcelable, and the receiving side reads that flag before the object.
 */
package com.norrelio.adapi;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IFileManager extends IInterface {
    String find(String alias) throws RemoteException;

    String insert(String tag) throws RemoteException;

    Uri getUri(final String type) throws RemoteException;

    String deleteAll(final String pageUri) throws RemoteException;

    String update(final String uri) throws RemoteException;

    String getFileDataForUri(final Uri uri) throws RemoteException;

    String findByPath(final String host) throws RemoteException;

    String query(final String tagName) throws RemoteException;

    String delete(final String contentType) throws RemoteException;

    boolean waitForReady(long timeoutMillis) throws RemoteException;

    ParcelFileDescriptor openFile(final String id, String mode) throws RemoteException;

    ParcelFileDescriptor openFileWithTemplate(final String id, String mode, String charset, boolean template) throws RemoteException;

    /**
     * Writes a nullable Parcelable as a presence int followed by the object, the layout that
     * readers check with readInt() != 0 before calling CREATOR.createFromParcel.
     */
    abstract class _Parcel {

        public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            // A null value writes only 0, so a reader that sees 0 must not call createFromParcel.
            if (parcelable == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            // The Stub passes flags 1 for reply values and the Proxy passes 0 for arguments.
            parcelable.writeToParcel(parcel, flags);
        }
    }

    /**
     * Methods use codes 2 to 12 plus 1001 for waitForReady; code 1 only returns a fixed int. Proxy
     * methods use the same numbers as literals, so a change must be made on both sides.
     */
    abstract class Stub extends Binder implements IFileManager {

        // Transaction codes
        static final int TRANSACTION_waitForReady = 1001;

        // Interface transaction codes
        static final int INTERFACE_TRANSACTION = 0x5f4e5446;

        /**
         * The same descriptor literal appears in asInterface, onTransact and every Proxy call, and
         * all of them must match this one.
         */
        public Stub() {
            attachInterface(this, "com.norrelio.adapi.IFileManager");
        }

        /**
         * A null binder gives null. When queryLocalInterface finds an IFileManager, calls go
         * straight to the local object without parceling; otherwise a new Proxy wraps the binder.
         */
        public static IFileManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface iInterface = binder.queryLocalInterface("com.norrelio.adapi.IFileManager");
            // The instanceof check keeps an object registered under this name that is not an
            // IFileManager from being cast.
            if (iInterface != null && (iInterface instanceof IFileManager)) {
                return (IFileManager) iInterface;
            }
            IFileManager.Stub.Proxy proxy = new IFileManager.Stub.Proxy();
            proxy.remote = binder;
            return proxy;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes 1 to 16777215 must carry the token. INTERFACE_TRANSACTION is above that
            // range and is answered without it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.norrelio.adapi.IFileManager");
            }
            switch (code) {
                case 1:
                    // No Proxy method sends code 1, and a reader gets the int only after
                    // readException.
                    reply.writeNoException();
                    reply.writeInt(20241023);
                    return true;
                // Code-to-method map: 2 insert, 3 update, 4 delete, 5 deleteAll, 6 query, 7 find,
                // 8 getFileDataForUri, 9 findByPath, 10 getUri, 11 openFile, 12
                // openFileWithTemplate. Each Proxy method sends the same number as a literal.
                case 2:
                    String dirTag = data.readString();
                    String dir = insert(dirTag);
                    reply.writeNoException();
                    // The header goes before the result because the Proxy calls readException and
                    // then readString. A null result is read back as null.
                    reply.writeString(dir);
                    return true;
                case 3:
                    String nameUri = data.readString();
                    String name = update(nameUri);
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case 4:
                    // The string read here is passed straight to delete, whatever the variable
                    // names of this case suggest.
                    String type = delete(data.readString());
                    reply.writeNoException();
                    reply.writeString(type);
                    return true;
                case 5:
                    String label = deleteAll(data.readString());
                    reply.writeNoException();
                    reply.writeString(label);
                    return true;
                case 6:

                    String tag = query(data.readString());
                    reply.writeNoException();
                    reply.writeString(tag);
                    return true;
                case 7:
                    String alias = find(data.readString());
                    reply.writeNoException();
                    reply.writeString(alias);
                    return true;
                case 8:
                    // A 0 flag means the caller passed a null Uri, so getFileDataForUri must accept
                    // null.
                    Uri uri = data.readInt() != 0 ? (Uri) Uri.CREATOR.createFromParcel(data) : null;
                    String pathForUri = getFileDataForUri(uri);
                    reply.writeNoException();
                    reply.writeString(pathForUri);
                    return true;
                case 9:
                    String root = findByPath(data.readString());
                    reply.writeNoException();
                    reply.writeString(root);
                    return true;
                case 10:

                    // getUri may return null, in which case writeParcelable writes only 0 and
                    // Proxy.getUri returns null.
                    Uri uri2 = getUri(data.readString());
                    reply.writeNoException();
                    // Flags 1 mark a return value, matching what Proxy.getUri reads back.
                    _Parcel.writeParcelable(reply, uri2, 1);
                    return true;
                case 11:
                    // Java evaluates arguments left to right, so the first string read is the id
                    // and the second the mode, the order the Proxy writes them in.
                    ParcelFileDescriptor descriptor = openFile(data.readString(), data.readString());
                    reply.writeNoException();
                    // Flags 1 equal Parcelable.PARCELABLE_WRITE_RETURN_VALUE. With it,
                    // ParcelFileDescriptor closes its own descriptor once it is written, so the
                    // Stub side does not keep the file open after replying.
                    _Parcel.writeParcelable(reply, descriptor, 1);
                    return true;
                case 12:
                    // The four reads run left to right, as in case 11: id, mode, charset, then the
                    // boolean as an int, where any nonzero value counts as true.
                    ParcelFileDescriptor file = openFileWithTemplate(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    _Parcel.writeParcelable(reply, file, 1);
                    return true;
                case TRANSACTION_waitForReady:
                    // The long is read as sent by the Proxy, and the boolean result goes back as 1
                    // or 0.
                    boolean ready = waitForReady(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    // The reply is only the descriptor string, with no exception header.
                    reply.writeString("com.norrelio.adapi.IFileManager");
                    return true;

                default:
                    // Unlisted codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Created by asInterface, which sets remote. Each method writes the token, then its
         * arguments, then transacts with flags 0 and reads the header before any result.
         */
        public static class Proxy implements IFileManager {
            public IBinder remote;

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                // Returns the wrapped binder so the Proxy can be passed on to another call.
                return remote;
            }

            @Override
            public final String find(String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(alias);
                    // 7 must match the Stub's find case.
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    // The result is copied into a local before finally recycles the reply; reading
                    // the reply after recycle would not be valid.
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String insert(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 2 must match the Stub's insert case.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final Uri getUri(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Uri createFromParcel;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 10 must match the Stub's getUri case.
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                    // The presence flag is read first: 0 gives null, matching writeParcelable in
                    // the Stub.
                    createFromParcel = reply.readInt() != 0 ? (Uri) Uri.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return createFromParcel;
            }

            @Override
            public final String deleteAll(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 5 must match the Stub's deleteAll case.
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String update(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(name);
                    // Code 3 must match the Stub's update case.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String getFileDataForUri(Uri uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    // A null uri is sent as a single 0, which the Stub's case 8 turns back into
                    // null. Flags 0 mark an argument, not a return value.
                    _Parcel.writeParcelable(data, uri, 0);
                    // Code 8 must match the Stub's getFileDataForUri case.
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String findByPath(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 9 must match the Stub's findByPath case.
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String query(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 6 must match the Stub's query case.
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final String delete(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String readString;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(type);
                    // Code 4 must match the Stub's delete case.
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    readString = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readString;
            }

            @Override
            public final boolean waitForReady(long timeoutMillis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean ready;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    // Sent as a long, which the Stub reads with readLong and passes unchanged to
                    // waitForReady.
                    data.writeLong(timeoutMillis);
                    // 1001 must equal Stub.TRANSACTION_waitForReady.
                    remote.transact(1001, data, reply, 0);
                    reply.readException();
                    // The Stub writes 1 or 0, and any nonzero value reads as true.
                    ready = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return ready;
            }

            @Override
            public final ParcelFileDescriptor openFile(String id, String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ParcelFileDescriptor createFromParcel;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    // id goes before mode because the Stub's first readString fills the id
                    // argument.
                    data.writeString(id);
                    data.writeString(mode);
                    remote.transact(11, data, reply, 0);
                    reply.readException();
                    // Null when the Stub wrote 0. A non-null result is a descriptor received over
                    // binder, which the caller is responsible for closing.
                    createFromParcel = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return createFromParcel;
            }

            @Override
            public final ParcelFileDescriptor openFileWithTemplate(String id, String mode, String charset, boolean template) throws RemoteException {
                // The boolean travels as an int: 1 for true, cleared to 0 below when template is
                // false.
                int i = 1;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ParcelFileDescriptor createFromParcel;
                try {
                    data.writeInterfaceToken("com.norrelio.adapi.IFileManager");
                    data.writeString(id);
                    data.writeString(mode);
                    data.writeString(charset);
                    if (!template) {
                        i = 0;
                    }

                    // The boolean goes last, after charset, because the Stub reads it fourth.
                    data.writeInt(i);
                    // Code 12 must match the Stub's openFileWithTemplate case.
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                    createFromParcel = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return createFromParcel;
            }
        }
    }
}
