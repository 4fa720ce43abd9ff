/*
 * Binds to a service by a decoded action and package and receives the binder through a queue
 * filled by the connection callback. It reads one string with BinderStringReaderB, reports it and
 * unbinds. It blocks for up to BIND_TIMEOUT_SECONDS, so it is run from the worker thread started
 * in OaidLookup.
 */
package oaid.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SdkServiceReader {
    private final Context context;
    /**
     * With capacity 1024, put in the connection callback does not block on repeated connects;
     * requestOaid takes only the first binder.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(
        1024);

    public SdkServiceReader(Context context) {
        this.context = context;
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public void requestOaid(final OaidLookup.Callback callback) {
        // On API 28 exactly, the method returns without binding and without calling the callback.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return;
        }

        try {
            context.getPackageManager().getPackageInfo((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), 0);
        } catch (Exception e) {

        }

        // Setting the package as well as the action makes the intent explicit, which bindService
        // requires from API 21 on.
        Intent intent = new Intent((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        intent.setPackage((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        try {
            // Returns null after the timeout, which is still passed to the reader. Exceptions are
            // swallowed and the callback is then skipped.
            IBinder binder = binderQueue.poll(OaidLookup.BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            BinderStringReaderB reader = new BinderStringReaderB(binder);
            String oaid = reader.read();
            if (callback != null) {
                callback.onResult(oaid);
            }
        } catch (Exception ignored) {
        } finally {
            // Unbinds on every path past a successful bindService, whether the read worked, failed
            // or timed out.
            context.unbindService(connection);
        }
    }
}
