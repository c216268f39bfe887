// Stand-in for the host platform's API: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static boolean contains(Object[] array, Object item) {
        return array != null && Arrays.asList(array).contains(item);
    }
}
