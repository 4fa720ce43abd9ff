/*
 * Makes one binder call and returns the string the remote service writes in its reply.
 */
package oaid.provider;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reads the OAID string from a bound service's binder.
 */
public class BinderStringReaderA {
    private final IBinder binder;

    public BinderStringReaderA(IBinder binder) {
        this.binder = binder;
    }

    public String read() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows an exception that the service wrote into the reply, before the string is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact or a read throws.
            reply.recycle();
            data.recycle();
        }
    }
}
