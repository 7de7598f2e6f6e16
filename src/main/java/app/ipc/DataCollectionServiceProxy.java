/*
 * Client-side Binder proxy for a remote data collection service. Each call obtains a request and a
 * reply Parcel, writes the service interface token and its argument, and transacts with a fixed
 * code (1 query, 2 register, 3 unregister). Both Parcels are recycled in finally, so they are
 * released even when the call throws. remote must be set before any call.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import scanservice.DataCollectionListenerStub;

public final class DataCollectionServiceProxy implements DataCollectionService {
    public IBinder remote;

    // Sends a request string to the service and returns the string it replies with.
    public final String query(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
            data.writeString(request);
            // Flags 0 make this a synchronous call that blocks until the service replies.
            remote.transact(1, data, reply, 0);
            // Rethrows an exception the service wrote into the reply before any result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    // Registers a listener binder with the service.
    public final void registerCallback(DataCollectionListenerStub stub) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
            // Passes the listener as a binder object so the service can call back into this
            // process.
            data.writeStrongBinder(stub);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Counterpart of registerCallback, sent as transaction 3.
    public final void unregisterCallback(DataCollectionListenerStub stub) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
            data.writeStrongBinder(stub != null ? stub : null);
            remote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
