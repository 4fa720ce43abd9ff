package oaid.provider;

/**
 * Stands for the decoder of this package's hidden strings. The strings stay hidden: nothing is
 * decoded, every call gives an empty string (it matches no manufacturer, so no lookup starts).
 */
public class StringDecoder {
    /**
     * All arguments are ignored; callers cast the Object result to String.
     */
    public static Object decode(int id, int index, long seed, String text, byte[] data) {
        return "";
    }
}
