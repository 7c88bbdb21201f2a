/*
 * Supplies article items to a list view, building each row's content view once through the
 * fragment and keeping it in a per-position cache. updateItems replaces the items and resets the
 * cache to one empty slot per item. getView wraps the cached or newly built view in a recycled
 * LinearLayout row tagged with its item, and schedules cacheMoreViews on the main-thread handler.
 * cacheMoreViews then fills empty slots near the last shown position in small batches, reposting
 * itself between batches. Images of an item are cleared when its row is recycled and reloaded when
 * its cached view is shown again.
 */
package com.eldarix.ae.Views.ArticleListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldarix.ae.Views.AEImageViewHelper;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * the adapter for the article listview
 *
 */

public class AEListAdapter extends BaseAdapter {

    /**
     * Stays null until updateItems runs; getCount and isEmpty treat null as empty.
     */
    private List<ArticleViewItem> itemList;
    private Context ctx;
    /**
     * Holds one slot per item index, null until that item's view is built; updateItems keeps its
     * size equal to itemList's, so positions index it directly.
     */
    private ArrayList<View> cachedViews = new ArrayList<View>();
    Handler handler;
    int lastIndex = 0;
    /**
     * Set by every getView and cleared by the next cacheMoreViews run, which then builds one view
     * with a 100 ms pause instead of four views with a 10 ms pause.
     */
    private boolean isScrolling = false;
    private WeakReference<FragmentArticleView> fragmentArticleView;
    private FragmentArticleView.CreateItemFlags createItemFlags = new FragmentArticleView.CreateItemFlags();

    public AEListAdapter(Context ctx, FragmentArticleView fragmentArticleView) {
        this.ctx = ctx;
        this.fragmentArticleView = new WeakReference<FragmentArticleView>(fragmentArticleView);
        // Bound to the main looper, so cacheViewsRunnable and the views it creates run on the UI
        // thread.
        handler = new Handler(ctx.getMainLooper());
    }

    @Override
    public int getCount() {
        return itemList==null?0:itemList.size();
    }

    /**
     * Pending caching is cancelled first so it cannot index the cache with positions of the old
     * list. Items must not be null, since its size is read at once.
     */
    public void updateItems(ArrayList<ArticleViewItem> items) {
        Logger.i("ae.list", "updateItems " + items.size());
        handler.removeCallbacks(cacheViewsRunnable);
        this.itemList = items;
        cachedViews.clear();
        for (int i = 0; i < items.size(); i++) {
            cachedViews.add(null);
        }
        notifyDataSetChanged();
    }

    @Override
    public ArticleViewItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Observers are kept by BaseAdapter, so notifyDataSetChanged reaches the list view.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        super.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	this.lastIndex = position;
    	this.isScrolling = true;

    	Logger.i("ae.list", "getView "+position);

    	LinearLayout layout;
        if (convertView != null) {
            // The tag is compared by identity: the row already shows this exact item object, so it
            // is returned without rebuilding or rescheduling.
            if (convertView.getTag() == getItem(position)) {
                // same item already shown in this view
                return convertView;
            } else {
            	layout = (LinearLayout) convertView;

            	// When the recycled row holds its single content view, the images of the item it
            	// showed are released by walking that item's tree.
            	if (layout.getChildCount() == 1) {
            		removeImages((ArticleViewItem) layout.getTag());
            	}
            	
            	// Detaches the old content view from the row; that view remains in cachedViews for
            	// later reuse.
            	layout.removeAllViews();
            }
        } else {
            // this should only happen once in a while
        	layout = new LinearLayout(ctx);
        	layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        
        View view = cachedViews.get(position);
        
        if (view == null) {
        	view = fragmentArticleView.get().createViewForArticleItem(getItem(position), false);
        	cachedViews.set(position, view);
        }
        else {
        	// Its images may have been cleared when an earlier row was recycled, so they are
        	// loaded again.
        	restoreImages(getItem(position));
        }

        // A view can have only one parent, so a cached view still attached to another row is
        // detached before addView.
        if (view.getParent() != null) {
        	Logger.e("ae.list", "the view has parent");
        	
			((ViewGroup) view.getParent()).removeView(view);
		}
        
        layout.addView(view);
        layout.setTag(getItem(position));
        
        // Each getView pushes the caching run back by 100 ms, so background building starts only
        // after getView calls pause.
        handler.removeCallbacks(cacheViewsRunnable);
        handler.postDelayed(cacheViewsRunnable, 100);
		
        return layout;
    }

    private void removeImages(ArticleViewItem item) {
		if (item.getType() == ArticleViewItem.Type.image) {
			ImageView imageView = AEImageViewHelper.getImageView(item);
			
			if (imageView != null) {
				imageView.setImageDrawable(null);
			}
		}
		else {
			ArrayList<ArticleViewItem> children = item.getChildren();
			
			if (children != null) {
				for (ArticleViewItem child : children) {
					removeImages(child);
				}
			}
		}
	}
	
	private void restoreImages(ArticleViewItem item) {
		if (item.getType() == ArticleViewItem.Type.image) {
			ImageView imageView = AEImageViewHelper.getImageView(item);
			GlobalHelper.getImageFromPathForArticleItem(item, item.getFinalStyle(), imageView, false, null);
		}
		else {
			ArrayList<ArticleViewItem> children = item.getChildren();
			
			if (children != null) {
				for (ArticleViewItem child : children) {
					restoreImages(child);
				}
			}
		}
	}

	@Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return itemList==null || itemList.size() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
	private Runnable cacheViewsRunnable = new Runnable() {
		
		@Override
		public void run() {
			cacheMoreViews();
		}
	};
	
	/**
	 * Scans the window from lastIndex minus 100 up to lastIndex plus 100, clamped to the cache
	 * size; with lastIndex 30 and 500 items it checks positions 0 to 129. After building its batch
	 * it reposts itself; if the window holds no more empty slots, it ends without reposting.
	 */
	private void cacheMoreViews() {
		handler.removeCallbacks(cacheViewsRunnable);
		View view = null;
		int delayInMs = 10;
		int countOfViewsToCache = 4;
		
		if (isScrolling == true) {
			delayInMs = 100;
			countOfViewsToCache = 1;
			isScrolling = false;
		}
    	
    	for (int i = Math.max(0, (lastIndex - 100)); i < Math.min(cachedViews.size(), (lastIndex + 100)); i++) {    		
    		view = cachedViews.get(i);
    		
    		if (view == null) {
    			// Stops without reposting once the fragment has no activity.
    			if (fragmentArticleView.get().getActivity() == null) {
    				Logger.i("ae.list", "fragment does not have activity");
    				return;
    			}
    			
    			Logger.i("ae.list", "caching index:"+i);
    			ArticleViewItem item = getItem(i);
    			view = fragmentArticleView.get().createViewForArticleItem(item, createItemFlags);
        		cachedViews.set(i, view);
        		
        		countOfViewsToCache--;
        		
        		if (countOfViewsToCache == 0) {
        			handler.removeCallbacks(cacheViewsRunnable);
        			handler.postDelayed(cacheViewsRunnable, delayInMs);
        			return;
				}
    		}    		
    	}
	}
	
	public void stopCache() {
		handler.removeCallbacks(cacheViewsRunnable);
	}
}
