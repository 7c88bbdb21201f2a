package com.eldarix.ae.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.models.DragWord;

import java.util.ArrayList;

/**
 * A horizontal scroller that shows words in a row, enlarging those near the center and shrinking
 * those toward the edges. setupFromAction creates a LinearLayout container once and fills it with
 * TextViews from the adapter. After layout it pads the container by a third of the scroller's
 * width on each side and records the widest width-to-height ratio. onScrollChanged sizes each
 * word's text, height and width by its distance from the viewport center, using that ratio so all
 * words share one box shape.
 */
public class HorizontalScrollView3D extends HorizontalScrollView {
    private LinearLayout wordsContainer;
    /**
     * Largest measured width/height among the words, never below 1; in onScrollChanged each word's
     * width is its height times this value.
     */
    private float mLongestRatio = 1;
    
    public HorizontalScrollView3D(Context context) {
        super(context);
    }

    public HorizontalScrollView3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView3D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The returned TextView must already carry LinearLayout.LayoutParams, because setupFromAction
     * casts them and sets margins before adding the view.
     */
    public static interface WordsAdapter {
        public TextView createTextView(DragWord word);
    }
    
    public void setupFromAction(ArrayList<DragWord> words, WordsAdapter inflater) {
        // The container is created only on the first call; later calls append words after the
        // existing ones.
        if (wordsContainer == null) {
            wordsContainer = new LinearLayout(getContext());
            wordsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wordsContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(wordsContainer);
        }
        
        for (int i=0; i<words.size(); i++) {
            DragWord word = words.get(i);
            TextView view = inflater.createTextView(word);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
            params.setMargins(10, 0, 10, 0);
            wordsContainer.addView(view);
        }
        
        requestLayout();        
        
        // Posted so it runs after a layout pass, when getWidth and the measured sizes are known.
        // With a width of 900 the padding is 300 on each side, which lets the first and last words
        // scroll away from the edges.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                wordsContainer.setPadding(getWidth()/3, 0, getWidth()/3, 0);
                mLongestRatio = 1;
                for (int i=0; i<wordsContainer.getChildCount(); i++) {
                    TextView view = (TextView)wordsContainer.getChildAt(i);
                    float w = view.getMeasuredWidth();
                    float h = view.getMeasuredHeight();
                    // Words with zero height are skipped to avoid dividing by zero; a 300x100 word
                    // gives a ratio of 3.
                    if (h > 0  && (w/h) > mLongestRatio) {
                        mLongestRatio = w/h;
                    }
                }
                
                // The 10 px scroll is larger than the 2 px threshold, so onScrollChanged runs once
                // and applies the initial sizes. The container's WRAP_CONTENT width is then
                // replaced by its current pixel width.
                wordsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollBy(10, 0);
                        wordsContainer.getLayoutParams().width = wordsContainer.getWidth();
                    }                        
                });
            }
        });            
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl,int oldt) {
        // Moves of under 2 px are ignored so tiny scrolls do not cause a relayout.
        if (Math.abs(oldl-l) < 2) {
            return;
        }
        // x is the content coordinate of the viewport's center, compared with each word's center
        // cx.
        float x = l + getWidth()/2;
        
        for (int i=0; i<wordsContainer.getChildCount(); i++) {
            TextView view = (TextView)wordsContainer.getChildAt(i);
            float cx = view.getX() + view.getWidth()/2;
            // The sizes come from the layout-params height, so a fixed pixel height is expected.
            // With a height of 360 and a width of 900: height_max = 200, height_min and text_max ≈
            // 66.7, and w2 = 450. A word 225 px from the center gets a factor of 0.5, so text = 10
            // + 0.5*56.7 ≈ 38 px and height = 66.7 + 0.5*133.3 ≈ 133. Words 450 px or more away
            // get the minimums.
            float height_max = (int)(this.getLayoutParams().height/1.8);
            float height_min = height_max/3;
            float text_min = 10;
            float text_max = height_max/3;
            float w2 = getWidth()/2;
            float d = Math.abs(x - cx);
            float text_size = text_min + Math.max(0, Math.min(1-(d/w2), 1))*(text_max-text_min);
            // Layout params change only when the whole-pixel text size changes. Margins are a
            // third of the text size, and width is height times mLongestRatio.
            if (view.getTextSize() != (int)text_size) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)text_size);
                float s = height_min + Math.max(0, Math.min(1-(d/w2), 1))*(height_max-height_min);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
                params.setMargins((int)text_size/3, 0, (int)text_size/3, 0);
                params.height = (int)(s+0.5);
                params.width = (int)(params.height * mLongestRatio);
            }
        }
        // One relayout covers every word changed in this pass.
        wordsContainer.requestLayout();
    }
}
