/*
 * Builds the container view for an article item: a percent-aware relative layout whose children
 * are made from the item's child items and chained left to right, or top to bottom when the
 * isVertical field is set. createRow picks the subclass, adjusts the flags and calls
 * setupRowComponent, which applies the style and then either builds the children at once through
 * finishInitialisation or leaves them for a later finishInitialisation call on lazy items.
 * addViewItem gives each child an id and relative-layout rules while tracking the chain's last
 * non-floating view and its view to stretch, and updateLastView closes the chain. onMeasure
 * temporarily rewrites MATCH_PARENT sizes and edge or ABOVE rules so a wrap-content container
 * sizes to its content, then restores them, and requestLayout undoes the fixed height this leaves.
 * Static helpers add and remove a loading indicator, wrap a row in swipe or scroll containers and
 * draw a clipped border.
 */
package com.eldarix.ae.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;
import com.github.ybq.android.spinkit.style.Circle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Children are positioned only through RelativeLayout rules that refer to sibling ids, so every
 * child built here gets its own id before rules are added.
 */
public class AERowView extends PercentRelativeLayout {

    /**
     * Flags handed to createViewForArticleItem for every child; createRow makes sure isInRow is
     * true in them.
     */
    private FragmentArticleView.CreateItemFlags createItemFlags;

    private ArticleViewItem containerItem;
    private StyleItem containerStyle;
    /**
     * Held weakly so the view does not keep the fragment alive; finishInitialisation and
     * updateLastView stop early when it has been collected.
     */
    private WeakReference<FragmentArticleView> fragment;
    /**
     * Set to true at the start of finishInitialisation, before the fragment and children checks,
     * so a call that bails out is not retried by a later call.
     */
    public boolean isInitialized = false;
    /**
     * True only for rows in which no child has auto width; in that case an AEEditText child
     * becomes the view to stretch.
     */
    public boolean stretchFields = false;

    /**
     * The child that fills the space left between its neighbours; setViewToStretch overwrites it,
     * so the last qualifying child wins.
     */
    private View viewToStretch;
    /**
     * Previous link of the chain; floating children never become it.
     */
    private View lastNonFloatingView;
    /**
     * Counts chained children; updateLastView checks for exactly one to pin a lone child to both
     * edges.
     */
    private int nonFloatingViewsCount = 0;
    /**
     * Stays null until onMeasure replaces a WRAP_CONTENT height with a measured pixel height; it
     * then holds WRAP_CONTENT, because that branch only runs for that height.
     */
    private Integer originalLayoutHeight = null;
    /**
     * Ids start at 10000 and grow by one per added child, e.g. the third child gets 10002.
     */
    private int lastViewId = 10000;
    /**
     * Allows one loader per row and tells onLayout to place the loader by hand.
     */
    private boolean hasLoader = false;

    /**
     * Scratch lists reused by each onMeasure call to remember which child params it changed, so
     * that exactly those can be restored after measuring.
     */
    ArrayList<ViewGroup.LayoutParams> modifiedLayouts = new ArrayList();
    ArrayList<PercentRelativeLayout.LayoutParams> modifiedLayoutsAlignBottom = new ArrayList();
    ArrayList<PercentRelativeLayout.LayoutParams> modifiedLayoutsAlignRight = new ArrayList();
    ArrayList<PercentRelativeLayout.LayoutParams> modifiedLayoutsAbove = new ArrayList();
    // anchor ids of the removed ABOVE rules, in the order of modifiedLayoutsAbove
    ArrayList<Integer> modifiedLayoutsAboveAnchors = new ArrayList();

    //different types of layout can derive from this one
    protected boolean isVertical;

    /**
     * Column and infinite_scroll items get an AEColumn, every other type an AERow. When the
     * caller's flags are not marked as in a row, a new flags object is made with isInRow true and
     * the same loadImages and isInPlaceholder values, so the caller's object is not changed.
     */
    public static ViewGroup createRow(Context context,
                                      ArticleViewItem containerItem, StyleItem containerStyle,
                                      FragmentArticleView.CreateItemFlags createItemFlags,
                                      FragmentArticleView fragment) {
        AERowView rowView;

        boolean isVertical = containerItem.getType() == ArticleViewItem.Type.column ||
                containerItem.getType() == ArticleViewItem.Type.infinite_scroll;
        if (isVertical) {
            rowView = new AEColumn(context);
        } else {
            rowView = new AERow(context);
        }

        rowView.createItemFlags = createItemFlags;
        if (!createItemFlags.isInRow) {
            rowView.createItemFlags = new FragmentArticleView.CreateItemFlags(true, createItemFlags.loadImages,
                    createItemFlags.isInPlaceholder);
        }
        // Must follow the flag assignment, because setupRowComponent may build the children right
        // away with those flags.
        rowView.setupRowComponent(containerItem, containerStyle, fragment);
        return rowView;
    }

