package engine;

/**
 * An array map: entry i keeps its key at array[2i] and its value at array[2i + 1]; size counts
 * the entries in use.
 */
public final class SerialEngine {
    public Object[] array = new Object[0];
    public int size;

    /**
     * Removes entry index and moves the later entries down one place; the freed last pair is
     * nulled.
     */
    public void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        int later = size - index - 1;
        System.arraycopy(array, (index + 1) << 1, array, index << 1, later << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
    }
}
