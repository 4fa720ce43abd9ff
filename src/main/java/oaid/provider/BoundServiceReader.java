/*
 * Binds to a service named by decoded strings and reads one string from it. The connection
 * callback hands the binder over through a one-slot queue to the thread waiting in requestOaid.
 * That thread reads the string with BinderStringReaderA, passes it to the callback and then
 * unbinds. requestOaid blocks for up to BIND_TIMEOUT_SECONDS, so it is meant for a worker thread;
 * startAsyncLookup in OaidLookup calls it from a new thread.
 */
package oaid.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 服务读取
 */
public class BoundServiceReader {
    private final Context context;

    public BoundServiceReader(Context context) {
        this.context = context;
    }

    /**
     * The binder arrives on the thread that runs onServiceConnected, and requestOaid waits for it
     * on another thread; the queue is the hand-off between them.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If put is interrupted, the exception is dropped and the waiting poll simply
                // times out.
                binderQueue.put(service);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public void requestOaid(final OaidLookup.Callback callback) {
        try {
            context.getPackageManager().getPackageInfo((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), 0);
        } catch (Exception e) {

        }
        Intent intent = new Intent();
        intent.setAction((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        intent.setComponent(new ComponentName((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), (String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})));
        // If binding is refused, the method returns without calling the callback or unbinding, so
        // the caller gets no result at all.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        try {
            // After the timeout poll returns null, which is still handed to the reader. Any
            // exception from reading is swallowed, and the callback is then skipped.
            IBinder binder = binderQueue.poll(OaidLookup.BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            BinderStringReaderA reader = new BinderStringReaderA(binder);
            String oaid = reader.read();
            if (callback != null) {
                callback.onResult(oaid);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs after a successful read, a failed read or a timeout alike, so the connection is
            // released on every path past a successful bindService.
            context.unbindService(connection);
        }
    }

}
