package com.eldarix.ae.Views.selectAddress;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ComponentStyle;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The results live in mResultList, not in ArrayAdapter's own list, which is why getCount and
 * getItem are overridden.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "SelectAddress";
    private ArrayList<AutocompletePrediction> mResultList;

    private Context mContext;
    private ComponentStyle componentStyle;
        private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    private CharacterStyle SELECTED_STYLE;


    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, ComponentStyle componentStyle,
                                    LatLngBounds bounds, AutocompleteFilter filter) {

        // super.getView inflates this layout and writes the item's toString into tvPrimaryText.
        // setSelectiveText then overwrites that text.
        super(context, R.layout.address_item, R.id.tvPrimaryText);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
        mContext = context;

        this.componentStyle = componentStyle;

        // Matched parts of the query are shown bold in the highlight colour, or bold in the green
        // colour resource when no highlight is set.
        if (componentStyle != null && componentStyle.getHighlight_color() != null) {
            SELECTED_STYLE = new StyleSpanCustom(Typeface.BOLD, componentStyle.getHighlight_color());
        } else {
            SELECTED_STYLE = new StyleSpanCustom(Typeface.BOLD);
        }

    }


    /**
     * Sets the bounds for all subsequent queries.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        // Before the first successful query, or after a failed one, the list is null and the
        // adapter is empty.
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An empty placeholder is returned when the position is beyond the current results. The
        // results can change between counting and drawing.
        View row = new View(mContext);

        if (mResultList != null && mResultList.size() > position) {
            row = super.getView(position, convertView, parent);

            final AutocompletePrediction item = getItem(position);

            TextView textView1 = (TextView) row.findViewById(R.id.tvPrimaryText);
            TextView textView2 = (TextView) row.findViewById(R.id.tvSecondaryText);
            View line = row.findViewById(R.id.line);

            applyStyle(textView1,textView2,line);

            setSelectiveText(item, textView1, textView2);
        }


        if (componentStyle != null && componentStyle.getResults_background_color() != null) {
            row.setBackgroundColor(componentStyle.getResults_background_color());
        }

        return row;
    }

    private void setSelectiveText(final AutocompletePrediction item, TextView textView1, TextView textView2) {

        // The Places API applies this span to the parts of the text that match the query.
        textView1.setText(item.getPrimaryText(SELECTED_STYLE));
        textView2.setText(item.getSecondaryText(SELECTED_STYLE));

    }


    private void applyStyle(TextView textView1, TextView textView2, View line) {

        if (componentStyle != null && componentStyle.getTextStyle() != null) {

            if (componentStyle.getTextStyle().getColor() != null) {
                textView1.setTextColor(componentStyle.getTextStyle().getColor());
                textView2.setTextColor(componentStyle.getTextStyle().getColor());
            }

            StyleHelper.setTextFontForTextView(textView1,componentStyle.getTextStyle(),true);
            StyleHelper.setTextFontForTextView(textView2,componentStyle.getTextStyle(),true);

            float fontsize = componentStyle.getTextStyle().getFontSize();
            // A size of 0 is treated as unset. setTextSize interprets the value as sp.
            if (fontsize != 0) {
                textView1.setTextSize(fontsize);
                textView2.setTextSize(fontsize);
            }

            if (componentStyle.getResults_separator_color() != null) {
                line.setBackground(new ColorDrawable(componentStyle.getResults_separator_color()));
            }
        }
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        // performFiltering runs on a Filter worker thread, so the blocking query in
        // getAutocomplete is allowed there. publishResults runs on the UI thread.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<AutocompletePrediction> resultList = getAutocomplete(constraint);
                    // A failed query leaves results.values null, so publishResults empties the
                    // list and invalidates the data.
                    if (resultList != null) {
                        // The API successfully returned results.
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null && results != null) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                }
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // Plain full text, with no span, is what the text field receives when a
                    // prediction is picked.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };



        return filter;
    }

    /**
     * Submits an autocomplete query to the Places Geo Data Autocomplete API.
     * Results are returned as frozen AutocompletePrediction objects.
     * Returns null if the API client is not connected or the query did not complete
     * successfully.
     * This method must be called off the main UI thread, as it blocks until data is returned
     * from the API.
     *
     * @return An ArrayList of AutocompletePredictions.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // Without a connected client, no query is sent and null is returned.
        if (mGoogleApiClient.isConnected()) {
            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                    mBounds, mPlaceFilter);

            // Block and wait for at most 60s for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            // A timeout from await also arrives as a non-success status and ends here.
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                // The buffer must be released on failure because it is not frozen.
                autocompletePredictions.release();
                return null;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Freeze the results into an immutable representation.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        Log.e(TAG, "Google API client is not connected for autocomplete query.");
        return null;
    }


    /**
     * A bold span that also sets the text colour.
     */
    private class StyleSpanCustom extends StyleSpan {

        /**
         * This initializer reads mContext. The constructor assigns mContext before building
         * SELECTED_STYLE. The two-argument constructor then overrides this default colour.
         */
        int color = ContextCompat.getColor(mContext, R.color.green);
        public StyleSpanCustom(int style) {
            super(style);
        }

        public StyleSpanCustom(int style, int color) {
            super(style);
            this.color = color;
        }

        /**
         * Restored from a Parcel, the span keeps the default colour, not any custom one.
         */
        public StyleSpanCustom(Parcel src) {
            super(src);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Set after super so that this colour wins over the paint's existing colour.
            ds.setColor(color);
        }

        public void setColor(int color) {
            this.color = color;
        }
    }


}
