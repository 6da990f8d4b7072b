/*
 * Defines the cross-process contract of LiveDemoService and its Binder plumbing. Clients obtain an
 * ILiveDemoService through Stub.asInterface, which gives the service object directly in the same
 * process or a Proxy otherwise. The Proxy writes the interface token and at most one int into a
 * Parcel and sends it under a numbered transaction; Stub.onTransact on the service side unpacks it
 * and dispatches to the abstract methods. getDemoFlag is the only call with a result, which
 * travels back as an int after the no-exception marker.
 */
package com.teltario.livedemoservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LiveDemoService (AIDL style): demo flag, Wi-Fi disconnect switch and the
 * offline and online content updates.
 */
public interface ILiveDemoService extends IInterface {

    int getDemoFlag() throws RemoteException;

    void writeDemoFlag(int flag) throws RemoteException;

    void setDisconnectWiFi(boolean flag) throws RemoteException;

    void offlineUpdateAPD() throws RemoteException;

    void onlineUpdateAPD() throws RemoteException;

    abstract class Stub extends Binder implements ILiveDemoService {
        private static final String DESCRIPTOR = "com.teltario.livedemoservice.service.ILiveDemoService";
        /**
         * Codes 1 to 5 are contiguous and bound the check in onTransact; both sides must keep the
         * same numbering.
         */
        static final int TRANSACTION_getDemoFlag = 1;
        static final int TRANSACTION_writeDemoFlag = 2;
        static final int TRANSACTION_setDisconnectWiFi = 3;
        static final int TRANSACTION_offlineUpdateAPD = 4;
        static final int TRANSACTION_onlineUpdateAPD = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILiveDemoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILiveDemoService) {
                return (ILiveDemoService) iin;
            }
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
            // Codes outside 1 to 5 go to Binder's default handling before any token check.
            if (code < TRANSACTION_getDemoFlag || code > TRANSACTION_onlineUpdateAPD) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Holds getDemoFlag's value; the other branches leave it at 0, and it is written to
            // the reply only for getDemoFlag.
            int result = 0;
            switch (code) {
                case TRANSACTION_getDemoFlag:
                    result = getDemoFlag();
                    break;
                case TRANSACTION_writeDemoFlag:
                    writeDemoFlag(data.readInt());
                    break;
                case TRANSACTION_setDisconnectWiFi:
                    // Booleans travel as ints: the Proxy sends 1 or 0, and any non-zero value
                    // reads back as true.
                    setDisconnectWiFi(data.readInt() != 0);
                    break;
                case TRANSACTION_offlineUpdateAPD:
                    offlineUpdateAPD();
                    break;
                default:
                    onlineUpdateAPD();
                    break;
            }
            reply.writeNoException();
            // The result follows the no-exception marker, matching Proxy.call, which reads the
            // exception status first and then the int.
            if (code == TRANSACTION_getDemoFlag) {
                reply.writeInt(result);
            }
            return true;
        }

        private static class Proxy implements ILiveDemoService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * A null arg writes no argument, and hasResult false returns 0 without reading the
             * reply. For example, writeDemoFlag(3) sends the token plus int 3 under code 2 and
             * returns 0, while getDemoFlag sends only the token under code 1 and returns the int
             * read back.
             */
            private int call(int code, Integer arg, boolean hasResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDemoFlag() throws RemoteException {
                return call(TRANSACTION_getDemoFlag, null, true);
            }

            @Override
            public void writeDemoFlag(int flag) throws RemoteException {
                call(TRANSACTION_writeDemoFlag, flag, false);
            }

            @Override
            public void setDisconnectWiFi(boolean flag) throws RemoteException {
                call(TRANSACTION_setDisconnectWiFi, flag ? 1 : 0, false);
            }

            @Override
            public void offlineUpdateAPD() throws RemoteException {
                call(TRANSACTION_offlineUpdateAPD, null, false);
            }

            @Override
            public void onlineUpdateAPD() throws RemoteException {
                call(TRANSACTION_onlineUpdateAPD, null, false);
            }
        }
    }
}
