/* Small working replacement of the maker's torn.util.IntList, written from this project's callers. */
package torn.util;

/** A growable list of ints. */
public class IntList {
    private int[] data = new int[16];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            int[] grown = new int[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }
}