    /**
     * Protected: instances come from createRow or from subclasses.
     */
    protected AERowView(Context context) {
        super(context);
    }

    public StyleItem getContainerStyle() {
        return this.containerStyle;
    }

    /**
     * Called from createRow after the view has been constructed
     */
    public void setupRowComponent(ArticleViewItem containerItem,
                                   StyleItem containerStyle,
                                   FragmentArticleView fragment) {

        this.containerStyle = containerStyle;
        this.containerItem = containerItem;

        // Default size before the style is applied: full width of the parent, height from content.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        StyleHelper.setHeightFromStyle(this, containerStyle);

        //align children inside the container if alignment is defined
        this.setGravity(containerStyle.getTextAlignDefault(Gravity.NO_GRAVITY) | containerStyle.getVerticalAlignDefault(Gravity.NO_GRAVITY));

        setupShadow();

        // Stored before the lazy check because finishInitialisation reads it from this field.
        this.fragment = new WeakReference<>(fragment);

        // For lazy items no children are created here; the flags set on the item and the fragment
        // record that a row is waiting, and finishInitialisation, being public, can build it
        // later.
        if (containerItem.isLazy()) {
            containerItem.lazyRow = true;
            fragment.lazyControlsNeedsUpdate = true;
            fragment.hasLazyControls = true;
        } else {
            finishInitialisation();
        }
    }


    /**
     * Scans direct children only, not nested ones, and returns the first view with the id or null.
     */
    private View findChildWithId(int id) {
        View w = null;

        for (int i=0; i<getChildCount(); i++) {
            w = getChildAt(i);

            if (id == w.getId()) {
                return w;
            }
        }

        return null;
    }


    /**
     * Returns true only when the children were built; it returns false when already called, when
     * the fragment or its activity is gone, or when the item has no child list.
     */
    public boolean finishInitialisation() {
        if (isInitialized) {
            return false;
        }

        isInitialized = true;

        FragmentArticleView fragment = this.fragment.get();

        if (fragment == null || fragment.getActivity() == null) {
            return false;
        }

        ArrayList<ArticleViewItem> children = containerItem.getChildren();

        if (children == null) {
            return false;
        }

        // Any single child with auto width turns stretching off; null children are skipped.
        // Example: widths 50%, auto and 100px leave stretchFields false, so only the auto-width
        // child stretches.
        if (!isVertical) {
            //if row, then first we need to estimate if we want to stretch any fields. Only stretch if no field has auto width
            stretchFields = true;
            for (int i = 0; i < children.size(); i++) {
                ArticleViewItem rowItem = children.get(i);
                if (rowItem != null) {
                    StyleItem styleItem = rowItem.getFinalStyle();

                    if (styleItem.hasAutoWidth()) {
                        stretchFields = false;
                    }
                }
            }
        }

        //create all children views and put them in AERowView container
        for (int i = 0; i < children.size(); i++) {
            ArticleViewItem w = children.get(i);
            addViewItem(w, fragment);
        }

        // Runs after every child is added, because it pins the end of the finished chain.
        updateLastView(fragment);
        return true;
    }


