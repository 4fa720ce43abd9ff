package oaid.provider;

import android.content.Context;

/**
 * Device ids of the process: the primary id is the OAID read by {@link OaidManager}.
 * Nothing in this package reads the secondary or the additional id, so they stay null.
 */
public class DeviceIdCache {
    private static volatile DeviceIdCache instance;
    private final Context context;
    private String primaryId;
    private String secondaryId;
    private String additionalId;

    private DeviceIdCache(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static DeviceIdCache getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdCache.class) {
                if (instance == null) {
                    instance = new DeviceIdCache(context);
                }
            }
        }
        return instance;
    }

    public String getPrimaryId() {
        // A null OAID is not kept, so the next call asks OaidManager again.
        if (primaryId == null) {
            primaryId = OaidManager.getInstance(context).getOaid();
        }
        return primaryId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public String getAdditionalId() {
        return additionalId;
    }
}
