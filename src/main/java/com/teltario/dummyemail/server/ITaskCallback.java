/*
 * Carries one int step id from the e-mail service back to a registered client over Binder. The
 * client subclasses Stub and implements actionPerformed. The service holds whatever
 * Stub.asInterface returns for the client's binder: the client object itself in the same process,
 * or a Proxy that sends the id as transaction 1 under the interface token.
 */
package com.teltario.dummyemail.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the dummy e-mail service calls with the id of each finished step (AIDL style).
 */
public interface ITaskCallback extends IInterface {

    void actionPerformed(int id) throws RemoteException;

    abstract class Stub extends Binder implements ITaskCallback {
        private static final String DESCRIPTOR = "com.teltario.dummyemail.server.ITaskCallback";
        static final int TRANSACTION_actionPerformed = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITaskCallback) {
                return (ITaskCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered first, so the other side can check which interface
            // this binder serves without making a real call.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code falls to Binder's default handling; the id is read only after the
            // token check passes.
            if (code != TRANSACTION_actionPerformed) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            actionPerformed(data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITaskCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void actionPerformed(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    // Flags 0 makes the transaction synchronous, so the calling service waits
                    // until the client's actionPerformed returns or throws.
                    mRemote.transact(TRANSACTION_actionPerformed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