    /**
     * Elevation equals the style's shadow offset and applies only on Lollipop and later; the
     * rounded outline with the shadow radius is set only when that radius is positive, otherwise
     * the default outline remains. The clipping settings below apply in every case.
     */
    private void setupShadow() {
        //add shadow for container, if needed
        float shadowoffset = containerStyle.getShadowOffset();

        if (shadowoffset > 0  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(shadowoffset);
            final float shadowRadius = containerStyle.getShadowRadius();

            if (shadowRadius > 0) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), shadowRadius);
                        }
                    }
                });
            }
        }

        setClipChildren(true);
        setClipToPadding(false);
    }

    private void addViewItem(ArticleViewItem rowItem, FragmentArticleView fragment) {
        ArrayList<ArticleViewItem> children = containerItem.getChildren();
        // The child view is created by the fragment from the item and this row's flags.
        View w = fragment.createViewForArticleItem(rowItem, this.createItemFlags);

        // A null view is reported and skipped, so it takes no id and does not join the chain.
        if (w == null) {
            ErrorsHandler.showError("Error", "Trying to add null item", false);
            return;
        }

        // addView throws when a child already has a parent, so the view is detached from any
        // earlier parent first.
        if(w.getParent() != null) {
            ViewGroup oldViewParent = (ViewGroup) w.getParent();
            oldViewParent.removeView(w);
        }

        GlobalHelper.updateZToMatchPreviousChild(w, this);
        addView(w);

        //Every child needs to have own ID.
        w.setId(lastViewId++);

        // Fresh params replace whatever the created view carried, so only the style decides its
        // size and position here.
        PercentRelativeLayout.LayoutParams newLayoutParams = ActivityMain.getInstance().generateLayoutParams();
        w.setLayoutParams(newLayoutParams);

        StyleItem rowItemStyle = rowItem.getFinalStyle();

        PercentLayoutHelper.PercentLayoutInfo info = newLayoutParams.getPercentLayoutInfo();
        //by default, no percentage width
        info.widthPercent = -1.0f;

        //we read width from style
        if (rowItemStyle.getWidthInPercentage()>0) {
            // Example: a 50 percent width gives 0.5, and the pixel width is set to 0 so the
            // percent helper supplies it.
            info.widthPercent = rowItemStyle.getWidthInPercentage()/(float)100;
            newLayoutParams.width = 0;
        } else if (rowItemStyle.getWidthInPixels()>0) {
            //a width of exactly 295 pixels is ignored
            if (rowItemStyle.getWidthInPixels() != 295) {
                newLayoutParams.width = rowItemStyle.getWidthInPixels();
            }
        } else if (isVertical && containerStyle.getTextAlign()==Gravity.NO_GRAVITY) {
            newLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        //height from style
        if (rowItemStyle.getHeightInPercents()>0) {
            // Same scheme as width: 25 percent becomes 0.25 and the pixel height is zeroed.
            info.heightPercent = rowItemStyle.getHeightInPercents()/(float)100;
            newLayoutParams.height = 0;
        } else if (rowItemStyle.getHeightInPixels() > 0) {
            newLayoutParams.height = rowItemStyle.getHeightInPixels();
        } else if (!isVertical && containerStyle.getVerticalAlign()==Gravity.NO_GRAVITY) {
            newLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        StyleHelper.setMarginsFromString(newLayoutParams, rowItemStyle.getMargin());

        boolean isFloating = rowItemStyle.isFloating();

        // Floating children are placed against the parent instead of joining the chain: centred
        // when the float is centre or unset, pinned right or left otherwise; any other float value
        // adds no horizontal rule.
        if (isFloating) {
            if(rowItemStyle.getFloat() == Gravity.CENTER_HORIZONTAL || rowItemStyle.getFloat() == Gravity.NO_GRAVITY) {
                newLayoutParams.addRule(CENTER_HORIZONTAL);
            } else if(rowItemStyle.getFloat() == Gravity.RIGHT) {
                newLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            } else if(rowItemStyle.getFloat() == Gravity.LEFT) {
                newLayoutParams.addRule(ALIGN_PARENT_LEFT);
            }
        }

        //vertical alignment. Cannot use if/else, since for rows it is on the contrary, it is defined inside each component
        if (containerStyle.getVerticalAlign()==Gravity.CENTER_VERTICAL && !isVertical) {
            newLayoutParams.addRule(CENTER_VERTICAL);
            //The container itself can have default alignment
            this.setGravity(containerStyle.getTextAlignDefault(Gravity.NO_GRAVITY));
        }
        // Only non-floating children of a horizontally centred column are centred here; floating
        // ones were already placed by their float value.
        if (containerStyle.getTextAlign()==Gravity.CENTER_HORIZONTAL && isVertical && !isFloating) {
            newLayoutParams.addRule(CENTER_HORIZONTAL);
            //The container itself can have default alignment
            this.setGravity(containerStyle.getVerticalAlignDefault(Gravity.NO_GRAVITY));
        }

        // Top, centre and bottom each map to one parent-relative rule; any other vertical
        // alignment adds none.
        if(isFloating) {
            //vertical alignment can be stored inside each item. If the component is floating
            if (rowItemStyle.getVerticalAlign()==Gravity.TOP) {
                newLayoutParams.addRule(ALIGN_PARENT_TOP);
            } else if (rowItemStyle.getVerticalAlign()==Gravity.CENTER_VERTICAL) {
                newLayoutParams.addRule(CENTER_VERTICAL);
            } else if (rowItemStyle.getVerticalAlign()==Gravity.BOTTOM) {
                newLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            }
            //we still do not have support for text alignment from inside each component
        }

        //text can be stretched within the row. Check for it.
        setViewToStretch(w, rowItemStyle);

        /**
         * Non-floating views are chained one after another: below the previous one in vertical
         * layouts, right of the previous one in horizontal layouts. If there is a view to stretch,
         * it is bounded by the next view instead.
         */
        if(!isFloating) {
            // Example for a row A (fixed), B (auto), C (fixed): A gets no rule; B becomes the
            // stretch view and goes right of A; C is not the stretch view, so B gets LEFT_OF C and
            // C gets no RIGHT_OF. updateLastView then pins C to the right, so B spans the gap
            // between A and C.
            if(lastNonFloatingView != null) {
                if (isVertical) {
                    if(viewToStretch == null || viewToStretch==w) {
                        newLayoutParams.addRule(RelativeLayout.BELOW, lastNonFloatingView.getId());
                    } else {
                        //We have a stretchable item here, add only as an argument to it
                        //as we cannot stretch both items
                        PercentRelativeLayout.LayoutParams stretchableParams = (PercentRelativeLayout.LayoutParams) lastNonFloatingView.getLayoutParams();
                        stretchableParams.addRule((isVertical ? RelativeLayout.ABOVE : RelativeLayout.LEFT_OF), w.getId());
                    }
                } else {
                    if(viewToStretch == null || viewToStretch==w) {
                        newLayoutParams.addRule(RelativeLayout.RIGHT_OF, lastNonFloatingView.getId());
                    } else {
                        //We have a stretchable item here, add only as an argument to it
                        //as we cannot stretch both items
                        PercentRelativeLayout.LayoutParams stretchableParams = (PercentRelativeLayout.LayoutParams) lastNonFloatingView.getLayoutParams();
                        stretchableParams.addRule((isVertical ? RelativeLayout.ABOVE : RelativeLayout.LEFT_OF), w.getId());
                    }
                }
            } else {
                // A stretch view that is the first chained child is pinned to the start edge,
                // since no previous view bounds it.
                if (w == viewToStretch) {
                    PercentRelativeLayout.LayoutParams stretchableParams = (PercentRelativeLayout.LayoutParams) viewToStretch.getLayoutParams();
                    if (isVertical) {
                        stretchableParams.addRule(ALIGN_PARENT_TOP);
                    } else {
                        stretchableParams.addRule(ALIGN_PARENT_LEFT);
                    }
                }
            }
            // Only chained children count and become the new last link.
            nonFloatingViewsCount++;
            lastNonFloatingView = w;
        }

        // Applying the same params again after the rules were added makes the view request a new
        // layout with them.
        w.setLayoutParams(newLayoutParams);
    }

    /**
     * In rows a child with auto width is chosen; otherwise, when stretchFields is on, an
     * AEEditText is chosen, and the two cases never meet because stretchFields is only on when no
     * child has auto width. In columns a child with auto height is chosen. A later match replaces
     * an earlier one.
     */
    private void setViewToStretch(View newView, StyleItem rowItemStyle) {
        if(!isVertical) { //in horizontal layout, stretch by width
            if(rowItemStyle.hasAutoWidth() == true) {
                viewToStretch = newView;
            } else if(stretchFields && (newView instanceof AEEditText)) {
                viewToStretch = newView;
            }
        } else { //in vertical layout
            if(rowItemStyle.hasAutoHeight() == true && isVertical) {
                viewToStretch = newView;
            }
        }
    }

    /**
     * Only pins the chain end when a view to stretch exists: the last chained view goes to the
     * right or bottom edge, and a lone chained view is also pinned to the left or top edge so it
     * spans the container.
     */
    private void updateLastView(FragmentArticleView fragment) {

        if (fragment == null || fragment.getActivity() == null) {
            return;
        }

        PercentRelativeLayout.LayoutParams currentLayoutParams;

        if (lastNonFloatingView != null && viewToStretch != null) {
            currentLayoutParams = (PercentRelativeLayout.LayoutParams)lastNonFloatingView.getLayoutParams();
            if(!isVertical) {
                currentLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                if(nonFloatingViewsCount == 1) {
                    currentLayoutParams.addRule(ALIGN_PARENT_LEFT);
                }
            } else {
                currentLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                if(nonFloatingViewsCount == 1) {
                    currentLayoutParams.addRule(ALIGN_PARENT_TOP);
                }
            }
        }

        // With two or more chained children, an invisible zero-size view is added below the last
        // one; it has no id and is not counted as a chained child.
        if (lastNonFloatingView != null && nonFloatingViewsCount!=1) {
            //add the new empty view if at least 2 fields
            PercentRelativeLayout.LayoutParams lp = ActivityMain.getInstance().generateLayoutParams();
            lp.height = 0;
            lp.width = 0;
            lp.addRule(RelativeLayout.BELOW, lastNonFloatingView.getId());
            View w = new View(fragment.getActivity());
            w.setVisibility(View.INVISIBLE);
            this.addView(w, lp);
        }
    }


    /**
     * Any non-negative height is turned back into the saved value, including a pixel height set by
     * other code after the first measure.
     */
    @Override
    public void requestLayout() {
        //onMeasure replaces a WRAP_CONTENT height with the measured one; restore the original height
        //so that the view is measured again as WRAP_CONTENT.
        if (originalLayoutHeight != null && getLayoutParams().height >= 0) {
            getLayoutParams().height = originalLayoutHeight;
        }

        super.requestLayout();
    }

    /**
     * Looks for the row as the view itself or its direct parent, removes the child with the loader
     * id, and clears hasLoader only when such a child was found.
     */
    public static void removeLoaderFromView(View parentView) {
        if (parentView!=null) {
            AERowView rowView = null;

            //the view itself or its parent holds the loader
            if (parentView instanceof AERowView) {
                rowView = (AERowView)parentView;
            } else if (parentView.getParent() instanceof AERowView) {
                rowView = (AERowView)parentView.getParent();
            }

            if (rowView != null) {
                View loader = rowView.findChildWithId(R.id.tag_onclick_loader);
                if (loader!=null) {
                    rowView.removeView(loader);
                    rowView.hasLoader = false;
                }
            }
        }
    }

    /**
     * Adds a loading indicator on top of the given view, or of the row it belongs to.
     * The loader is removed again with removeLoaderFromView.
     */
    public static void addLoaderOnTopOf(View parentView) {
        if (parentView != null) {

            AERowView rowView = null;
            if (parentView instanceof AERowView) {
                rowView = (AERowView)parentView;
            } else if (parentView.getParent() instanceof AERowView) {
                rowView = (AERowView)parentView.getParent();
            }

            if (rowView!=null) {

                // hasLoader stays true until removeLoaderFromView removes the loader.
                if (rowView.hasLoader) {
                    //already added
                    return;
                }

                /* Check if loader is on top of this very parent view or over its parent.
                 * E.g. we need this check for button. Button has no AERowView as parentView,
                 * this is a solution how to loader will show over button. */
                boolean needOffset = rowView != parentView;

                rowView.hasLoader = true;


                // The loader is square: the smaller of the view's width, its height and 25dp.
                // Example: a 200x40 button at density 2 (25dp is 50px) gives 40; a view not yet
                // laid out gives 0.
                int size = Math.min(parentView.getWidth(), parentView.getHeight());
                size = Math.min(size, GlobalHelper.dipToDevicePixels(25));
                // Opaque black by default; over a text view the loader takes its current text
                // colour.
                int color = 0xff000000;

                if (parentView instanceof AETextView) {
                    color = ((AETextView)parentView).getCurrentTextColor();
                }

                PercentRelativeLayout.LayoutParams newLayoutParams = ActivityMain.getInstance().generateLayoutParams();
                // Turns off percentage width so the fixed size below applies.
                newLayoutParams.getPercentLayoutInfo().widthPercent = -1.0f;

                newLayoutParams.width = size;
                newLayoutParams.height = size;
                if (needOffset) {
                    newLayoutParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    newLayoutParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    // Margins place the loader at the child's position plus half the free space.
                    // Example: a 200x40 child at x=100, y=10 with size 40 gives margins 180 and
                    // 10.
                    newLayoutParams.leftMargin = (int)(parentView.getX() + (parentView.getWidth()-size)/2);
                    newLayoutParams.topMargin = (int)(parentView.getY() + (parentView.getHeight()-size)/2);
                } else {
                    // Over the row itself the loader is centred; onLayout places it again for this
                    // rule.
                    newLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
                }

                ProgressBar progressBar = new ProgressBar(ActivityMain.getInstance(), null,
                        android.R.attr.progressBarStyle);
                progressBar.setIndeterminate(true);
                // This id is how removeLoaderFromView and onLayout find the loader.
                progressBar.setId(R.id.tag_onclick_loader);

                // The SpinKit circle drawable is tinted and started before it replaces the bar's
                // own spinner.
                Circle drawable = new Circle();
                drawable.setColor(color);
                drawable.start();
                progressBar.setIndeterminateDrawable(drawable);

                rowView.addView(progressBar, newLayoutParams);
                rowView.requestLayout();
            }
        }
    }

    /**
     * After the normal layout, a loader with CENTER_IN_PARENT is placed again in the centre of
     * this view's own bounds, and one with ALIGN_BASELINE is centred over the sibling whose id
     * that rule holds. Example: a 300x100 row and a 40px loader give bounds 130, 30, 170, 70. The
     * loader's width is used for both sides since it is square.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.v("ae.ui", "onLayout("+ getChildCount() + "):"+changed+","+left+","+top+","+right+","+bottom);

       super.onLayout(changed, left, top, right, bottom);

       // If a loader is added, we need to handle it here
       if (hasLoader) {
           View loaderView = findChildWithId(R.id.tag_onclick_loader);

           if (loaderView instanceof ProgressBar &&
                   loaderView.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams) {

               PercentRelativeLayout.LayoutParams loaderParams = (PercentRelativeLayout.LayoutParams)loaderView.getLayoutParams();
               int[] rules = loaderParams.getRules();
               int w = loaderParams.width;

               if (rules[CENTER_IN_PARENT]!=0) {
                   // loader is center in parent
                   loaderView.layout((right-left-w)/2, (bottom-top-w)/2,
                           (right-left+w)/2, (bottom-top+w)/2);

               } else if (rules[ALIGN_BASELINE]!=0) {
                   int otherViewId = rules[ALIGN_BASELINE];
                   View otherView = findChildWithId(otherViewId);
                   if (otherView!=null) {
                       int centerX = otherView.getLeft() + otherView.getWidth()/2;
                       int centerY = otherView.getTop() + otherView.getHeight()/2;
                       loaderView.layout(centerX-w/2, centerY-w/2, centerX+w/2, centerY+w/2);
                   }
               }
           }
       }
    }
    /**
     * In case if some children have "MATCH_PARENT" and the parent has "WRAP_CONTENT",
     * then the height will be -1.
     * By default, MATCH_PARENT height will become the size of the screen.
     * To prevent that, here we temporarily change MATCH_PARENT to WRAP_CONTENT.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read before any measuring; used only in the debug log for a changed height.
        int prevMeasuredHeight = getMeasuredHeight();

        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            //First we look, what can be set to MATCH_PARENT.
            //If we go that deep, then we need to switch back these values, after super.onMeasure call
            modifiedLayouts.clear();
            modifiedLayoutsAlignRight.clear();

            for (int i=0; i<getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getLayoutParams().width == FrameLayout.LayoutParams.MATCH_PARENT) {
                    ch.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    // later we restore back this assignment
                    modifiedLayouts.add(ch.getLayoutParams());
                }

                // removeRule exists from API 17, so on older systems the edge rules are left in
                // place while measuring.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ch.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams) {
                    PercentRelativeLayout.LayoutParams ps = (PercentRelativeLayout.LayoutParams) ch.getLayoutParams();
                    if (ps.getRules()[ALIGN_PARENT_RIGHT]!=0) {
                        ps.removeRule(ALIGN_PARENT_RIGHT);
                        modifiedLayoutsAlignRight.add(ps);
                    }
                }
            }

            if (modifiedLayouts.size() > 0 || modifiedLayoutsAlignRight.size()>0) {
                // An unspecified width lets the content report its natural width. Example: two
                // chained children 120 and 80 wide give 200, which becomes this view's fixed width
                // and the EXACTLY spec for the height pass.
                int wMake = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                super.onMeasure(wMake, heightMeasureSpec);

                int newwidth = getMeasuredWidth();

                if (newwidth>0) {
                    getLayoutParams().width = newwidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newwidth, MeasureSpec.EXACTLY);
                }

                // The children get back their MATCH_PARENT widths and right-edge rules, which now
                // resolve against the fixed width.
                for (ViewGroup.LayoutParams par : modifiedLayouts) {
                    par.width = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                for (PercentRelativeLayout.LayoutParams par : modifiedLayoutsAlignRight) {
                    par.addRule(ALIGN_PARENT_RIGHT);
                }
            }
        }

        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {

            //First we look, what can be set to MATCH_PARENT.
            //If we go that deep, then we need to switch back these values, after super.onMeasure call
            modifiedLayouts.clear();
            modifiedLayoutsAlignBottom.clear();
            modifiedLayoutsAbove.clear();
            // ABOVE anchors are kept in a list parallel to modifiedLayoutsAbove, so each removed
            // rule is put back with its own anchor id by index.
            modifiedLayoutsAboveAnchors.clear();

            for (int i=0; i<getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getLayoutParams().height == FrameLayout.LayoutParams.MATCH_PARENT) {
                    ch.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    // later we restore back this assignment
                    modifiedLayouts.add(ch.getLayoutParams());
                }
                /**
                 * Child can have ALIGN_PARENT_BOTTOM or ABOVE rules for positioning
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ch.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams) {
                    PercentRelativeLayout.LayoutParams ps = (PercentRelativeLayout.LayoutParams) ch.getLayoutParams();
                    int[] rules = ps.getRules();
                    if (rules[ALIGN_PARENT_BOTTOM]!=0) {
                        ps.removeRule(ALIGN_PARENT_BOTTOM);
                        modifiedLayoutsAlignBottom.add(ps);
                    }
                    if (rules[ABOVE]!=0) {
                        modifiedLayoutsAboveAnchors.add(rules[ABOVE]);
                        ps.removeRule(ABOVE);
                        modifiedLayoutsAbove.add(ps);
                    }
                }
            }

            // Removing ABOVE rules alone does not lead to a second measure; in that case the else
            // branch puts them straight back.
            if (modifiedLayouts.size() > 0 || modifiedLayoutsAlignBottom.size()>0) {
                int hMake = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // Example: a row with 60px tall text and a MATCH_PARENT separator measures 60
                // here, because the separator was switched to WRAP_CONTENT.
                super.onMeasure(widthMeasureSpec, hMake);

                int newheight = getMeasuredHeight();

                // Saved so that requestLayout can bring back WRAP_CONTENT and let the next measure
                // size to content again.
                originalLayoutHeight = getLayoutParams().height;
                // With a fixed pixel height, MATCH_PARENT children then fill the content height
                // (60 in the example) rather than all the height the parent offers.
                getLayoutParams().height = newheight;
                hMake = MeasureSpec.makeMeasureSpec(newheight, MeasureSpec.EXACTLY);

                for (ViewGroup.LayoutParams par : modifiedLayouts) {
                    par.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                for (PercentRelativeLayout.LayoutParams par : modifiedLayoutsAlignBottom) {
                    par.addRule(ALIGN_PARENT_BOTTOM);
                }
                for (int j = 0; j < modifiedLayoutsAbove.size(); j++) {
                    modifiedLayoutsAbove.get(j).addRule(ABOVE, modifiedLayoutsAboveAnchors.get(j));
                }

                //the new calculation for changed layout params
                super.onMeasure(widthMeasureSpec, hMake);

                int newMeasuredHeight = getMeasuredHeight();

                if (prevMeasuredHeight!=0 && newMeasuredHeight!=prevMeasuredHeight) {
                    Logger.d("ae.ui", "onMeasure("+getChildCount()+") height changed:"+prevMeasuredHeight+"->"+newMeasuredHeight);
                }
                return;
            } else {
                for (int j = 0; j < modifiedLayoutsAbove.size(); j++) {
                    modifiedLayoutsAbove.get(j).addRule(ABOVE, modifiedLayoutsAboveAnchors.get(j));
                }
            }


        }

        // Reached when the height is not WRAP_CONTENT or nothing needed rewriting.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * The result of the normal touch handling is returned unchanged; the AEButtonHelper calls run
     * just before and after it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res;

        AEButtonHelper.beforeOnTouchEvent(this, ev);
        res = super.onTouchEvent(ev);
        AEButtonHelper.afterOnTouchEvent(this, ev);
        return res;
    }

    /**
     * Draws only when the style uses clipping and has a border width or colour. The outer and
     * inner rounded rectangles share one radius, and the inner one is inset by the border width,
     * or by 1dp when only a colour is set, so a ring of that thickness is drawn around the canvas
     * clip bounds. Example: a colour, no width and density 2 give a 2px ring.
     */
    public static void drawBorder(Canvas canvas, StyleItem row) {
        // Only for bordered & clipped
        if (row.useClipping()) {
            if (row.getBorderWidthInPixels()>0 || row.getBorderColor()!=null) {
                float r = row.getRadiusInPixels();
                float[] radius = new float[] { r,r, r,r, r,r, r,r };
                float offset = GlobalHelper.dipToDevicePixels(1);
                if (row.getBorderWidthInPixels()>0) {
                    offset = row.getBorderWidthInPixels();
                }
                RectF inset = new RectF(offset, offset, offset, offset);
                RoundRectShape returnRect = new RoundRectShape(radius, inset, radius);
                ShapeDrawable shapeDrawable = new ShapeDrawable(returnRect);
                shapeDrawable.setBounds(canvas.getClipBounds());
                if (row.getBorderColor()!=null) {
                    shapeDrawable.getPaint().setColor(row.getBorderColor());
                }
                shapeDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The border is drawn after the children so it lies over them.
        super.dispatchDraw(canvas);

        if(containerItem.swipe_right != null && containerItem.swipe_right.size() > 0) {
            return; // We do not have border for swipe view
        }

        drawBorder(canvas, this.containerStyle);
    }

    /**
     * Creates the proper row component, either a view group (row or column) and if needed swipeable content
     */
    public static ViewGroup createRowComponent(final FragmentArticleView fragment, ArticleViewItem containerItem,
                                               StyleItem containerStyle,
                                               FragmentArticleView.CreateItemFlags flags) {

        Logger.i("aetrace", "AVIEW === adding row: "+containerItem.getContent());
        ViewGroup rowView = AERowView.createRow(fragment.getActivity(), containerItem, containerStyle, flags, fragment);

        ViewGroup topView;

        if(containerItem.swipe_right != null && containerItem.swipe_right.size() != 0){
            //we do not use scrolling in swipe
            topView = new SwipeRevealLayout(rowView.getContext());
            LinearLayout layout = new LinearLayout(rowView.getContext());

            for(int i = 0; i < containerItem.swipe_right.size(); i++) {
                View item = fragment.createViewForArticleItem(containerItem.swipe_right.get(i), true);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getLayoutParams().width, LinearLayout.LayoutParams.MATCH_PARENT);
                layout.addView(item,params);
            }

            // The action layout is added before the row itself; setViews and the right drag edge
            // are set after both are added.
            topView.addView(layout, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            topView.addView(rowView, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowView.getLayoutParams().height));

            ((SwipeRevealLayout) topView).setViews();
            // drag from the right edge
            ((SwipeRevealLayout) topView).setDragEdge(SwipeRevealLayout.DRAG_EDGE_RIGHT);
            // The wrapper takes the row's own layout params object, so the wrapper and the row
            // share it.
            topView.setLayoutParams(rowView.getLayoutParams());

        } else if (containerItem.isScrollableContent()) {
            topView = setupScrollableContent(fragment, (containerItem.getType() == ArticleViewItem.Type.row));
            topView.addView(rowView);
        }
        else {
            topView = rowView;
        }

        return topView;
    }

    /**
     * Creates the scroll view for scrollable content, horizontal for rows and vertical otherwise
     */
    public static ViewGroup setupScrollableContent(final FragmentArticleView fragment, boolean horizontal) {

        Logger.d("aetrace", "Add scrollable content view");

        final FrameLayout scrollContainer;

        if(horizontal) {
            final HorizontalScrollView scrollView = new HorizontalScrollView(fragment.getActivity());
            scrollContainer = scrollView;
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final NestedScrollView scrollView = new NestedScrollView(fragment.getActivity());
                scrollContainer = scrollView;

                // Swipe-to-refresh is enabled only while this scroll view is at its top; returning
                // false lets the scroll view still handle the touch itself.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                                                  @Override
                                                  public boolean onTouch(View view, MotionEvent motionEvent) {
                                                      View swipeLayout = fragment.getView().findViewById(R.id.swipe_refresh_layout);

                                                      if (swipeLayout != null) {
                                                          swipeLayout.setEnabled(scrollView.getScrollY() == 0);
                                                      }

                                                      return false;
                                                  }
                                              }
                );

            } else {
                final ScrollView scrollView = new ScrollView(fragment.getActivity());
                scrollContainer = scrollView;

                scrollContainer.setOnTouchListener(new View.OnTouchListener() {
                                                       @Override
                                                       public boolean onTouch(View view, MotionEvent motionEvent) {
                                                           // On older systems the view with id scrollContent is
                                                           // also asked not to intercept this touch, before the
                                                           // refresh check.
                                                           View scroll = fragment.getView().findViewById(R.id.scrollContent);
                                                           if(scroll != null){
                                                               ((ScrollView)scroll).requestDisallowInterceptTouchEvent(true);
                                                           }

                                                           View swipeLayout = fragment.getView().findViewById(R.id.swipe_refresh_layout);
                                                           if(swipeLayout != null){
                                                               swipeLayout.setEnabled(scrollView.getScrollY() == 0);
                                                           }

                                                           return false;
                                                       }
                                                   }
                );
            }
        }

        return scrollContainer;
    }


    /**
     * The new view gets the highest id among the children plus one, and every child's ABOVE,
     * BELOW, LEFT_OF and RIGHT_OF rules that named the old id are rewritten in the array from
     * getRules; other rules and the old view's own id stay as they are. Example: ids 10000 to
     * 10003 and an old id 10001 give 10004, and a sibling right of 10001 is now right of 10004.
     * The new view is not added here.
     */
    @SuppressLint("ResourceType")
    public void replaceIdOfViews(View oldView, View newView) {
        int oldId = oldView.getId();
        int newId= 0;

        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getId()>newId) {
                newId = v.getId();
            }
        }
        newView.setId(++newId);

        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams) {
                PercentRelativeLayout.LayoutParams ps = (PercentRelativeLayout.LayoutParams) v.getLayoutParams();
                int[] rules = ps.getRules();

                for (int r=0; r<rules.length; r++) {

                    if ((r == ABOVE ||
                            r == BELOW ||
                            r == LEFT_OF ||
                            r == RIGHT_OF) && rules[r] == oldId) {
                        rules[r] = newId;
                    }
                }
            }
        }
    }
}
