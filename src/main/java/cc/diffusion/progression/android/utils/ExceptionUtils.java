package cc.diffusion.progression.android.utils;

public class ExceptionUtils {

    /**
     * Caps the cause-chain walk at 50 links, so a cyclic or very deep chain still ends.
     */
    private static final int MAX_DEPTH = 50;

    private ExceptionUtils() {
        // Utility class
    }

    /**
     * Return true if given exception type if found in given exception stack limited to MAX_DEPTH elements
     * @param e exception where we are searching the type
     * @param type searched type
     * @return true if given exception type if found in given exception stack
     */
    public static boolean isOrHasException(Throwable e, Class<?> type) {
        // A null exception gives false. isInstance also matches subclasses of the type.
        int i = 0;
        while (e != null && i < MAX_DEPTH) {
            if (type.isInstance(e)) {
                return true;
            }
            e = e.getCause();
            i++;
        }
        return false;
    }
}
