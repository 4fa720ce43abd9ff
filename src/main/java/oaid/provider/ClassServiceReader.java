/*
 * Binds to a service given by a decoded package and class name and waits on a latch until the
 * connection callback has wrapped the binder in a BinderStringReaderC. It then reads one string
 * and passes it to the callback, unbinding afterwards. The wait blocks for up to
 * BIND_TIMEOUT_SECONDS, so the caller must be a worker thread.
 */
package oaid.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ClassServiceReader {
    private final Context context;

    public ClassServiceReader(Context context) {
        this.context = context;
    }

    /**
     * Marked volatile so the value set on the connection-callback thread is visible to the thread
     * returning from await.
     */
    volatile BinderStringReaderC reader;
    private final CountDownLatch connected = new CountDownLatch(1);
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            reader = new BinderStringReaderC(service);
            // The count goes down only after reader is assigned, so a successful await always sees
            // a non-null reader.
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public void requestOaid(final OaidLookup.Callback callback) {
        Intent intent = new Intent();
        intent.setClassName((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), (String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        try {
            // the connection is reported after bindService returns
            connected.await(OaidLookup.BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The boolean from await is ignored. After a timeout reader is still null, so no read
            // happens and the callback is not called.
            if (reader != null) {
                String oaid = reader.read();
                if (callback != null) {
                    callback.onResult(oaid);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Unbinding in finally covers the timeout, read failure and success paths alike.
            context.unbindService(connection);
        }
    }
}
