/*
 * Calls a content provider at a decoded URI and returns a string from the reply bundle when the
 * bundle's status int is 0; every other outcome returns null.
 */
package oaid.provider;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

public class ProviderBundleReader {
    private final Context context;

    public ProviderBundleReader(Context context) {
        this.context = context;
    }

    public String queryOaid() {
        Uri uri = Uri.parse((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        try {
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
            BaseBundle bundle;
            try {
                bundle = client.call((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), null, null);
            } finally {
                // ContentProviderClient.close exists only from API 24 (N) on; older versions free
                // the client with release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else {
                    client.release();
                }
            }

            // A missing status key defaults to -1 and so counts as a failure.
            int code = bundle.getInt((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), -1);//0正常
            if (code == 0) {
                return bundle.getString((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            } else {
                bundle.getString((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            }
        } catch (Exception ignored) {
        }
        // Failures end here as null, including a null client when no provider matches the URI,
        // because the call and close then throw.
        return null;
    }
}
