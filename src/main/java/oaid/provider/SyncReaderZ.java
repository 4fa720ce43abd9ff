package oaid.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reads the OAID from the bundle a content provider call returns; null on any failure.
 */
public class SyncReaderZ {
    private final Context context;

    public SyncReaderZ(Context context) {
        this.context = context;
    }

    public String queryOaid() {
        try {
            Uri uri = Uri.parse((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            Bundle bundle = context.getContentResolver().call(uri, (String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), null, null);
            // A null bundle makes this throw, and the catch turns that into null.
            return bundle.getString((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        } catch (Exception ignored) {
        }
        return null;
    }
}
