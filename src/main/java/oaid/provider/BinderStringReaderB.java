/*
 * Reads the binder string exactly as BinderStringReaderA does, under another name.
 */
package oaid.provider;

import android.os.IBinder;

public class BinderStringReaderB extends BinderStringReaderA {

    public BinderStringReaderB(IBinder binder) {
        super(binder);
    }
}
