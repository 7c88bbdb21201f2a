// Stand-in for Google Places' com.google.android.gms.location.places.AutocompletePredictionBuffer
// (play-services-places): the answers of one autocomplete query and its status; emptied on release.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.List;

public class AutocompletePredictionBuffer implements DataBuffer<AutocompletePrediction>, Result {

    private final Status mStatus;
    private final List<AutocompletePrediction> mPredictions;

    AutocompletePredictionBuffer(Status status, List<? extends AutocompletePrediction> predictions) {
        mStatus = status;
        mPredictions = new ArrayList<AutocompletePrediction>(predictions);
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public int getCount() {
        return mPredictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        return mPredictions.get(position);
    }

    @Override
    public void release() {
        // Release only empties the list; predictions got earlier stay usable, unlike Play
        // services, where unfrozen entries become invalid once the buffer is released.
        mPredictions.clear();
    }

    @Override
    public void close() {
        release();
    }
}
