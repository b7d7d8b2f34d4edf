/*
 * A hand-written Binder interface for running commands in another process. The stub receives
 * transactions and dispatches them to execCommand and execCommandArray, which a subclass
 * implements. ShellServiceProxy runs on the calling side and packs arguments into Parcels under
 * the same interface token. Code 3 carries one command string and code 4 a string array; each
 * reply holds a no-exception marker followed by the output string. Codes 2 and 16777115 end the
 * hosting process. The proxy and the stub must agree on codes, token and write order, since
 * Parcels are read back strictly in sequence.
 */
package app.main;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShellService extends IInterface {
    String execCommand(String cmd) throws RemoteException;
    String execCommandArray(String[] cmds) throws RemoteException;
    abstract class ShellServiceStub extends Binder implements ShellService{
        public static final int TRANSACTION_FAILED = 0;

        public ShellServiceStub() {
            // attachInterface registers this object under the descriptor, so a queryLocalInterface
            // call in the same process returns it directly instead of a proxy.
            attachInterface(this, "net.dallevan.mrpstore.IUserService");
        }
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The interface query is answered with the descriptor, so a client can check which
                // interface the binder speaks.
                case INTERFACE_TRANSACTION:
                    reply.writeString("net.dallevan.mrpstore.IUserService");
                    return true;
                case 16777115: {
                    // enforceInterface compares the token written by writeInterfaceToken and
                    // throws SecurityException on a mismatch; each handled call checks it before
                    // reading arguments.
                    data.enforceInterface("net.dallevan.mrpstore.IUserService");
                    System.exit(0);
                    reply.writeNoException();
                    return true;
                }
                case 2://destroy
                {
                    data.enforceInterface("net.dallevan.mrpstore.IUserService");
                    System.exit(0);
                    reply.writeNoException();
                    return true;
                }
                case 3://execCommand
                {
                    data.enforceInterface("net.dallevan.mrpstore.IUserService");
                    // Arguments are read in the order the proxy wrote them: the token first, then
                    // the string or array.
                    String cmd = data.readString();
                    String result = this.execCommand(cmd);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 4: {
                    data.enforceInterface("net.dallevan.mrpstore.IUserService");
                    String[] cmds=data.createStringArray();
                    String result = this.execCommandArray(cmds);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Unknown codes fall to Binder's default handling, which covers its standard
            // transactions and returns false otherwise.
            return super.onTransact(code, data, reply, flags);
        }
        @Override
        public final IBinder asBinder() {
            return this;
        }
        public final static class ShellServiceProxy implements ShellService {
            public IBinder remote;

            public ShellServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String execCommand(String cmds) throws RemoteException {
                // Both Parcels come from the shared pool; the finally block recycles them even
                // when the transaction or reading throws.
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("net.dallevan.mrpstore.IUserService");
                    data.writeString(cmds);
                    // Flag 0 makes the call synchronous, so it blocks until the remote side has
                    // written its reply.
                    remote.transact( 3,data, reply, 0);
                    // readException rethrows any exception the remote side recorded. It must come
                    // before readString because the stub writes the marker first and the result
                    // after it.
                    reply.readException();
                    result = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final String execCommandArray(String[] cmds) throws RemoteException {
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("net.dallevan.mrpstore.IUserService");
                    data.writeStringArray(cmds);
                    remote.transact( 4,data, reply, 0);
                    reply.readException();
                    result=reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
