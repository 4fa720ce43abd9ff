/*
 * Returns the additional id from DeviceIdCache for the held app context; all call arguments are
 * ignored.
 */
package oaid.provider;

class IdGetterE extends CallbackTable.Entry {
    @Override
    public Object call(int i, long l, String s, Object o) throws Throwable {
        return DeviceIdCache.getInstance(AppContextHolder.getInstance().getContext()).getAdditionalId();
    }

}
