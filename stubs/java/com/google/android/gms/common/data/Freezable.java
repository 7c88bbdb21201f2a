// Stand-in for Google Play services' com.google.android.gms.common.data.Freezable (play-services-basement):
// an entry of a data buffer that can be copied out so it outlives the buffer.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
