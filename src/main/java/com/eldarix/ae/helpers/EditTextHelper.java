/*
 * Builds and configures the text input fields of an article view from an ArticleViewItem and its
 * StyleItem. createEditText picks either a token view or an inflated AEEditText. It fills in the
 * text, hint and tag, then applies style, gravity, height limits, input type and cursor colour.
 * Separate public calls add behaviour after the field is created. setSuggestions attaches an
 * autocomplete adapter and, when an update method is given, a watcher that fetches suggestions
 * through RestClient and swaps in a new adapter. setEditActionListenerForSubmitMenuId ties the
 * keyboard Done action to a menu button, and setTextChangedListener forwards edits to a caller's
 * listener.
 */
package com.eldarix.ae.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.Views.AEEditText;
import com.eldarix.ae.Views.AETokenView;
import com.eldarix.ae.Views.MultiAutoCompleteView.MultiAutoCompleteAdapter;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.StyleItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EditTextHelper {

    /**
     * Shared by all calls to setEditActionListenerForSubmitMenuId. It is held weakly so this
     * static does not keep the view alive. It is set for the first single-line field without a
     * submit menu, and later such fields switch that stored field to the Next action.
     */
    private static WeakReference<EditText> lastEditText;

    /**
     * Receives each edit together with the item that owns the field, so one listener can serve
     * several fields.
     */
    public interface AfterTextChangedListener{
        public void afterTextChanged(Editable editable, ArticleViewItem item);
    }
    /**
     * Applies text colour, hint colour, font, height and opacity from the style, and only logs
     * when the style or view is null. The hint keeps the text colour's RGB with alpha 160 out of
     * 255, about 63% opaque.
     */
    private static void setStyleForTextField(EditText tv, StyleItem si, int defaultHeight) {
        if (si == null || tv == null) {
            Logger.i("aetrace", "AVIEW no EditText style found");
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        StyleHelper.setGravityFromStyle(params, si);
        if (si.getColor() != null) {
            tv.setTextColor(si.getColor());
            tv.setHintTextColor(Color.argb(160, Color.red(si.getColor()), Color.green(si.getColor()), Color.blue(si.getColor())));
        }
        StyleHelper.setTextFontForTextView(tv, si, true);
        // A positive style height in pixels overrides the converted default. When the final height
        // is not positive, the layout params are never set on the view, so the gravity put on
        // params above is not applied either.
        int height = GlobalHelper.dipToDevicePixels(defaultHeight);
        if (si.getHeightInPixels() > 0) {
            height = si.getHeightInPixels();
        }
        if (height > 0) {
            Logger.i("aetrace", "AVIEW applying height: " + height);
            params.height = height;
            tv.setLayoutParams(params);
        }
        tv.setAlpha(si.getOpacity());
    }
    @SuppressLint("ClickableViewAccessibility")
    public static MultiAutoCompleteTextView createEditText(Activity activity, FragmentArticleView fragmentArticleView, ArticleViewItem addedContent, StyleItem styleItem) {
        MultiAutoCompleteTextView tvEditText;
        Logger.i("aetrace", "AVIEW === adding field-text: " + addedContent.getContent());
        boolean isTextArea;
        boolean scrollEnabled;
        if (addedContent.getType() == ArticleViewItem.Type.field_textview) {
            isTextArea = true;
            scrollEnabled = true;
        } else {
            isTextArea = false;
            scrollEnabled = true;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean isTokenViewFlag = false;
        // A token placeholder takes precedence over the other view choices. The flag keeps such
        // fields from being capped to one line further down.
        if (addedContent.token_placeholder != null) {
            //use a token view when a token placeholder is given
            tvEditText = new AETokenView(activity, fragmentArticleView, addedContent);
            isTokenViewFlag = true;
        }else if (scrollEnabled) {
            tvEditText = (AEEditText) inflater.inflate(R.layout.article_field_text, null);
        } else {
            tvEditText = new AEEditText(activity);
        }

        // A token view receives its content with the item through setVariableData instead of plain
        // setText.
        if (tvEditText instanceof AETokenView) {
            ((AETokenView) tvEditText).setVariableData(addedContent.getContent(), addedContent);
        } else {
            tvEditText.setText(addedContent.getContent());
        }

        tvEditText.setHint(addedContent.getHint());
        // A floating hint that has content replaces the plain hint set just above.
        if (addedContent.floating_hint!=null && addedContent.floating_hint.getContent()!=null) {
            tvEditText.setHint(addedContent.floating_hint.getContent());
        }
        tvEditText.setTag(addedContent.getVariable());

        if (styleItem.getBackgroundColor() == null) {
            // Without a style background colour, the default field background is replaced by fully
            // transparent.
            tvEditText.setBackgroundColor(0x00000000);
        }
        tvEditText.setEnabled(true);

        int defaultHeight = 0;
        if (isTextArea) {
            defaultHeight = 120;
        }

        setStyleForTextField(tvEditText, styleItem, defaultHeight);
        if (!isTextArea) {
            if(!isTokenViewFlag){
                tvEditText.setMaxLines(1);
            }
            // The style's horizontal alignment is ORed with CENTER_VERTICAL; for example, a style
            // align of Gravity.RIGHT gives RIGHT|CENTER_VERTICAL.
            int gravity = styleItem.getTextAlign() | Gravity.CENTER_VERTICAL;
            tvEditText.setGravity(gravity);
        } else {
            int vertGravity = Gravity.TOP;
            // A vertical align of 0 counts as unset and keeps TOP.
            if(styleItem.getVerticalAlign()!=0){
                vertGravity = styleItem.getVerticalAlign();
            }
            int gravity = vertGravity | styleItem.getTextAlign();
            tvEditText.setGravity(gravity);
        }
        if (scrollEnabled) {
            enableScroll(tvEditText);
        }
        setInputType(tvEditText, addedContent, styleItem);

        if (isTextArea) {
            tvEditText.setSingleLine(false);
            // With autoExpand, the area grows with its content between the style limits; the max
            // is applied only when non-zero and the min only when positive. Without it, the min is
            // the style min or 120 dp, and the max is fixed to the style height or the measured
            // height, so extra lines scroll inside a box of constant size.
            if(styleItem.getAutoExpand()) {
                if (styleItem.getMaxHeightInPixels() != 0) {
                    tvEditText.setMaxHeight(styleItem.getMaxHeightInPixels());
                }
                if (styleItem.getMinHeightInPixels() > 0) {
                    tvEditText.setMinHeight(styleItem.getMinHeightInPixels());
                }
            }else{
                if(styleItem.getMinHeightInPixels()>0){
                    tvEditText.setMinHeight(styleItem.getMinHeightInPixels());
                }else {
                    tvEditText.setMinHeight(GlobalHelper.dipToDevicePixels(120));
                }
                // measure(0, 0) passes UNSPECIFIED specs, so the measured height reflects the
                // current text and the min height just set.
                tvEditText.measure(0, 0);
                int measuredHeight = tvEditText.getMeasuredHeight();
                tvEditText.setMaxHeight(styleItem.getHeightInPixels()>0 ? styleItem.getHeightInPixels() : measuredHeight);
            }
        } else {
            // Single-line fields always get a 40 dp minimum, whatever the style says.
            tvEditText.setMinHeight(GlobalHelper.dipToDevicePixels(40));
        }

        if (addedContent.isSelectable()) {
            tvEditText.setLongClickable(true);
        }

        // The cursor takes the style cursor colour, else the text colour; if neither is set, the
        // platform cursor stays.
        Integer cursor_color = styleItem.getCursorColor();
        if(cursor_color != null) {
            setCursorColor(tvEditText, cursor_color);
        }else{
            if(styleItem.getColor() != null) {
                setCursorColor(tvEditText, styleItem.getColor());
            }
        }

        return tvEditText;
    }

    /**
     * Custom method used to dynamically change the cursor color
     * @param view EditText sent to be modified
     * @param color int value of the color sent to change
     */
    private static void setCursorColor(EditText view, @ColorInt int color)
    {
        // Reads TextView's private cursor resource id and editor through reflection, and tints a
        // fresh drawable with SRC_IN so its shape keeps the new colour. The drawable is stored as
        // both entries of the editor's cursor array. Any failure, such as a field that is absent
        // or a null drawable, is caught and printed, leaving the default cursor.
        try
        {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = getField(editor.getClass(), "mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);

        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Returns the first field with this name declared by clazz or one of its superclasses, or null
     * when none declares it. Lookup failures at each level are ignored so the search continues
     * upward.
     */
    static Field getField(Class<?> clazz, String name) {
        Field field = null;
        for (; clazz != null && field == null; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(name);
            } catch (Exception e) {
            }
        }
        return field;
    }

    /**
     * Acts only when the item has a static suggestion list or a non-empty update method. A missing
     * list starts the adapter empty. The comma tokenizer makes each comma-separated entry complete
     * separately, and threshold 1 starts suggesting after one typed character.
     */
    public static void setSuggestions(
            FragmentArticleView fragmentArticleView,
            ArticleViewItem addedContent,
            MultiAutoCompleteTextView eText) {
        //Set suggestion adapter
        if (addedContent.getSuggestions() != null || (addedContent.getSuggestionsUpdateMethod() != null
                && !addedContent.getSuggestionsUpdateMethod().isEmpty())) {

            Logger.i("aetrace", "AVIEW === adding field_text_autocomplete");
            List<HashMap<String, String>> listSuggestions = addedContent.getSuggestions();

            if (listSuggestions == null) {
                listSuggestions = new ArrayList<>();
            }

            ArticleViewItem articleViewItem = addedContent.getSuggestionsPlaceholder();

            if (articleViewItem == null) {
                // Without a placeholder, each suggestion is shown as a centred plain message whose
                // content is "$value".
                articleViewItem = JsonParseHelper.getGson().fromJson("{\"type\": \"msg-plain\",\"content\": \"$value\",\"style_content\":{\"text-align\": \"center\"}}",
                        ArticleViewItem.class);
            }

            MultiAutoCompleteAdapter adapter = new MultiAutoCompleteAdapter(listSuggestions, fragmentArticleView, articleViewItem);
            eText.setAdapter(adapter);
            if (addedContent.getSuggestionsUpdateMethod() != null && !addedContent.getSuggestionsUpdateMethod().isEmpty()) {
                // The flags carry the action, update method and component id; the watcher fills in
                // the user and full input before each request.
                EditTextHelper.SuggestionsFlags suggestionsFlags = new EditTextHelper.SuggestionsFlags(fragmentArticleView.getAction().getActionId(), addedContent.getSuggestionsUpdateMethod(),
                        addedContent.getId());
                EditTextHelper.setTextChangedListenerForSuggestions(eText, suggestionsFlags, addedContent, fragmentArticleView);
            }

            eText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            eText.setThreshold(1);
        }
    }







    /**
     * Chooses the keyboard type. The base is password text for field_password, otherwise
     * sentence-capitalised text with no suggestions. A known input_type replaces the base with a
     * fixed type, and an unknown value keeps the base. An autocorrect value of false then adds
     * NO_SUGGESTIONS; for example, "email" with autocorrect "false" gives
     * TEXT|EMAIL_ADDRESS|NO_SUGGESTIONS.
     */
    private static void setInputType(EditText eText, ArticleViewItem addedContent ,StyleItem si){
        int inputType;
        if(addedContent.getType().equals(ArticleViewItem.Type.field_password)) {
            inputType = (InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else{
            inputType = (InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // A token view keeps its own current input type as the base instead of the password or
        // sentence defaults.
        if(eText instanceof AETokenView) {
            inputType = eText.getInputType();
        }

        if (addedContent.input_type != null) {
            //noinspection ConstantConditions
            switch (addedContent.input_type){
                case "email":
                    inputType =  (InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    eText.setInputType(inputType);
                    break;
                case "phone":
                    inputType =  (InputType.TYPE_CLASS_PHONE);
                    eText.setInputType(inputType);
                    break;
                case "number":
                    inputType =  (InputType.TYPE_CLASS_NUMBER);
                    eText.setInputType(inputType);
                    break;
                case "name":
                    inputType =  (InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    eText.setInputType(inputType);
                    break;
                case "uppercase":
                    inputType =  (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    eText.setInputType(inputType);
                    break;
                case "lowercase":
                    inputType =  (android.text.InputType.TYPE_CLASS_TEXT);
                    eText.setInputType(inputType);
                    break;
                default:
                    eText.setInputType(inputType);
                    break;
            }
        }else{
            eText.setInputType(inputType);
        }

        // Setting a password variation makes TextView switch to a monospace typeface, so the style
        // font is applied again afterwards.
        if(addedContent.getType().equals(ArticleViewItem.Type.field_password)) {
            StyleHelper.setTextFontForTextView(eText, si, true);
        }
        // Allow autoCorrect
        if(!TextUtils.isEmpty(addedContent.autocorrect)) {
            // When autocorrect parses as true, the input type is left as chosen above.
            boolean autoCorrect = GlobalHelper.getBoolean(addedContent.autocorrect);
            if(!autoCorrect) {
                eText.setInputType(eText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }
    }

    /**
     * Only for AEEditText instances: while a touch is on a field with more than one line, the
     * parent is asked not to intercept, so the field scrolls instead of the page. Up or cancel
     * hands scrolling back to the parent. Returning false lets the view still handle the touch
     * normally.
     */
    private static void enableScroll(MultiAutoCompleteTextView editText) {
        editText.setVerticalScrollBarEnabled(true);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof AEEditText) {
                    if (((EditText) v).getLineCount() > 1) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Does nothing if any argument is null, and expects a non-null submit menu id. When that id is
     * non-empty and not "false", the keyboard Done action finds the menu entry with the same id,
     * hides the keyboard unless the keep-open flag is set, and clicks the entry's view. Done is
     * consumed even when no entry matches.
     */
    public static void setEditActionListenerForSubmitMenuId(final Activity activity, EditText eText,final ArticleViewItem item,final Map<MainMenuItem, View> onClickActions) {
        if (item != null && eText != null && onClickActions != null && activity != null) {
            if (!item.getSubmit_menu_id().isEmpty() && !item.getSubmit_menu_id().equals("false")) {
                eText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                eText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            for (Map.Entry<MainMenuItem, View> entry : onClickActions.entrySet()) {
                                if (item.getSubmit_menu_id().equals(entry.getKey().getId())) {
                                    if (!item.hasKeepOpenFlag()) {
                                         InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                         imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
                                    }
                                    // Click the button
                                    View button = entry.getValue();
                                    button.performClick();
                                    break;
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
            } else if (item.getType() != ArticleViewItem.Type.field_textview) {
                // For single-line fields without a submit menu, the first field gets Done and is
                // remembered. Each later field changes that remembered field to Next, while the
                // new field keeps its own options.
                if (lastEditText != null && lastEditText.get() != null) {
                    //change the option and attach flag to previous ime field
                    lastEditText.get().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                } else {
                    //set new reference to come back to field
                    eText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    lastEditText = new WeakReference<>(eText);
                }
            }
        }
    }

    public static void setTextChangedListener(final EditText editText, final ArticleViewItem item, final AfterTextChangedListener listener, final boolean hasHintColor) {

        // && binds tighter than ||, so the non-empty variable check applies only to submit or
        // update on entry. A listener is attached for filter on entry, for submit or update with a
        // variable, or when a hint colour is used. The listener must be non-null whenever the
        // watcher is attached.
        if (item != null && editText != null &&
                (item.getFilter_on_entry() ||
                        (item.getSubmit_on_entry() || item.getUpdate_on_entry()) && !item.getVariable().isEmpty() ||
                        hasHintColor)) {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int itemCount, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int item, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable newValue) {
                    // The listener is called before the empty check, so it sees every change,
                    // including clearing the field.
                    listener.afterTextChanged(newValue, item);

                    if (newValue.toString().length() > 0) {
                        return;
                    }
                    // Once the field is empty again, the hint colour is reset to the default
                    // colour of its current hint colour list.
                    if (hasHintColor) {
                        editText.setHintTextColor(editText.getHintTextColors().getDefaultColor());
                    }
                }
            });
        }
    }

    /**
     * After each edit, takes the text after the last comma, trimmed, as the token being typed; for
     * example, "red, gre" searches "gre", and "red," gives an empty token and no request. A comma
     * at index 0 is not split, so ",ab" searches ",ab". Each non-empty token updates the flags and
     * starts a RestClient request.
     */
    private static void setTextChangedListenerForSuggestions(final MultiAutoCompleteTextView editText,
                                                             final SuggestionsFlags suggestionsFlags,final ArticleViewItem addedContent,final FragmentArticleView fragmentArticleView) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int itemCount, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int item, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable newValue) {

                String currentInput = editText.getText().toString().trim();

                int ind = currentInput.lastIndexOf(",");

                if (ind > 0) {

                    if (ind + 1 < currentInput.length()) {
                        currentInput = currentInput.substring(ind + 1);
                    } else {
                        currentInput = "";
                    }
                    currentInput = currentInput.trim();
                }
                final String searchText = currentInput;

                if (searchText.length() > 0) {
                    suggestionsFlags.userInput = searchText;
                    suggestionsFlags.fullInput = editText.getText().toString().trim();
                    final String requestInput = suggestionsFlags.fullInput;
                    MultiAutoCompleteAdapter filterAdapter = (MultiAutoCompleteAdapter) editText.getAdapter();
                    Filter filter = filterAdapter.getFilter();
                    RestClient restClient = new RestClient();
                    restClient.getSuggestions(suggestionsFlags, new RestClient.ResponseHandler<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray jsonObject) {

                            // A response for text that has since changed is ignored.
                            if (!requestInput.equals(editText.getText().toString().trim())) {
                                return;
                            }
                            // Gson needs a TypeToken to deserialise a JSON array into a list of
                            // string maps. An empty result leaves the current adapter in place.
                            Type type = new TypeToken<List<HashMap<String, String>>>() {}.getType();

                            List<HashMap<String, String>> listSuggestions = new Gson().fromJson(jsonObject.toString(), type);

                            if (!listSuggestions.isEmpty()) {
                                ArticleViewItem placeholder = ((MultiAutoCompleteAdapter) editText.getAdapter()).getPlaceholder();

                                // The new adapter is then filtered with the token so the dropdown
                                // shows matching entries straight away.
                                EditTextHelper.setAdapter(listSuggestions, fragmentArticleView, placeholder , editText);

                                ((MultiAutoCompleteAdapter) editText.getAdapter()).getFilter().filter(searchText);
                            }
                        }

                        // A failed request is ignored, and the current suggestions stay.
                        @Override
                        public void onFailure() {


                        }
                    });

                }
            }
        });
    }

    /**
     * Replaces the adapter only when one already exists and the new list differs by element
     * equality. The replacement carries over previousTokens from the old adapter, and it keeps the
     * old adapter's placeholder when passed one as here.
     */
    private static void setAdapter(List<HashMap<String, String>> listSuggestions, FragmentArticleView fragmentArticleView, ArticleViewItem placeholder , MultiAutoCompleteTextView editText) {
        MultiAutoCompleteAdapter previousAdapter = (MultiAutoCompleteAdapter) editText.getAdapter();
        if (previousAdapter != null) {
            MultiAutoCompleteAdapter adapter = new MultiAutoCompleteAdapter(listSuggestions, fragmentArticleView, placeholder);
            if (!(listSuggestions.equals(previousAdapter.suggestions))) {
                adapter.previousTokens = previousAdapter.previousTokens;
                editText.setAdapter(adapter);
            }
        }
    }


    /**
     * A mutable holder passed to RestClient.getSuggestions. One instance exists per field and is
     * updated in place before each request.
     */
    public static class SuggestionsFlags {
        public String userInput;
        public String fullInput;
        public String actionId;
        public String suggestionUpdateMethod;
        public String componentId;

        SuggestionsFlags(String actionId, String suggestionsUpdateMethod, String componentId) {
            this.actionId = actionId;
            suggestionUpdateMethod = suggestionsUpdateMethod;
            this.componentId = componentId;
        }
    }
}
