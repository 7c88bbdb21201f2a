// Stand-in for Google Play services' com.google.android.gms.common.data.DataBufferUtils (play-services-base).
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {

    private DataBufferUtils() {
    }

    /** Copies every entry out of the buffer, then closes it. */
    public static <T, E extends Freezable<T>> ArrayList<T> freezeAndClose(DataBuffer<E> buffer) {
        ArrayList<T> list = new ArrayList<T>(buffer.getCount());
        try {
            for (int i = 0; i < buffer.getCount(); i++) {
                list.add(buffer.get(i).freeze());
            }
        } finally {
            buffer.close();
        }
        return list;
    }
}
