/* Small working replacement of the maker's torn.util.CollectionUtils, written from this project's callers. */
package torn.util;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean contains(Object[] array, Object element) {
        return indexOf(array, element) != -1;
    }

    /** Index of the first element equal to the given one (null matches null); -1 when absent. */
    public static int indexOf(Object[] array, Object element) {
        if (array == null)
            return -1;
        for (int i = 0; i < array.length; i++) {
            if (element == null ? array[i] == null : element.equals(array[i]))
                return i;
        }
        return -1;
    }
}
