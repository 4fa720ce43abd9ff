/*
 * Queries a content provider at a decoded URI with one decoded selection argument. It reads a
 * string column from the first row and reports it to the callback on the calling thread. The
 * cursor is closed on every path.
 */
package oaid.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ProviderCursorReader {
    private final Context context;

    public ProviderCursorReader(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null or closed cursor. If the string column is absent, getColumnIndex
     * gives -1 and the result stays null.
     */
    private String readCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        String oaid = null;
        cursor.moveToFirst();
        int fieldIndex = cursor.getColumnIndex((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (fieldIndex >= 0) {
            oaid = cursor.getString(fieldIndex);
        }
        fieldIndex = cursor.getColumnIndex((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (fieldIndex >= 0) {
            cursor.getInt(fieldIndex);
        }
        fieldIndex = cursor.getColumnIndex((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        if (fieldIndex >= 0) {
            cursor.getLong(fieldIndex);
        }
        return oaid;
    }

    public void requestOaid(final OaidLookup.Callback callback) {
        try {
            context.getPackageManager().getPackageInfo((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}), 0);
        } catch (Exception e) {

        }

        Uri uri = Uri.parse((String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{}));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // A null projection asks for all columns. The selection is null while one argument is
            // still passed, so what that argument means is up to the provider.
            cursor = contentResolver.query(uri, null, null, new String[]
                {(String) StringDecoder.decode(0x1000001, 0, 0L, "", new byte[]{})}, null);
            String oaid = readCursor(cursor);
            // A null from readCursor is still reported, whereas an exception skips the callback
            // entirely.
            if (callback != null) {
                callback.onResult(oaid);
            }
        } catch (Throwable ignored) {
        } finally {
            // The cursor is closed here on success and on failure, after the callback has run.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
