package oaid.provider;

/**
 * Table of id callbacks; each entry answers one call.
 */
public class CallbackTable {

    public abstract static class Entry {
        /**
         * Declared to throw Throwable, so callers must catch every kind of failure.
         */
        public abstract Object call(int i, long l, String s, Object o) throws Throwable;
    }
}
