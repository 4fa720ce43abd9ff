/*
 * Returns the primary id from DeviceIdCache for the held app context; all call arguments are
 * ignored.
 */
package oaid.provider;

class IdGetterB extends CallbackTable.Entry {
    @Override
    public Object call(int i, long l, String s, Object o) throws Throwable {
        return DeviceIdCache.getInstance(AppContextHolder.getInstance().getContext()).getPrimaryId();
    }
}
