/*
 * Applies StyleItem settings (alignment, colours, fonts, margins, heights, backgrounds, shadows
 * and opacity) to several kinds of Android view. Most setStyleFor… methods build fresh
 * LinearLayout params, fill them from the style, and pass font work to setTextFontForTextView,
 * which combines getFontSize and getTypeface. When a style leaves font fields empty, those two can
 * fall back to the app's body-text style. That style is cached in the static defaultFontStyle and
 * lastStyles fields and reloaded when the settings hand back a different style list object.
 * Backgrounds go through setBackgroundStyle, which picks a custom drawable, a linear gradient, a
 * flat colour or transparency.
 */
package com.eldarix.ae.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.Views.AEImageView;
import com.eldarix.ae.Views.ArticleViewBackgroundDrawable;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.LinearColor;
import com.eldarix.ae.models.StyleItem;
import com.eldarix.ae.models.StyleList;

import pl.droidsonroids.gif.GifDrawable;

public class StyleHelper {

    // Use a default font style, mostly for the body text.
    // "default" font is configured with an "appdefault_bodytext" style.

    private static StyleItem defaultFontStyle = null;
    /**
     * Style list that defaultFontStyle was read from; it is compared by reference, so a replaced
     * list forces a reload.
     */
    private static StyleList lastStyles = null;
    /**
     * si is read without a null check, so callers must pass one. The params are assigned only at
     * the end, so the height changes below land on the object that is finally installed.
     */
    public static void setStyleForTextView(TextView tv, StyleItem si) {
	
    	LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);


		int vertGravity = si.getVerticalAlign();
		// Zero means the style set no vertical alignment, so text is centred vertically; the
		// result is OR-ed with the horizontal alignment because both are Gravity bits.
		if (vertGravity == 0) vertGravity = Gravity.CENTER_VERTICAL;

    	// text alignment
		tv.setGravity(si.getTextAlign() | vertGravity);


