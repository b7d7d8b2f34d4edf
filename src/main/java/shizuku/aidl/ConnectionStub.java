/*
 * Receiving side of the moe.shizuku.server.IShizukuServiceConnection binder interface: onTransact
 * checks the interface token, then hands attach and destroy calls to j_2.d.post. Both cases cast
 * this to j_2, so an instance of any other subclass throws ClassCastException on those codes.
 * Other codes go to Binder's default handling.
 */
package shizuku.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.emoji2.text.k_2;

import h7.i_2;
import h7.j_2;

import o1.r_2;

public abstract class ConnectionStub extends Binder implements IInterface {

    protected final static String DESCRIPTOR = "moe.shizuku.server.IShizukuServiceConnection";

    public ConnectionStub() {
        // attachInterface makes queryLocalInterface with this descriptor return this object, so
        // callers in the same process skip marshalling.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected final static int TRANSACTION_attach = IBinder.FIRST_CALL_TRANSACTION;
    protected final static int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 1;

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

        switch (code) {
            case INTERFACE_TRANSACTION: {
                // Descriptor queries are answered without a token check.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_attach: {
                data.enforceInterface(DESCRIPTOR);
                IBinder service = data.readStrongBinder();
                j_2 connection = (j_2) this;
                j_2.d.post(new r_2(2, connection, service));
                try {
                    // The death link is set after the post; if the service binder is already dead,
                    // linkToDeath throws RemoteException and no i_2 recipient is attached.
                    service.linkToDeath(new i_2(connection), 0);
                } catch (RemoteException e) {
                }
                return true;
            }
            case TRANSACTION_destroy: {
                data.enforceInterface(DESCRIPTOR);
                j_2 connection = (j_2) this;
                // Only the first destroy call is dispatched
                if (!connection.c) {
                    connection.c = true;
                    j_2.d.post(new k_2(3, connection));
                }
                return true;
            }
        }

        return super.onTransact(code, data, reply, flags);
    }
}
