/*
 * Positions each child absolutely from the DivLayout held in its LayoutParams, with right and
 * bottom measured from this group's right and bottom edges and center and middle as offsets from
 * its centre. onLayout takes its size from the given bounds, then for each child ChildPosition
 * resolves the four edges. If an edge is still unresolved, the child is measured unconstrained on
 * that axis and the edges are resolved again using its measured size. The child is then measured
 * exactly to the resolved box and laid out in it.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldarix.ae.models.DivLayout;

public class LayoutViewGroup extends ViewGroup {

	public LayoutViewGroup(Context context) {
		super(context);
	}

    public LayoutViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Set here because tryToFixPosition reads getMeasuredWidth and getMeasuredHeight as the
		// parent size.
		setMeasuredDimension(r - l, b - t);

		for (int i = 0; i < getChildCount(); i++) {
			final View view = getChildAt(i);
			layoutView(view);
		}
	}
	
	private void layoutView(final View child) {
	    final ChildPosition childPosition = new ChildPosition();
	    // The casts rely on checkLayoutParams admitting only this class's LayoutParams.
	    DivLayout layoutData = ((LayoutParams) child.getLayoutParams()).layout;
	    ViewGroup.LayoutParams previousLayout = ((LayoutParams) child.getLayoutParams()).previousLayout;
	    
	    if (layoutData == null) {
	    	// A child without a DivLayout is positioned from a default-constructed one.
	    	layoutData = new DivLayout();
	    }

	    // Width and height of -1 mean no measured size yet, so only DivLayout sizes and the
	    // previous layout's height are used.
	    childPosition.tryToFixPosition(layoutData, previousLayout, -1, -1);

        // Axes already fixed are measured EXACTLY and the others UNSPECIFIED; the second pass then
        // has a non-negative measured size, which resolves both axes.
        if (!childPosition.hasFixedDimensions()) {
        	int newWidthSpec;
        	int newHeightSpec;
        	
        	if (childPosition.hasFixedWidth()) {
        		newWidthSpec = MeasureSpec.makeMeasureSpec(childPosition.getWidth(), MeasureSpec.EXACTLY);
        	}
        	else {
        		newWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        	}
        	
        	if (childPosition.hasFixedHeight()) {
        		newHeightSpec = MeasureSpec.makeMeasureSpec(childPosition.getHeight(), MeasureSpec.EXACTLY);
        	}
        	else {
        		newHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        	}
        	
            child.measure(newWidthSpec, newHeightSpec);
            childPosition.tryToFixPosition(layoutData, previousLayout, child.getMeasuredWidth(), child.getMeasuredHeight());
        }

        child.measure(MeasureSpec.makeMeasureSpec(childPosition.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childPosition.getHeight(), MeasureSpec.EXACTLY));
        child.layout(childPosition.childLeft, childPosition.childTop, childPosition.childRight, childPosition.childBottom);
	}

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params carry no DivLayout or previous layout and fill the parent; converting
        // other LayoutParams drops their values and returns this default.
        return new LayoutParams(null, null);
    }
	
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
    	return new LayoutParams(null, null);
    }

	@Override
	protected LayoutViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return generateDefaultLayoutParams();
	}

	/**
	 * Width and height are always MATCH_PARENT; the box comes from layout, and previousLayout
	 * supplies a fallback height.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
        DivLayout layout;
        ViewGroup.LayoutParams previousLayout;
        
		public LayoutParams(DivLayout layout, ViewGroup.LayoutParams prevLayout) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.previousLayout = prevLayout;
			this.layout = layout;
		}
	}
	
    /**
     * Every edge and size uses -1 for unresolved, so a real coordinate of -1 cannot be expressed.
     */
    private final class ChildPosition {
        int childLeft = -1;
        int childTop = -1;
        int childRight = -1;
        int childBottom = -1;
        private int childWidth = -1;
        private int childHeight = -1;
        
        boolean hasFixedDimensions() {
            return (childTop != -1 && childBottom != -1 && childLeft != -1 && childRight != -1);
        }
        
        boolean hasFixedWidth() {
        	return (childLeft != -1 && childRight != -1);
        }
        
        int getWidth() {
        	if (!hasFixedWidth()) {
        		return -1;
        	}
        	
            return childRight - childLeft;
        }
        
        boolean hasFixedHeight() {
        	return (childBottom != -1 && childTop != -1);
        }
        
        int getHeight() {
        	if (!hasFixedHeight()) {
        		return -1;
        	}
        	
            return childBottom - childTop;
        }

        /**
         * With a width, the right edge wins over left, then center, else the child starts at 0:
         * parent 400, width 100, right 20 gives right 380 and left 280; center 10 gives left 200 +
         * 10 - 50 = 160. Without a width, left and right keep their DivLayout values.
         */
        void tryToFixPosition(final DivLayout layout, final ViewGroup.LayoutParams previousLayout, final int width, final int height) {
            final int parentWidth = getMeasuredWidth();
            final int parentHeight = getMeasuredHeight();
            childWidth = width;
            childHeight = height;
            
            if (childWidth == -1) {
            	childWidth = layout.getWidth();
            }

            childLeft = layout.getLeft();
            childRight = layout.getRight();
            
            if (childRight != -1) {
                childRight = parentWidth - childRight;
            }
            
            if (childWidth != -1) {
            	if (childRight != -1) {
            		childLeft = childRight - childWidth;
            	}
                else if (childLeft != -1) {
                    childRight = childLeft + childWidth;
                }
                else if (layout.getCenter() != -1) {
                    childLeft = ((parentWidth / 2) + layout.getCenter()) - (childWidth / 2);
                    childRight = childLeft + childWidth;
                }
                else {
                    childLeft = 0;
                    childRight = childWidth;
                }
            }

            if (childHeight == -1) {
            	childHeight = layout.getHeight();
            	
            	// The previous height is used only if non-negative, because MATCH_PARENT and
            	// WRAP_CONTENT are negative constants.
            	if (childHeight == -1 && previousLayout != null) {
	            	if (previousLayout.height >= 0) {
	            		childHeight = previousLayout.height;
	            	}
            	}
            }

            childTop = layout.getTop();
            childBottom = layout.getBottom();
            
            if (childBottom != -1) {
                childBottom = parentHeight - childBottom;
            }
            
            // Same order vertically: bottom, then top, then middle, else top 0; parent 600, height
            // 50, middle -100 gives top 300 - 100 - 25 = 175 and bottom 225.
            if (childHeight != -1) {
            	
            	if (childBottom != -1) {
            		childTop = childBottom - childHeight;
            	}
                else if (childTop != -1) {
                    childBottom = childTop + childHeight;
                }
                else if (layout.getMiddle() != -1) {
                    childTop = ((parentHeight / 2) + layout.getMiddle()) - (childHeight / 2);
                    childBottom = childTop + childHeight;
                }
                else {
                    childTop = 0;
                    childBottom = childHeight;
                }
            }
        }

    }
}
