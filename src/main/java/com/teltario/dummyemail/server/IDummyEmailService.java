/*
 * Defines the cross-process contract of the e-mail service and the Binder plumbing behind it. A
 * caller gets an IDummyEmailService from Stub.asInterface: in the same process that is the service
 * object itself, otherwise a Proxy that packs each call into a Parcel under the interface token
 * and sends it with a numbered transaction. On the service side, Stub.onTransact checks the token,
 * unpacks the one argument and calls the matching abstract method. Both sides must agree on the
 * transaction numbers and on what each parcel holds, since nothing else identifies a call.
 */
package com.teltario.dummyemail.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the dummy e-mail app's service (AIDL style): add the account described by
 * an account file, import the mails of a folder, and report each step through ITaskCallback.
 */
public interface IDummyEmailService extends IInterface {

    void addAccount(String accountFilePath) throws RemoteException;

    void importDummyEmail(String emailFolder) throws RemoteException;

    void registerCallback(ITaskCallback callback) throws RemoteException;

    void unregisterCallback(ITaskCallback callback) throws RemoteException;

    /**
     * The service subclasses this and implements the four methods; the constructor registers the
     * object under DESCRIPTOR so queryLocalInterface finds it in the same process.
     */
    abstract class Stub extends Binder implements IDummyEmailService {
        private static final String DESCRIPTOR = "com.teltario.dummyemail.server.IDummyEmailService";
        /**
         * Codes 1 to 4 are contiguous, and onTransact range-checks them before switching, so a new
         * method needs the next code and a wider check.
         */
        static final int TRANSACTION_addAccount = 1;
        static final int TRANSACTION_importDummyEmail = 2;
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_unregisterCallback = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDummyEmailService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDummyEmailService) {
                return (IDummyEmailService) iin;
            }
            // A null binder yields null; a binder living in another process is wrapped, so every
            // call on the result becomes a transaction.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 4 go to Binder's default handling before any interface token is
            // read.
            if (code < TRANSACTION_addAccount || code > TRANSACTION_unregisterCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the parcel's token differs, so a
            // parcel meant for another interface never reaches the methods.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_addAccount:
                    addAccount(data.readString());
                    break;
                case TRANSACTION_importDummyEmail:
                    importDummyEmail(data.readString());
                    break;
                case TRANSACTION_registerCallback:
                    registerCallback(ITaskCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // Only code 4 can reach default, because the range check above already sent every
                // other code away.
                default:
                    unregisterCallback(ITaskCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // Every method returns void, so the reply carries only the no-exception marker that
            // Proxy's readException expects.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IDummyEmailService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes the token and then exactly one argument: the callback's binder when a
             * callback is given, otherwise the string. Both parcels are recycled in finally even
             * when transact or readException throws.
             */
            private void call(int code, String text, ITaskCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (callback != null) {
                        data.writeStrongBinder(callback.asBinder());
                    } else {
                        data.writeString(text);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccount(String accountFilePath) throws RemoteException {
                call(TRANSACTION_addAccount, accountFilePath, null);
            }

            @Override
            public void importDummyEmail(String emailFolder) throws RemoteException {
                call(TRANSACTION_importDummyEmail, emailFolder, null);
            }

            @Override
            public void registerCallback(ITaskCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, null, callback);
            }

            @Override
            public void unregisterCallback(ITaskCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, null, callback);
            }
        }
    }
}
