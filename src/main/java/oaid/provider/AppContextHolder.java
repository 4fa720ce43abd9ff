/*
 * Process-wide holder of the application context, found once by reflection when the holder is
 * first requested.
 */
package oaid.provider;

import android.content.Context;

/**
 * Holds the application context, taken from the running process.
 */
public class AppContextHolder {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built holder.
     */
    private static volatile AppContextHolder instance;
    private Context context;

    private AppContextHolder() {
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            // The method is static, hence the null receiver. Any failure leaves context null, so
            // getContext may return null.
            context = (Context) clazz.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
        }
    }

    public static AppContextHolder getInstance() {
        if (instance == null) {
            synchronized (AppContextHolder.class) {
                if (instance == null) {
                    instance = new AppContextHolder();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
