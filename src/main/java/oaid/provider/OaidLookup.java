/*
 * Chooses how to read a device identifier by comparing the upper-cased Build.MANUFACTURER with
 * decoded names. It reports the value through the single Callback given at construction.
 * Synchronous readers run on the calling thread and fall through to one shared callback call.
 * Other branches either hand off to ProviderCursorReader, which reports on its own, or to
 * startAsyncLookup, which checks the manufacturer again on a new thread and runs a blocking
 * service reader. Two system-property checks, read by reflection, can send devices whose name
 * matched nothing to the asynchronous path.
 */
package oaid.provider;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class OaidLookup {
    /** How long a reader waits for its bound service to connect. */
    static final long BIND_TIMEOUT_SECONDS = 3;

    /**
     * Shared by every reader this class starts, so each one reports into the same receiver; it may
     * be null, in which case results are dropped.
     */
    private final Callback callback;

    public OaidLookup(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onResult(String oaid);
    }

    /**
     * 加载oaid
     *
     * @param context
     */
    public void loadOaid(final Context context) {
        // Stays null for manufacturers that no branch matches, so the final callback reports null
        // for unknown devices.
        String oaid = null;
        // Locale.ROOT keeps the upper-casing free of device-locale rules, so the comparisons below
        // do not depend on the user's language setting.
        final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);

        // The first matching branch wins because of the else-if chain. A name listed in two
        // branches therefore only ever reaches the earlier one.
        if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            // Returns at once, before any result exists; the callback fires later on a background
            // thread, or never if that thread finds nothing to do.
            startAsyncLookup(context);
            return;
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            // This reader calls the callback itself on the current thread. Returning here prevents
            // a second, null-valued call from the shared callback below.
            new ProviderCursorReader(context).requestOaid(callback);
            return;
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            // Synchronous readers only set oaid and fall through. The shared callback below then
            // fires even when they return null.
            oaid = new ProviderBundleReader(context).queryOaid();
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            startAsyncLookup(context);
            return;
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            oaid = new SyncReaderY(context).queryOaid();
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())) {
            // Two different manufacturer names share this synchronous reader.
            oaid = new SyncReaderZ(context).queryOaid();
        } else if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || checkPropertyMatch()
                || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase().toUpperCase())
                || checkPropertyMismatch()) {
            // This branch is also reached through the two property checks. Because of
            // short-circuit evaluation, they are only evaluated when no name before them in the
            // condition matched.
            startAsyncLookup(context);
            return;
        }
        // Reached by the synchronous branches and by unmatched manufacturers, never by the
        // branches that return early above.
        if (callback != null) {
            callback.onResult(oaid);
        }
    }

    /**
     * Returns true only when the property is present, non-empty and equal to a decoded value,
     * ignoring case. A null from getSystemProperty gives false.
     */
    public boolean checkPropertyMatch() {
        String value = getSystemProperty((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (!TextUtils.isEmpty(value)) {
            if (value.equalsIgnoreCase((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the lookup on a new, unnamed thread so the service readers, which block for up to
     * BIND_TIMEOUT_SECONDS, do not hold up the caller. Every Throwable is swallowed. A
     * manufacturer matching none of the checks ends the thread without any callback.
     */
    private void startAsyncLookup(final Context context) {
        new Thread(new Runnable() {  //异步获取
            @Override
            public void run() {
                // Computed again here because loadOaid passes nothing about which branch it took.
                String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
                try {
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        new BoundServiceReader(context).requestOaid(callback);//需要绑定
                        return;
                    }
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        new SdkServiceReader(context).requestOaid(callback);
                        return;
                    }
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        // This name and the next one both route to BrandServiceReaderX.
                        new BrandServiceReaderX(context).requestOaid(callback);
                        return;
                    }
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        new BrandServiceReaderX(context).requestOaid(callback);
                        return;
                    }
                    // these manufacturers are left without an asynchronous lookup
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())
                            || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())
                            || checkPropertyMatch()
                            || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())
                            || checkPropertyMismatch()
                            || ((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        return;
                    }
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        // This name and the next one both route to ClassServiceReader.
                        new ClassServiceReader(context).requestOaid(callback);
                        return;
                    }
                    if (((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})).equals(manufacturer.toUpperCase())) {
                        new ClassServiceReader(context).requestOaid(callback);
                        return;
                    }
                } catch (Throwable e) {
                }

            }
        }).start();
    }

    /**
     * Returns true only when the property is present, non-empty and different from a decoded
     * value, ignoring case. Missing or empty gives false. With checkPropertyMatch, both can be
     * false, but the two are never both true when they compare against the same property and
     * value.
     */
    public boolean checkPropertyMismatch() {
        String value = getSystemProperty((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (!TextUtils.isEmpty(value)) {
            if (!value.equalsIgnoreCase((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a class named by a decoded string and invokes its method with two String parameters,
     * passing the key and a decoded default. The Class object is passed as the receiver, which
     * static methods ignore. A null key or any reflection failure yields null.
     */
    private String getSystemProperty(String key) {
        if (key != null) {
            try {
                Class<?> clazz = Class.forName((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
                return (String) clazz.getMethod((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), String.class, String.class)
                        .invoke(clazz, key, (String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            } catch (Exception e) {
            }
        }
        return null;
    }
}
