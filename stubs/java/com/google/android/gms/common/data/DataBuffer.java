// Stand-in for Google Play services' com.google.android.gms.common.data.DataBuffer (play-services-base):
// a list of answers that must be released when read.
package com.google.android.gms.common.data;

public interface DataBuffer<T> {
    int getCount();

    T get(int position);

    void release();

    void close();
}
