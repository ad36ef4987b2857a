/*
 * Keeps values in an Object array indexed directly. A put at any index grows the array to at least
 * double or to index plus one, and raises size past the highest index written, leaving skipped
 * slots null. Ints are boxed as Short when the value type is 2 and as Integer otherwise; getInt
 * unboxes either and gives 0 for empty slots or other objects. Only removeAt and clear here change
 * nextIndex.
 */
package unnamed;

/**
 * Growable array addressed by index. Value type 1 holds ints, 2 shorts,
 * anything else objects.
 */
public final class ObjectList {

    private static final byte SHORT = 2;

    public int size = 0;
    public int nextIndex = 0;

    private byte valueType = 5;
    private Object[] values = null;

    public ObjectList() {
        this((byte) 1, (byte) 5, 10);
    }

    public ObjectList(byte keyType, byte valueType, int capacity) {
        this.valueType = valueType;
        // A capacity below 1 becomes 1, so doubling in put always makes room.
        values = new Object[capacity > 0 ? capacity : 1];
    }

    public final ObjectList put(int index, Object value) {
        if (index >= values.length) {
            Object[] bigger = new Object[Math.max(index + 1, values.length << 1)];
            // Only the first size slots are copied, since slots from size on hold null here.
            System.arraycopy(values, 0, bigger, 0, size);
            values = bigger;
        }
        values[index] = value;
        if (index >= size) {
            size = index + 1;
        }
        return this;
    }

    public final ObjectList put(int index, int value) {
        // Values outside the short range wrap when stored as Short, e.g. 40000 becomes -25536.
        return put(index, valueType == SHORT ? (Object) new Short((short) value) : new Integer(value));
    }

    public final Object get(int index) {
        return index >= 0 && index < size ? values[index] : null;
    }

    public final int getInt(int index) {
        Object value = get(index);
        if (value instanceof Short) {
            return ((Short) value).shortValue();
        }
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public final Object[] toArray() {
        // Gives the backing array itself, which can be longer than size, with null past the end.
        return values;
    }

    public final short[] toShortArray() {
        short[] result = new short[size];
        for (int i = 0; i < size; i++) {
            result[i] = (short) getInt(i);
        }
        return result;
    }

    public final int indexOf(Object value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value || (value != null && value.equals(values[i]))) {
                return i;
            }
        }
        return -1;
    }

    public final void removeAt(int index) {
        if (index < 0 || index >= size) {
            return;
        }
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        values[--size] = null;
        // Keeps nextIndex on the same element after the left shift.
        if (nextIndex > index) {
            nextIndex--;
        }
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        size = 0;
        nextIndex = 0;
    }
}
