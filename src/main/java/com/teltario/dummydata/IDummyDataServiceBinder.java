/*
 * Defines a Binder interface with one call, importDummyData, which passes a type string to a
 * service. Stub is the receiving side: asInterface returns the local object when the binder lives
 * in the same process and otherwise wraps it in Proxy. Proxy marshals the call into a Parcel and
 * sends it as transaction 1 to Stub.onTransact. Proxy writes the interface token and then the
 * string, and onTransact reads them back in that order, so the two sides must be changed together.
 */
package com.teltario.dummydata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IDummyDataServiceBinder
        extends IInterface
{
    public abstract void importDummyData(String strType)
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IDummyDataServiceBinder
    {
        private static final String DESCRIPTOR = "com.teltario.dummydata.IDummyDataServiceBinder";
        /**
         * Code used both by Proxy.transact and by the switch in onTransact; the two must match.
         */
        static final int TRANSACTION_importDummyData = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDummyDataServiceBinder asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object attached in the Stub constructor only when the
            // binder is in this process, so same-process callers skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IDummyDataServiceBinder))) {
                return (IDummyDataServiceBinder)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_importDummyData:
                    // enforceInterface throws a SecurityException when the token the caller wrote
                    // does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    importDummyData(_arg0);
                    // Writes the no-error marker that Proxy consumes with readException.
                    reply.writeNoException();
            }
            return true;
        }

        private static class Proxy
                implements IDummyDataServiceBinder
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void importDummyData(String strType)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strType);
                    // Flag 0 makes this a blocking call that returns once the remote side has
                    // replied.
                    this.mRemote.transact(TRANSACTION_importDummyData, _data, _reply, 0);
                    // Rethrows here an exception that the remote side wrote into the reply.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
