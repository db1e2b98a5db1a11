/*
 * Byte-array copying that pads with zeros, plus a splitter that cuts a long array into fixed-size
 * chunks.
 */
package lv.inbox.mailapp.util;

public class Arrays {
    public static byte[] copyOf(byte[] original, int newLength) {
        if(newLength<0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        return copyOfRange(original, 0, newLength);
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        if(from<=to) {
            int originalLength=original.length;
            if(from>=0 && from<=originalLength) {
                int copyLength=to-from;
                byte[] copyContent=new byte[copyLength];

                // Copies only the bytes that exist past from. For example, length 4, from 2 and to
                // 6 give a 4-byte result: 2 copied bytes followed by 2 zero bytes.
                System.arraycopy(original, from, copyContent, 0, Math.min(copyLength, originalLength-from));

                return copyContent;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The result has arr.length rows, and rows not filled stay null. For example, 7 elements with
     * sliceSize 3 give rows [0,3), [3,6) and [6,7), followed by four null rows.
     */
    public static long[][] slice(int sliceSize, long[] arr) {
        int length = arr.length;
        long[][] out = new long[length][];
        int sliceCounter = 0;
        int i = 0;
        for (; i < length - sliceSize + 1; i += sliceSize) {
            out[sliceCounter++] = java.util.Arrays.copyOfRange(arr, i, i + sliceSize);
        }
        int remaining = length % sliceSize;
        if (remaining != 0) {
            out[sliceCounter] = java.util.Arrays.copyOfRange(arr, length - remaining, length);
        }
        return out;
    }
}
