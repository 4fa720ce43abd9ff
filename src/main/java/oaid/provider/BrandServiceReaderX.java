/*
 * Binds to a service named by decoded action and package strings and waits for its binder. It
 * reads the OAID through BinderStringReaderA, passes it to the callback, then unbinds. The
 * connection hands the binder to the waiting thread through a one-slot queue.
 */
package oaid.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BrandServiceReaderX {
    private final Context context;
    /**
     * Holds at most one binder. Offering a binder while the slot is full drops it.
     */
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

    public BrandServiceReaderX(Context context) {
        this.context = context;
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binderQueue.offer(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Blocks the caller for up to OaidLookup.BIND_TIMEOUT_SECONDS. If bindService refuses, it
     * returns at once without calling back.
     */
    public void requestOaid(final OaidLookup.Callback callback) {
        Intent intent = new Intent((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        intent.setPackage((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        try {
            // On a timeout poll yields null, so the read throws and the catch swallows it. The
            // callback runs only after a successful read.
            String oaid = new BinderStringReaderA(binderQueue.poll(OaidLookup.BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)).read();
            if (callback != null) {
                callback.onResult(oaid);
            }
        } catch (Exception ignored) {
        } finally {
            // Unbinds whether or not the read worked, and is reached only after bindService
            // succeeded.
            context.unbindService(connection);
        }
    }
}
