// Stand-in for Google Places' place search screen (play-services-places; the real one lives in Play
// services): a text field and the places of the stand-in's place list that match what is typed (see
// internal/PlacesData). Tapping one answers RESULT_OK with that place; a place list that cannot be read
// answers PlaceAutocomplete.RESULT_ERROR with a status; going back answers RESULT_CANCELED. Declared in the
// app's manifest.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.internal.AutocompletePredictionEntity;
import com.google.android.gms.location.places.internal.PlacesData;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaceAutocompleteActivity extends Activity {

    private static final int STATUS_ERROR = 13;

    private AutocompleteFilter mFilter;
    private LatLngBounds mBounds;
    private final List<AutocompletePredictionEntity> mPredictions = new ArrayList<AutocompletePredictionEntity>();
    private ArrayAdapter<CharSequence> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode extra is never read, so this screen looks the same in every mode, unlike
        // Google's, which shows either fullscreen or as an overlay depending on the mode it is
        // given.
        mFilter = (AutocompleteFilter) getIntent().getSerializableExtra(PlaceAutocomplete.EXTRA_FILTER);
        mBounds = (LatLngBounds) getIntent().getSerializableExtra(PlaceAutocomplete.EXTRA_BOUNDS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        EditText search = new EditText(this);
        search.setId(android.R.id.edit);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        search.setHint("Search");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query(s.toString());
            }
        });
        root.addView(search, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent answer = new Intent();
                answer.putExtra(PlaceAutocomplete.EXTRA_PLACE, mPredictions.get(position).getPlace());
                setResult(RESULT_OK, answer);
                finish();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    private void query(String text) {
        List<AutocompletePredictionEntity> predictions;
        try {
            predictions = PlacesData.autocomplete(text, mBounds, mFilter);
        } catch (IOException e) {
            Intent answer = new Intent();
            answer.putExtra(PlaceAutocomplete.EXTRA_STATUS_CODE, STATUS_ERROR);
            answer.putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, e.getMessage());
            setResult(PlaceAutocomplete.RESULT_ERROR, answer);
            finish();
            return;
        }
        mPredictions.clear();
        mPredictions.addAll(predictions);
        mAdapter.clear();
        for (AutocompletePredictionEntity prediction : predictions) {
            mAdapter.add(prediction.getFullText(new StyleSpan(Typeface.BOLD)));
        }
    }
}
