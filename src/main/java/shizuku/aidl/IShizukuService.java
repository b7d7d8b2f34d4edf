/*
 * Client side of moe.shizuku.server.IShizukuService: Proxy wraps a remote IBinder and turns each
 * of the four methods into one blocking transact with a fixed code. Each call writes the interface
 * token, then its arguments in order, and reads the reply status before any result. b and d send a
 * j_2 connection binder plus a Bundle.
 */
package shizuku.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import h7.j_2;

public interface IShizukuService extends IInterface {
    void a() throws RemoteException;
    int b(j_2 connection, Bundle bundle) throws RemoteException;
    int d(j_2 connection, Bundle bundle) throws RemoteException;
    boolean e() throws RemoteException;

    abstract class Stub extends Binder implements IShizukuService {
        public static final int a;

        static {
            a = 0;
        }

        public static final class Proxy implements IShizukuService {
            /**
             * The remote binder that every call goes through and that asBinder returns.
             */
            public IBinder a;

            public Proxy(IBinder a) {
                this.a = a;
            }

            @Override
            public void a() throws RemoteException {
                // Parcels come from a shared pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A fixed int is the only payload after the token.
                    _data.writeInt(10001);
                    // A false return means the remote side did not handle the code; the reply
                    // status is read either way.
                    if (!a.transact(15, _data, _reply, defaultFlags)) {
                        int ignored = Stub.a;
                    }
                    // readException rethrows an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int b(j_2 connection, Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(connection);
                    // The 1 marks a non-null Bundle in the AIDL parcelable layout and
                    // writeToParcel follows, so a null args throws NullPointerException before
                    // anything is sent.
                    _data.writeInt(1);
                    args.writeToParcel(_data, defaultFlags);
                    if (!a.transact(12, _data, _reply, defaultFlags)) {
                        int ignored = Stub.a;
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int d(j_2 connection, Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null connection is written as a null binder.
                    _data.writeStrongBinder(connection == null ? null : connection.asBinder());
                    _data.writeInt(1);
                    args.writeToParcel(_data, defaultFlags);
                    if (!a.transact(13, _data, _reply, defaultFlags)) {
                        int ignored = Stub.a;
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean e() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!a.transact(16, _data, _reply, defaultFlags)) {
                        int ignored = Stub.a;
                    }
                    _reply.readException();
                    // Any nonzero reply int reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return a;
            }
        }

        /**
         * Written first in every call so the receiving side can match the interface.
         */
        private final static String DESCRIPTOR = "moe.shizuku.server.IShizukuService";

        /**
         * Flags 0 makes each transact two-way rather than FLAG_ONEWAY.
         */
        private final static int defaultFlags = 0;
    }
}
