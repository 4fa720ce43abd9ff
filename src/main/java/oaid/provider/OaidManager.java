/*
 * Lazily creates one process-wide instance that starts a lookup in its constructor and keeps the
 * last reported value for getOaid.
 */
package oaid.provider;

import android.content.Context;

public class OaidManager {
    private OaidLookup lookup;
    private String oaid;
    private static volatile OaidManager oaidManager;

    private OaidManager(Context context) {
        lookup = null;
        oaid = null;

        try {
            lookup = new OaidLookup(new OaidLookup.Callback() {
                @Override
                public void onResult(String oaid) {
                    // May run well after the constructor has returned, on a background thread, and
                    // overwrites any earlier value.
                    OaidManager.this.oaid = oaid;
                }
            });

            lookup.loadOaid(context);
        } catch (Throwable e) {
            String decoded = (String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{});
        }
    }

    /**
     * Double-checked locking on a volatile field; only the context from the first call is used,
     * and later contexts are ignored.
     */
    public static OaidManager getInstance(Context context) {
        if (oaidManager == null) {
            synchronized (OaidManager.class) {
                if (oaidManager == null) {
                    oaidManager = new OaidManager(context);
                }
            }
        }
        return oaidManager;
    }

    public String getOaid() {
        // Returns null until the lookup has reported, and stays null if it reports null or never
        // reports.
        return oaid;
    }
}
