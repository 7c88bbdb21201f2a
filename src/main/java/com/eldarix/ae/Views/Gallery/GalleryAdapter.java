package com.eldarix.ae.Views.Gallery;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldarix.ae.Views.MultiAutoCompleteView.MultiAutoCompleteAdapter;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ImagesUploadManager;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Adapter of the "gallery" (horizontal) and "list" (vertical) components: one cell per data entry,
 * each built from the placeholder item with "$key" replaced by the entry's values.
 *
 * Images the user picks are appended as entries {"img": name}, where name is the variable the
 * picture is uploaded under; their cells show the picked bitmap kept by ImagesUploadManager. The
 * current list (after additions and removals) is the component's variable value, as JSON.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.CellHolder> {

    static final String IMAGE_KEY = "img";

    private final ArrayList<HashMap<String, String>> mData;
    private final ArticleViewItem mPlaceholder;
    private final WeakReference<FragmentArticleView> mFragment;
    private final int mOrientation;
    /**
     * Names of entries added from picked images; only these have a bitmap in ImagesUploadManager.
     */
    private final HashSet<String> mLocalImages = new HashSet<>();

    public GalleryAdapter(ArrayList<HashMap<String, String>> data, ArticleViewItem placeholder, FragmentArticleView fragment) {
        this(data, placeholder, fragment, LinearLayoutManager.HORIZONTAL);
    }

    public GalleryAdapter(ArrayList<HashMap<String, String>> data, ArticleViewItem placeholder, FragmentArticleView fragment, int orientation) {
        mData = data != null ? data : new ArrayList<HashMap<String, String>>();
        mPlaceholder = placeholder;
        mFragment = new WeakReference<>(fragment);
        mOrientation = orientation;
    }

    /**
     * The entries as a JSON array.
     */
    public String getDataAsJsonString() {
        return new Gson().toJson(mData);
    }

    /**
     * Appends an entry for a picked image whose bitmap is already stored under name.
     */
    public void addImageWithName(String name) {
        HashMap<String, String> entry = new HashMap<>();
        entry.put(IMAGE_KEY, name);
        mLocalImages.add(name);
        mData.add(entry);
    }

    /**
     * Removes the entry at position; false when there is no such entry.
     */
    public boolean removeItemAt(int position) {
        if (position < 0 || position >= mData.size()) {
            return false;
        }
        HashMap<String, String> removed = mData.remove(position);
        if (removed != null) {
            mLocalImages.remove(removed.get(IMAGE_KEY));
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FragmentArticleView fragment = mFragment.get();
        View cell = null;

        if (fragment != null && mPlaceholder != null) {
            cell = fragment.createViewForArticleItem(mPlaceholder, new FragmentArticleView.CreateItemFlags(false, false, true));
        }
        if (cell == null) {
            Logger.e("aetrace", "gallery: no cell view for placeholder");
            cell = new View(parent.getContext());
        }
        if (cell.getLayoutParams() == null) {
            cell.setLayoutParams(mOrientation == LinearLayoutManager.VERTICAL
                    ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        HashMap<String, String> entry = mData.get(position);
        String name = entry.get(IMAGE_KEY);

        if (name != null && mLocalImages.contains(name)) {
            // A picked image: text gets the entry's values, every image view the picked bitmap.
            Bitmap bitmap = ImagesUploadManager.getInstance().findImageFromImageId(name);
            ArrayList<View> textViews = new ArrayList<>();
            for (View view : holder.mTaggedViews) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    textViews.add(view);
                }
            }
            MultiAutoCompleteAdapter.replaceContentInTaggedView(textViews, entry);
        } else {
            MultiAutoCompleteAdapter.replaceContentInTaggedView(holder.mTaggedViews, entry);
        }
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final ArrayList<View> mTaggedViews = new ArrayList<>();

        CellHolder(View itemView) {
            super(itemView);
            MultiAutoCompleteAdapter.findTaggedViews(itemView, mTaggedViews);
        }
    }
}
