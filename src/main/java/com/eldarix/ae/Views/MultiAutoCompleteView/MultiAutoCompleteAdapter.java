/*
 * Backs a multi-token auto-complete field with suggestion rows that are built from a placeholder
 * article item and filled from each suggestion's key/value map. Filtering runs through the Filter
 * below: performFiltering builds the matching list and the positions of entries already typed, and
 * publishResults swaps both into suggestions and disabledItems before notifying the list. getView
 * inflates a row through the fragment, finds the views tagged as placeholders, writes each "$key"
 * value into them and dims rows that are disabled. The previousTokens array must be set before a
 * filter pass for already entered tokens to show as disabled.
 */
package com.eldarix.ae.Views.MultiAutoCompleteView;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final String VALUE_KEY = "value";

    /**
     * Tokens already in the field; a suggestion whose value equals one of them, trimmed and
     * ignoring case, is listed but not selectable.
     */
    public String[] previousTokens;
    private WeakReference<FragmentArticleView> articleView;
    /**
     * Positions in suggestions, not in items, so it is only meaningful together with the list
     * published in the same filter pass.
     */
    public ArrayList<Integer> disabledItems = new ArrayList<>();

    private List<HashMap<String, String>> items; //original content of items list
    public List<HashMap<String, String>> suggestions; //current "filtered" content of items list

    private Filter nameFilter = new Filter() {

        // Gives the text put into the field when a row is picked: the entry's "value" string.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = null;

            if (resultValue != null) {
                HashMap<String, String> suggestion = (HashMap<String, String>) resultValue;
                str = suggestion.get(VALUE_KEY);
            }

            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence text) {
            Logger.d("aetraceX", "performFiltering: text: " + text);
            // Indexes in disabledItems are positions in the list this run builds, so they are
            // rebuilt from scratch on every filter pass and handed over in publishResults.
            ArrayList<Integer> tempDisabled = new ArrayList<>();
            FilterResults filterResults;
            if (text != null) {
                String filterText = text.toString().toLowerCase();

                List<HashMap<String, String>> tempItems = new ArrayList<HashMap<String, String>>();

                for (HashMap<String, String> suggestion : items) {
                    // Every item needs a "value" entry, since it is lowercased without a null
                    // check; matching is a case-insensitive substring test, so "an" matches
                    // "Banana".
                    String valueText = suggestion.get(VALUE_KEY).toLowerCase();

                    if (valueText.contains(filterText)) {
                        Logger.d("aetraceX", "performFiltering: loop suggestion: " + suggestion);

                        // already entered tokens are shown but disabled
                        if (previousTokens != null) {
                            for (int i = 0; i < previousTokens.length; i++) {
                                String token = previousTokens[i];

                                // For example, the typed token " Apple " becomes "apple" and
                                // disables the suggestion "Apple".
                                if (token.trim().toLowerCase().equals(valueText)) {
                                    suggestion = new HashMap<>(suggestion);
                                    // The size before the add is the index this suggestion will
                                    // get in tempItems.
                                    tempDisabled.add(tempItems.size());
                                    break;
                                }
                            }
                        }

                        tempItems.add(suggestion);
                    }
                }

                filterResults = new FilterResults();
                // Both lists travel together so the disabled positions always refer to this exact
                // list.
                filterResults.values = new Object[]{tempItems, tempDisabled};
                filterResults.count = tempItems.size();
            } else {
                filterResults = new FilterResults();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            // When nothing matches, or text was null and count stayed 0, the earlier suggestions
            // and disabled positions are kept and no refresh is sent.
            if (results.count > 0) {
                List<HashMap<String, String>> filterList = (List<HashMap<String, String>>) values[0];
                suggestions.clear();
                suggestions.addAll(filterList);
                disabledItems.clear();
                disabledItems.addAll((List<Integer>) values[1]);

                notifyDataSetChanged();
            }
        }
    };
    private final ArticleViewItem placeholder;

    /**
     * Custom Adapter for AutoCompleteTextView
     *
     * @param list        items list
     * @param articleView fragment that creates the item views
     */
    public MultiAutoCompleteAdapter(List<HashMap<String, String>> list, FragmentArticleView articleView, ArticleViewItem placeholder) {
        this.articleView = new WeakReference<>(articleView);
        this.placeholder = placeholder;
        items = list;
        // A separate copy, so clearing and refilling suggestions in publishResults leaves the
        // caller's list in items untouched.
        suggestions = new ArrayList<>(list);
    }

    public ArticleViewItem getPlaceholder() {
        return placeholder;
    }

    /**
     * Walks the tree depth first, adding children before their parent, and collects every view
     * carrying the placeholder tag into taggedViews.
     */
    public static void findTaggedViews(View view, ArrayList<View> taggedViews) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findTaggedViews(((ViewGroup) view).getChildAt(i), taggedViews);
            }
        }

        if (view.getTag(R.id.tag_has_placeholder) != null) {
            taggedViews.add(view);
        }

        Logger.d("aetraceX", "findTaggedViews finish taggedViews size(): " + taggedViews.size());
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabledItems.contains(position);
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        HashMap<String, String> data = suggestions.get(position);

        FragmentArticleView.CreateItemFlags flags = new FragmentArticleView.CreateItemFlags(false, false, true);


        if (convertView == null) {
            // A recycled row keeps its inflated layout, so only new rows are created from the
            // placeholder item.
            convertView = articleView.get().createViewForArticleItem(placeholder, flags);
        }

        ArrayList<View> taggedViews = new ArrayList<>();
        // Tagged views are searched again on every call because a recycled row still holds the
        // previous item's text.
        findTaggedViews(convertView, taggedViews);
        replaceContentInTaggedView(taggedViews, data);

        if (!isEnabled(position)) {
            convertView.setAlpha(0.5f);
        } else {
            convertView.setAlpha(1f);
        }
        return convertView;
    }

    /**
     * Each tagged view's own item holds a template; every "$key" in it is replaced by the matching
     * value, so "$name ($count)" with name=Ann, count=3 becomes "Ann (3)". When one key is a
     * prefix of another, the result depends on the map's iteration order. Image views take the
     * result as an image path; text views show it.
     */
    public static void replaceContentInTaggedView(ArrayList<View> taggedViews, HashMap<String, String> data) {
        Logger.d("aetraceX", "multiautocomplete: getView() taggedViews size(): " + taggedViews.size());

        for (View view : taggedViews) {
            ArticleViewItem viewItem = (ArticleViewItem) view.getTag(R.id.tag_view_item);
            String content = viewItem.getContent();

            String imageid = data.get("img");

            // replace "$key" placeholders with the item's values
            for (Map.Entry<String, String> entry : data.entrySet()) {
                content = content.replace("$" + entry.getKey(), entry.getValue());
            }

            if (view instanceof ImageView) {
                Logger.d("aetraceX", "getView: imageId = null, content : " + imageid);
                GlobalHelper.getImageFromPathForView(content, (ImageView) view);
            } else if (view instanceof TextView) {
                Logger.d("aetraceX", "getView: text: " + content);
                ((TextView) view).setText(content);
            }
        }
    }

    @Override
    @NonNull
    public Filter getFilter() {
        return nameFilter;
    }
}
