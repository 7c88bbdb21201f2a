/*
 * Shows a full-width, top-anchored dialog with an autocomplete field that suggests places through
 * the Places Geo Data API, and hands the picked address back to a listener. newInstance packs an
 * optional ComponentStyle as JSON and a variable name into the arguments, and onCreate unpacks
 * them. onCreateDialog then finds the views, applies the style, and wires the adapter and
 * listeners, in that order. Selecting a suggestion sends its full text, with the variable, to the
 * callback set through setCallback, then hides the keyboard and dismisses the dialog.
 */
package com.eldarix.ae.Views.selectAddress;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eldarix.ae.R;
import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.GoogleApiUtil;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ComponentStyle;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link SelectAddressDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelectAddressDialogFragment extends DialogFragment {
    private static final String TAG = "SelectAddress";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Holds the variable name. The key above holds the ComponentStyle as Gson JSON and is left
     * unset when newInstance gets a null style.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Passed back with every selected address, so the listener can tell which value changed; it is
     * null when no name was given.
     */
    private String variable;

    /**
     * Held only in this field and not in the arguments Bundle, so it must be set through
     * setCallback; when it is null, a selection still closes the dialog but reports nothing.
     */
    private AEOnViewValueChangedListener callback;

    View tvClose, line;
    LinearLayout llSelectAddress;
    AutoCompleteTextView mAutocompleteView;
    View ivClearText;
    ProgressBar progress;
    /**
     * Non-null after onCreate whenever arguments exist, because a missing or empty JSON string
     * falls back to a default ComponentStyle.
     */
    private ComponentStyle componentStyle;

    GoogleApiUtil googleApiUtil;
    GoogleApiClient mGoogleApiClient;
    PlaceAutocompleteAdapter mAdapter;

    /**
     * Runs when a suggestion row is tapped; position indexes into mAdapter, which is the adapter
     * set on mAutocompleteView.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AutocompletePrediction item = mAdapter.getItem(position);
            // A null style span yields the plain full description, which is then cast to String
            // for the callback.
            CharSequence addressName = item.getFullText(null);
            if (callback != null) {
                callback.onViewValueChanged(null, null, variable, (String) addressName);
            }
            // Runs after reporting, so the keyboard is hidden before the dialog goes away.
            close();
            Log.i(TAG, "Autocomplete item selected: " + addressName);
        }
    };

    /**
     * Serializes the style to JSON so that it can live in the arguments Bundle; a null style
     * leaves ARG_PARAM1 unset.
     */
    public static SelectAddressDialogFragment newInstance(ComponentStyle componentStyle, String variable) {

        SelectAddressDialogFragment fragment = new SelectAddressDialogFragment();
        Bundle args = new Bundle();
        if(componentStyle!=null)
            args.putString(ARG_PARAM1, JsonParseHelper.getGson().toJson(componentStyle));
        args.putString(ARG_PARAM2, variable);
        fragment.setArguments(args);
        return fragment;
    }

    public SelectAddressDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            variable = getArguments().getString(ARG_PARAM2, null);
            String componentStyleString = getArguments().getString(ARG_PARAM1);
            // TextUtils.isEmpty covers both an absent key and an empty string; for example,
            // newInstance(null, "city") lands in the else branch with a fresh ComponentStyle.
            if(!TextUtils.isEmpty(componentStyleString)){
                componentStyle = JsonParseHelper.getGson().fromJson(componentStyleString, ComponentStyle.class);
            } else {
                componentStyle = new ComponentStyle();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not dismiss the dialog; it closes only through
        // tvClose or a selected suggestion, and both go through close().
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_select_address);
        // The window is adjusted once the dialog is shown, at which point getDialog() returns this
        // dialog and its window attributes can be changed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                //To resize the window with the keyboard
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                //To put top
                WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP;
                getDialog().getWindow().setAttributes(wmlp);
                // Uses the results background color when it is set, otherwise white; the dropdown
                // in setStyles falls back to transparent instead.
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                        componentStyle!=null && componentStyle.getResults_background_color() != null
                                ? componentStyle.getResults_background_color() : Color.WHITE));
                // Clearing the dim flag leaves the activity behind undimmed; together with
                // MATCH_PARENT below, the dialog covers the whole screen.
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                GlobalHelper.showKeyboard(getActivity());
            }
        });
        // The views must be looked up before initViews and setListeners, both of which dereference
        // them.
        getViews(dialog.findViewById(R.id.dialogView));
        initViews();
        setListeners();
        return dialog;
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View v) {
        tvClose = v.findViewById(R.id.tvClose);
        mAutocompleteView = (AutoCompleteTextView) v.findViewById(R.id.autocomplete_places);
        llSelectAddress = (LinearLayout) v.findViewById(R.id.llSelectAddress);
        ivClearText = v.findViewById(R.id.ivClearText);
        line = v.findViewById(R.id.line);
        progress = (ProgressBar) v.findViewById(R.id.progress);
    }

    private void setListeners() {
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutocompleteView.setText("");
            }
        });
    }

    /**
     * Hides the keyboard for the text field before dismissing, while the activity is still
     * attached.
     */
    private void close(){
        GlobalHelper.hideKeyboard(getActivity(), mAutocompleteView);
        dismiss();
    }

    public void initViews(){
        setStyles();
        setSearchAddressView();
    }

    /**
     * Each color is applied only when it is set, and a font size of 0.0 counts as unset, keeping
     * the layout's size.
     */
    private void setStyles() {

        if(componentStyle != null) {
            if (componentStyle.getHeader_background_color()!= null) {
                llSelectAddress.setBackgroundColor(componentStyle.getHeader_background_color());
            }
            if (componentStyle.getResults_background_color() != null) {
                mAutocompleteView.setDropDownBackgroundDrawable(new ColorDrawable(componentStyle.getResults_background_color()));
            } else {
                mAutocompleteView.setDropDownBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            if(componentStyle.getTextStyle() != null){
                if(componentStyle.getTextStyle().getColor() != null){
                    mAutocompleteView.setTextColor(componentStyle.getTextStyle().getColor());
                }

                StyleHelper.setTextFontForTextView(mAutocompleteView, componentStyle.getTextStyle(), true);
                float fontSize = componentStyle.getTextStyle().getFontSize();
                if(fontSize != 0.0) {
                    mAutocompleteView.setTextSize(fontSize);
                }
            }
        } else {
            Log.w(TAG, "There is no component_style!");
        }
    }

    /**
     * Called from initViews after setStyles. componentStyle is dereferenced below without a null
     * check, so it must already be set, as it is after newInstance and onCreate.
     */
    public void setSearchAddressView() {

        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);

        // The hosting activity must be a FragmentActivity for this cast to succeed.
        googleApiUtil = new GoogleApiUtil((FragmentActivity) getActivity(), Places.GEO_DATA_API, new GoogleApiUtil.GoogleApiUtilListener() {
            @Override
            public void onGoogleApiUtilDialogDismissed(DialogInterface dialog) {
                // Resets googleApiUtil's mResolvingError flag whenever the dialog it raised is
                // dismissed.
                googleApiUtil.mResolvingError = false;
            }

            @Override
            public void googleApiUtilOnConnected(Bundle bundle) {
                Log.i(TAG, "Places connected");
            }

            @Override
            public void googleApiUtilOnConnectionSuspended(int i) {
                Log.w(TAG, "Places Suspended");
            }
        });

        // The client comes from GoogleApiUtil and is handed to the adapter below for its
        // suggestion queries.
        mGoogleApiClient = googleApiUtil.getmGoogleApiClient();

        // Restrict suggestions to the configured address type
        AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
        builder.setTypeFilter(componentStyle.getAddress_type());

        // Set up the adapter that will retrieve suggestions from the Places Geo Data API
        // without bounds.
        mAdapter = new PlaceAutocompleteAdapter(getActivity(), mGoogleApiClient,
                componentStyle,
                        null, builder.build());
        mAutocompleteView.setAdapter(mAdapter);
        // A threshold of 1 starts querying after the first typed character.
        mAutocompleteView.setThreshold(1);
        // The dropdown opens below the line view, shifted down by the select_address_line_height
        // dimension.
        mAutocompleteView.setDropDownAnchor(line.getId());
        mAutocompleteView.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.select_address_line_height));
        mAutocompleteView.setCompletionHint("powered by Google");

        mAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button and progress bar show only while there is text; clearing
                // through ivClearText hides both again.
                if(s.length() > 0){
                    ivClearText.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                }
                else{
                    ivClearText.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setCallback(AEOnViewValueChangedListener onAddressSelectedCallback){
        this.callback = onAddressSelectedCallback;
    }
}
