/*
 * Binder interface with two calls that return nothing, onBack and onBackTo(String). Stub runs on
 * the receiving side: it checks the interface token, reads the arguments, calls the implementation
 * and writes an empty reply. Proxy runs on the calling side and writes the same token and
 * arguments in the same order before a blocking transact. asInterface gives the local object when
 * the binder lives in this process and a Proxy otherwise.
 */
package com.fenrora.api.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackEvents extends IInterface {
    public static abstract class Stub extends Binder implements IBackEvents {
        private static final String DESCRIPTOR = "com.fenrora.api.core.IBackEvents";
        /**
         * Codes must match on both sides: onBackTo is 1 and onBack is 2.
         */
        static final int TRANSACTION_onBack = 2;
        static final int TRANSACTION_onBackTo = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBackEvents asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is returned directly, so calls skip parceling.
            if ((iin != null) && (iin instanceof IBackEvents)) {
                return (IBackEvents) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers the standard descriptor query with DESCRIPTOR.
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_onBackTo: {
                // Rejects a parcel whose interface token is not DESCRIPTOR before reading any
                // argument.
                data.enforceInterface(DESCRIPTOR);
                String result = data.readString();

                onBackTo(result);
                // Writes the no-exception header that readException on the Proxy side expects.
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onBack: {
                data.enforceInterface(DESCRIPTOR);
                onBack();
                reply.writeNoException();
                return true;
            }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBackEvents {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onBack() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Flags 0 makes the call synchronous; readException rethrows an exception
                    // reported by the remote side.
                    remote.transact(TRANSACTION_onBack, data, reply, 0);
                    reply.readException();
                }
                finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onBackTo(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // The string must follow the token, matching the order in which onTransact
                    // reads them.
                    data.writeString(result);
                    remote.transact(TRANSACTION_onBackTo, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void onBack() throws RemoteException;

    public void onBackTo(String result) throws RemoteException;
}
