/*
 * A token-entry field whose tokens are string maps under the key "value"; it exchanges a
 * comma-separated list with its article item. Each token chip is built by the owning fragment from
 * the item's token_placeholder template. The chip's tagged subviews are then filled from the
 * token's map. Before each filter pass, the current token values are handed to a
 * MultiAutoCompleteAdapter as previousTokens. The fragment is held weakly, so no chip view is
 * built once it is gone.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.eldarix.ae.Views.MultiAutoCompleteView.MultiAutoCompleteAdapter;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AETokenView extends TokenCompleteTextView<HashMap<String,String>> implements AEViewWithVariable {
    /**
     * Weak so the view does not keep the fragment alive.
     */
    WeakReference<FragmentArticleView> vc;
    ArticleViewItem viewItem;

    public AETokenView(Context context, FragmentArticleView vc, ArticleViewItem viewItem) {
        super(context);

        this.vc = new WeakReference<>(vc);
        this.viewItem = viewItem;
        // Turns off the library's best-guess completion and rejects duplicate tokens.
        this.performBestGuess(false);
        this.allowDuplicates(false);

        if (viewItem.token_placeholder.getFinalStyle() != null) {
            // The params only collect the placeholder's margins to be read back; they are never
            // attached to a view.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            StyleHelper.setMarginsFromStyle(params, viewItem.token_placeholder.getFinalStyle());
            // Vertical margins become extra line spacing, so wrapped rows of chips keep the gap.
            // For example, top 4 plus bottom 4 adds 8 to each line, with the multiplier left at 1.
            int verticalMargin = params.topMargin + params.bottomMargin;
            if (verticalMargin > 0) {
                setLineSpacing(verticalMargin,1);
            }
        }
    }

    @Override
    protected View getViewForObject(HashMap<String, String> data) {
        View view = null;

        FragmentArticleView ac = vc.get();
        if (ac != null) {
            // A fresh view is built from the placeholder for every token, then tagged subviews
            // take the token's values.
            view = ac.createViewForArticleItem(viewItem.token_placeholder,
                    new FragmentArticleView.CreateItemFlags(
                            false,true,true));
            ArrayList<View> taggedViews = new ArrayList<>();
            MultiAutoCompleteAdapter.findTaggedViews(view, taggedViews);
            MultiAutoCompleteAdapter.replaceContentInTaggedView(taggedViews,data);
        }

        // Null when the fragment has already been released.
        return view;
    }

    @Override
    protected HashMap<String, String> defaultObject(String completionText) {
        // Typed text that matches no suggestion becomes a token holding only the "value" key.
        HashMap<String,String> data = new HashMap<>();
        data.put("value",completionText);
        return data;
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        // Only a MultiAutoCompleteAdapter receives the current values, as an array in token order.
        if (getAdapter() instanceof MultiAutoCompleteAdapter) {
            ArrayList<String> values = new ArrayList<>();
            for (HashMap<String,String> map :getObjects()) {
                values.add(map.get("value"));
            }

            ((MultiAutoCompleteAdapter) getAdapter()).previousTokens = values.toArray(new String[0]);
        }
        super.performFiltering(text, start, end, keyCode);
    }

    @Override
    public String getVariableData(ArticleViewItem viewItem) {
        // Ignores the argument and reads from the tokens and typed text instead.
        return getContent();
    }

    private String getContent() {
        StringBuilder result = new StringBuilder();

        // Tokens are joined by commas, so tokens "a" and "b" give "a,b".
        if (getObjects() != null) {
            for (HashMap<String,String> map : getObjects()) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(map.get("value"));
            }
        }

        // While focused, the last comma-separated piece of the raw text is trimmed and appended if
        // it is not empty, so text still being typed is included.
        if (isFocused()) {
            String[] list = getText().toString().split(",");
            String lastObject = "";

            if (list.length > 0) {
                lastObject = list[list.length - 1].trim();
            }

            if (lastObject.length() > 0) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(lastObject);
            }
        }

        return result.toString();
    }

    @Override
    public void setVariableData(String data, ArticleViewItem viewItem) {
        // Clearing first makes a repeated call replace the tokens rather than add to them.
        clear();
        if (!TextUtils.isEmpty(data)) {
            // Empty pieces are skipped and values are not trimmed: "a,,b" gives tokens "a" and
            // "b", while "a, b" gives "a" and " b".
            String[] list = data.split(",");
            for (String value : list) {
                if (value.length() > 0) {
                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("value",value);
                    addObject(hashMap);
                }
            }
        }
    }
}