		// Justification mode exists only from API 26; on older devices a justify alignment keeps
		// whatever gravity getTextAlign produced.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			//justify text if user selects alignment = justify (on supported platforms)
			if ("justify".equals(si.getTextAlignAsString())) {
				tv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
			}
		}



    	// background color
    	if (si.getBackgroundColor() != null) {
			tv.setBackgroundColor(si.getBackgroundColor());
		}
    	
    	// text color
    	if (si.getColor() != null) {
            tv.setTextColor(si.getColor());
        }
		else {
			// Without a style colour the text is forced to black rather than left at the theme
			// default.
			tv.setTextColor(Color.BLACK);
		}

    	// font size and font settings

		setTextFontForTextView(tv, si, true);

    	// height
    	if (si.getHeightInPixels() > 0) {
			Logger.i("aetrace", "AVIEW applying height: " + si.getHeightInPixels());
            // A pixel height wins over a percentage; any positive percentage just makes the view
            // fill its parent, and the percentage value itself is not used.
            params.height = si.getHeightInPixels();
        }
        else if (si.getHeightInPercents() > 0) {
       		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

		// No-wrap limits the view to one line and cuts overflow with an ellipsis at the end.
		if (si.hasNoWrap()) {
			tv.setMaxLines(1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}

		// shadow
		if (si.getShadowColor() != null) {
			setupShadow(tv, si);
		}

    	tv.setLayoutParams(params);

		// Opacity is applied to the whole view, background included.
		tv.setAlpha(si.getOpacity());
    }
    
    
    /**
     * Styles a WebTextView whose parent is cast to LinearLayout (a ClassCastException otherwise);
     * the parent receives the background colour and margins, while text settings and height go on
     * tv.
     */
    public static void setStyleForWebTextView(WebTextView tv, StyleItem si) {
    	
        if (si == null) {
            Logger.i("aetrace", "AVIEW no WebTextView style found");
            return;
        }
        
        LinearLayout.LayoutParams params =
        		new LinearLayout.LayoutParams(
    					ViewGroup.LayoutParams.MATCH_PARENT, 
    					ViewGroup.LayoutParams.WRAP_CONTENT);

    	// text alignment
    	if (si.getTextAlignAsString() != null) {
    	    tv.setTextAlign(si.getTextAlignAsString());
    	}
    	
    	// background color
    	if (si.getBackgroundColor() != null) {
    		((LinearLayout) tv.getParent()).setBackgroundColor(si.getBackgroundColor());
    	}
    	
    	// text color
    	if (si.getColor() != null) {
            tv.setTextColor(si.getColor());
        }

        // font size
        float fontSize = getFontSize(si, true);
        // getFontSize returns 0 when neither the style nor the body-text default has a size, in
        // which case the current size is kept.
        if (fontSize > 0) {
            tv.setTextSize(fontSize);
        }


    	// Margins go to a copy of params on the parent; the original params object is reused below
    	// for the height of the text view itself.
    	if (setMarginsFromStyle(params, si)) {
    		((LinearLayout) tv.getParent()).setLayoutParams(new LinearLayout.LayoutParams(params));
    	}
    	
    	// Only a pixel height is honoured; without one, tv keeps its existing layout params.
    	if (si.getHeightInPixels() > 0) {
			Logger.i("aetrace", "AVIEW applying height: " + si.getHeightInPixels());
            params.height = si.getHeightInPixels();
            tv.setLayoutParams(params);
        }

		tv.setAlpha(si.getOpacity());
    }
   
    
    /**
     * Copies the style's horizontal text alignment into params.gravity; a null style leaves params
     * untouched.
     */
    static void setGravityFromStyle(LinearLayout.LayoutParams params, StyleItem si) {
    	if (si != null){
    	   params.gravity = si.getTextAlign();
    	}
    }
    
    
    /**
     * Styles a VideoView through its grandparent, which must be a LinearLayout. Alignment,
     * background and margins go on the grandparent, while height and opacity go on the video view.
     */
    public static void setStyleForVideoView(VideoView vv, StyleItem si) {
    	
        if (vv == null) { 
        	Logger.i("aetrace", "AVIEW no VideoView supplied, will not style anything");
        	return; 
        }
        if (si == null) {
            Logger.i("aetrace", "AVIEW no VideoView style found");
            return;
        }
        
        LinearLayout.LayoutParams params =
        		new LinearLayout.LayoutParams(
    					ViewGroup.LayoutParams.MATCH_PARENT, 
    					ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	// alignment
    	((LinearLayout) vv.getParent().getParent()).setGravity(si.getTextAlign());
    	

    	// background color
    	if (si.getBackgroundColor() != null)
    		((LinearLayout) vv.getParent().getParent()).setBackgroundColor(si.getBackgroundColor());

    	// Without a margin string the grandparent keeps its existing layout params.
    	if (setMarginsFromStyle(params, si)) 
    		((LinearLayout) vv.getParent().getParent()).setLayoutParams(params);
    	
    	
    	// Height is written into vv's current layout params in place, so no setLayoutParams call
    	// follows.
    	setHeightFromStyle(vv, si); 


		vv.setAlpha(si.getOpacity());
    }
    



	/**
	 * Reuses the margin parser on a scratch MarginLayoutParams, then copies its four values into
	 * padding; for example "4 8" sets top and right from toPixels, and bottom and left stay 0.
	 */
	public static void setPaddingFromString(View view, String padding) {
		ViewGroup.MarginLayoutParams params =
				new ViewGroup.MarginLayoutParams(
						0,
						0);

		setMarginsFromString(params, padding);

		view.setPadding(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
	}


	/**
	 * Parses a space-separated list in top, right, bottom, left order. Fewer than four values
	 * leave the remaining margins as they were, and extra values are ignored. A null string or
	 * null params does nothing.
	 */
	public static void setMarginsFromString(ViewGroup.MarginLayoutParams params, String marginsString) {
		if (marginsString == null) return;
		if (params == null) return;


		//margins are separated by space
		String[] margins = marginsString.split("\\s+");
		if (margins.length > 0) {
			params.topMargin = GlobalHelper.toPixels(margins[0]);
		}
		if (margins.length > 1) {
			params.rightMargin = GlobalHelper.toPixels(margins[1]);
		}
		if (margins.length > 2) {
			params.bottomMargin = GlobalHelper.toPixels(margins[2]);
		}
		if (margins.length > 3) {
			params.leftMargin = GlobalHelper.toPixels(margins[3]);
		}

		if (margins.length > 0) {
			Logger.i("aetrace", "AVIEW margins:[" + params.leftMargin + ", " + params.topMargin + ", " + params.rightMargin + ", " +
					params.bottomMargin);
		}

	}


	


	/**
	 * Returns true only when the style has a non-empty margin string, and callers use that to
	 * decide whether to install params; getMargin must not return null.
	 */
	public static boolean setMarginsFromStyle(ViewGroup.MarginLayoutParams params, StyleItem si){

    	boolean doSet = false;
    	
    	if (si != null && si.getMargin().length() > 0){
			setMarginsFromString(params, si.getMargin());
    		doSet = true;
    	}
    	
    	return doSet;
    }

    
    // set height for View from a style
    
    public static void setHeightFromStyle(View view, StyleItem si) {

    	// Only positive pixel heights are applied; percentages and unset heights are ignored here.
    	if (si == null || si.getHeightInPixels() <= 0 )
    		return;
    	
    	// do not apply height if we don't have LayoutParams
    	if (view.getLayoutParams() == null) return;
    	
    	// if a specific height is set in pixels
    	view.getLayoutParams().height = si.getHeightInPixels(); //pixel value
    }
    
 

    private static void setAlignment(LinearLayout ll, StyleItem si) {
    	if (si != null){
    	   ll.setGravity(si.getTextAlign());
    	}
    }


	/**
	 * Picks one background source in priority order: the custom drawable when
	 * shouldUseArticleViewBackgroundDrawable accepts the style, else a linear gradient, else a
	 * flat colour, else transparent. A null view or style leaves the view unchanged.
	 */
	public static void setBackgroundStyle(final View view, final StyleItem si) {
		if (si == null || view == null)  {
			return;
		}
		if (ArticleViewBackgroundDrawable.shouldUseArticleViewBackgroundDrawable(si)) {

			// Image views get the drawable without its border.
			final boolean skipBorder = (view instanceof AEImageView);

			ArticleViewBackgroundDrawable drawable = new ArticleViewBackgroundDrawable(si, skipBorder);
			// Installed right away, so the view has a background before any image result arrives.
			view.setBackground(drawable);


			//if there is image, we handle it here. otherwise it could have been taken into consideration when creating
			//the drawable
			if (si.getBackgroundImage().length() > 0) {

				// When the loader reports a bitmap, a new drawable built from the same style
				// replaces the first; a GIF result replaces the background with the GIF drawable
				// itself.
				GlobalHelper.getImageFromPath(si.getBackgroundImage(), si.filter,
					si.hasCropToCircle(),
					si.getWidthInPixels(),
					si.getHeightInPixels(),
					new GlobalHelper.DownloadResTaskObserver() {
						@Override
						public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
							if (bitmap != null) {
								ArticleViewBackgroundDrawable drawable =
										new ArticleViewBackgroundDrawable(si, skipBorder);
								view.setBackground(drawable);
							}
						}

						@Override
						public void onImageAvailable(GifDrawable bitmap, boolean wasDownloaded) {
							view.setBackground(bitmap);

						}

					}, null);



			}

			// Rounds the view's outline with the style radius and clips drawing to it; the outline
			// is recomputed from the view's current size each time it is requested.
			if (si.useClipping()) {

				view.setOutlineProvider(new ViewOutlineProvider() {
					@Override
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					public void getOutline(View view, Outline outline) {
						outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), si.getRadiusInPixels());
					}
				});

				view.setClipToOutline(true);

			}
		}
		else if (si.getBackgroundLinearColor() != null) {
			// An unparseable gradient string is logged, and the background is left as it was.
			LinearColor linearColor = JsonParseHelper.getLinearColorFromString(si.getBackgroundLinearColor());
			if (linearColor != null) {
				view.setBackground(ColorManager.getLinearGradient(linearColor));
			} else {
				Logger.e("aetrace", "Linear color is invalid or null " + si.getBackgroundLinearColor());
			}

		}  else if (si.getBackgroundColor() != null) {
			view.setBackgroundColor(si.getBackgroundColor());
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
    }

    
    /**
     * Applies alignment, background, margins and height to a field container, then pushes text
     * colour and fonts down to its direct TextView children. Height is set after setLayoutParams,
     * so it modifies the newly installed params.
     */
    public static void setStyleForFieldList (LinearLayout fieldList, StyleItem si){

    	setAlignment(fieldList, si);
    	setBackgroundStyle(fieldList, si);

    	LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	setMarginsFromStyle(layoutParams, si);
    	fieldList.setLayoutParams(layoutParams);
    	setHeightFromStyle(fieldList, si);
    	
    	setChildrenTextAttributes(fieldList, si);
    	
    }
    
    /**
     * Only direct children are visited, so TextViews nested inside child layouts are not restyled;
     * the text colour is kept when the style has none.
     */
    private static void setChildrenTextAttributes(ViewGroup vg, StyleItem si) {
    	if (si != null) {
    		for (int i = 0; i < vg.getChildCount(); i++) {
    			View tv =  vg.getChildAt(i);
    			if (tv instanceof TextView) {
                    Logger.i("aetrace", "AVIEW applying text attributes to TextView");

    				if (si.getColor() != null) {
    					((TextView) tv).setTextColor(si.getColor());
    				}

    				setTextFontForTextView(((TextView) tv), si, true);
    			}
    			
    		}
    	}
    }


    /**
     * Prefers string1 unless it is null or empty; otherwise string2 is returned as is, even when
     * null.
     */
    private static String getFirstNonEmptyString(String string1, String string2) {
	    if (string1 != null && string1.length() > 0) return string1;

	    return string2;

    }

	/**
	 * Tries the font name as an asset font first, then builds a system typeface from the name and
	 * style flags. With applyDefaultFont, each empty style field falls back to the body-text
	 * default. Returns null for a null style.
	 */
	public static Typeface getTypeface(StyleItem si, boolean applyDefaultFont) {
	    Typeface typeface;

	    if (si == null) return null;

	    // This local hides the static field of the same name, so getTypeface never writes the
	    // cache.
	    StyleItem defaultFontStyle = null;
	    if (applyDefaultFont) {
	        defaultFontStyle = getDefaultBodyFontStyle();
	    }


	    String fontName = si.getFont_android();
	    if (defaultFontStyle != null) {
	        fontName = getFirstNonEmptyString(fontName, defaultFontStyle.getFont_android());
	    }

	    // try to create typeface from assets
	    typeface = AssetsFonts.get(fontName, CustomApplication.getAppContext());
	    if (typeface == null) {

	        // create typeface from android font info

	        String textStyle = si.getText_style();
	        String fontWeight = si.getFont_weight();
	        if (defaultFontStyle != null) {
	            textStyle = getFirstNonEmptyString(textStyle, defaultFontStyle.getText_style());
	            fontWeight = getFirstNonEmptyString(fontWeight, defaultFontStyle.getFont_weight());
	        }

	        int style = Typeface.NORMAL;

	        // Italic and bold come from the style fields or from the font name itself; for example
	        // "Roboto-BoldItalic" with empty fields yields BOLD | ITALIC, value 3.
	        if (textStyle.contains("italic") || fontName.toLowerCase().contains("italic")) {
	            style |= Typeface.ITALIC;
	        }

	        if (fontWeight.contains("bold") || fontName.toLowerCase().contains("bold")) {
	            style |= Typeface.BOLD;
	        }

	        if (fontName.length() > 0) {
	            typeface = Typeface.create(fontName, style);
	        }

	        // Covers an empty font name by taking the platform default family in the chosen style.
	        if (typeface == null) {
	            typeface = Typeface.defaultFromStyle(style);
	        }
	    }

	    return typeface;
	}

    /**
     * Uses the named app style as is, without filling its gaps from the body-text default.
     */
    public static void setTextFontForTextView(TextView tv, AppStyle appStyle) {
        StyleItem si = getAppStyle(appStyle);
        setTextFontForTextView(tv, si, false);
    }

    /**
     * Returns the style's own size when positive, else the body-text default size if requested,
     * else 0; callers treat 0 as "keep the current size".
     */
    public static float getFontSize(StyleItem si, boolean applyDefaultFont) {

        float fontSize = 0;

        if (si != null) {
            if (si.getFontSize() > 0) {
                fontSize = si.getFontSize();
            } else if (applyDefaultFont) {

                // Refreshes the static cache as a side effect.
                defaultFontStyle = getDefaultBodyFontStyle();

                if (defaultFontStyle != null) {
                    fontSize = defaultFontStyle.getFontSize();
                }
            }
        }

        return fontSize;
    }
    public static void setTextFontForTextView(TextView tv, StyleItem si, boolean applyDefaultFont) {
        if (si != null && tv != null) {


			float fontSize = getFontSize(si, applyDefaultFont);

			if (fontSize > 0) {
				tv.setTextSize(fontSize);
			}

			// The typeface is set for any non-null style, even when no size was found.
			tv.setTypeface(getTypeface(si, applyDefaultFont));
		}
    }

    /*
     * default body font contains font defaults for
     * - font family
     * - font size
     * - text style / font weight
     */

    private static StyleItem getDefaultBodyFontStyle() {
        // Reloads when nothing is cached or the settings return a different StyleList object;
        // edits inside the same list object are not noticed.
        if (defaultFontStyle == null || lastStyles != AppData.getApplicationSettings().getStyles()) {
            defaultFontStyle = getAppStyle(AppStyle.AppStyleBodyText);
            if (defaultFontStyle != null && TextUtils.isEmpty(defaultFontStyle.getFont_android())) {
                // An empty Android font name becomes Roboto, written into the StyleItem returned
                // by the lookup.
                defaultFontStyle.font_android = "Roboto";
            }
            lastStyles = AppData.getApplicationSettings().getStyles();
        }

        return defaultFontStyle;
    }

	/**
	 * App-wide style slots; getAppStyle maps each one to a fixed style name.
	 */
	public enum AppStyle {
		AppStyleTitleBar,
		AppStyleSideMenuItem,
		AppStyleButton,
		AppStyleMainMenuItem,
		AppStyleActionListItem,
		AppStyleTopRightMenuItem,
		AppStyleBodyText,
		AppStyleDragWords
	}

	public static StyleItem getAppStyle(AppStyle appStyle) {

		String style = null;
		switch (appStyle) {
			case AppStyleTitleBar:
				style = "appdefault_titlebar";
				break;
			case AppStyleActionListItem:
				style = "appdefault_action_list_item";
				break;
			case AppStyleBodyText:
				style = "appdefault_bodytext";
				break;
			case AppStyleButton:
				style = "appdefault_button";
				break;
			case AppStyleMainMenuItem:
				style = "appdefault_main_menu_item";
				break;
			case AppStyleSideMenuItem:
				style = "appdefault_side_menu_item";
				break;
			case AppStyleTopRightMenuItem:
				style = "appdefault_top_right_menu_item";
				break;
			case AppStyleDragWords:
				style = "appdefault_drag_words";
				break;
		}

		// Gives null when the settings have no style list; otherwise whatever findStyleByName
		// returns for the name.
		return AppData.getApplicationSettings().getStyles() == null ? null :  AppData.getApplicationSettings().getStyles().findStyleByName(style);
	}

	/**
	 * Set the theme of the Android status bar.
	 *
	 * @param pActivity The Activity to set the theme on.
	 * @param pIsDark   True to set a dark theme, false to set a light theme.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static void setSystemBarTheme(final Activity pActivity, final boolean pIsDark) {

		// Reads the full flag set and rewrites it so only the light-status-bar bit changes;
		// pIsDark true turns that bit on.
		final int lFlags = pActivity.getWindow().getDecorView().getSystemUiVisibility();
		pActivity.getWindow().getDecorView().setSystemUiVisibility(
				pIsDark ? (lFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

	}

	/**
	 * A radius of 0 would remove the shadow layer, so it is replaced by 1; the offsets come
	 * straight from the style.
	 */
	private static void setupShadow(TextView tv, StyleItem style) {

		float radius = 1;
		int color = Color.TRANSPARENT;

		if (style.getShadowRadius() != 0) radius = style.getShadowRadius();
		if (style.getShadowColor() != null) color = style.getShadowColor();

		tv.setShadowLayer(radius, style.getShadowOffsetDx(), style.getShadowOffsetDy(), color);
	}

	/**
	 * Returns a new bitmap enlarged by the shadow offsets, with a blurred, tinted copy of the
	 * source's alpha drawn at the offset and the source drawn on top; a 100x50 bitmap with offsets
	 * 4 and 2 gives 104x52. A null bitmap returns null.
	 */
	public static Bitmap setupShadow(Bitmap bitmap, StyleItem style) {

		Bitmap bitmapOut = null;
		if (bitmap == null) return bitmapOut;

		float radius = 1;
		int color = Color.TRANSPARENT;

		if (style.getShadowRadius() != 0) radius  = style.getShadowRadius();
		if (style.getShadowColor() != null)  color = style.getShadowColor();

		bitmapOut = Bitmap.createBitmap(bitmap.getWidth() + style.getShadowOffsetDx(), bitmap.getHeight() + style.getShadowOffsetDy(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapOut);
		// Clears the canvas to fully transparent, so areas outside the shadow and the image stay
		// see-through.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Paint ptBlur = new Paint();
		ptBlur.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		// extractAlpha keeps only the shape's coverage, blurred by the mask filter; the paint
		// colour then tints it to form the shadow.
		Bitmap bmAlpha = bitmap.extractAlpha(ptBlur, null);

		Paint ptAlphaColor = new Paint();
		ptAlphaColor.setColor(color);

		canvas.drawBitmap(bmAlpha, style.getShadowOffsetDx(), style.getShadowOffsetDy(), ptAlphaColor);

		// release resource
		bmAlpha.recycle();

		// Drawn last, so the source sits above its shadow.
		canvas.drawBitmap(bitmap, 0, 0, null);

		return bitmapOut;
	}
}
