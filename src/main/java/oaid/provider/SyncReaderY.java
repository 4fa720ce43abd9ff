/*
 * Queries a content provider for the OAID and returns the named column of the first row as a
 * string.
 */
package oaid.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the OAID from a content provider's cursor; null on any failure.
 */
public class SyncReaderY {
    private final Context context;

    public SyncReaderY(Context context) {
        this.context = context;
    }

    public String queryOaid() {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null or empty cursor skips the read, and the method then returns null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})));
            }
        } catch (Exception ignored) {
        } finally {
            // Closes the cursor even when the try block has already returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
