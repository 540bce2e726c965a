package app.util;

import java.util.Arrays;

/**
 * @see Object
 */
public class ObjectUtils {

    /**
     * Compare two {@link Object} instances comprising all of {@link Object#equals(Object)}, reference
     * equality check, and {@code null} check.
     *
     * @param obj1
     *         reference object to compare for equality
     * @param obj2
     *         object to compare
     * @return true if {@code obj1} is the same as {@code obj2}, false otherwise.
     */
    public static boolean equalsSafe(Object obj1, Object obj2) {
        // The reference check makes two nulls equal. A null obj1 never calls equals, so (null, x)
        // is false for any non-null x.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * @see Arrays#hashCode(Object[])
     */
    public static int hashAll(Object... values) {
        // Order matters, so (a, b) and (b, a) usually differ. Calling it with no arguments hashes
        // an empty array and gives 1.
        return Arrays.hashCode(values);
    }
}
