/*
 * Another name for BinderStringReaderA's binder read, with no behaviour added.
 */
package oaid.provider;

import android.os.IBinder;

public class BinderStringReaderC extends BinderStringReaderA {

    public BinderStringReaderC(IBinder binder) {
        super(binder);
    }
}
