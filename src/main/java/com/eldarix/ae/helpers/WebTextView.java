/*
 * Shows a message inside a RelativeLayout, either as formatted HTML in a WebView or as plain text
 * in a TextView, each created lazily and at most once. HTML is wrapped in the core template
 * together with the current colour, pixel size and alignment, and each setter that changes one of
 * these reloads the whole page. setupMessageFromAction chooses the view: it hides the layout for
 * an empty message, uses the TextView when plain text is forced or the HTML message is empty, and
 * otherwise uses the WebView with a link-handling client. The colour is applied last.
 */
package com.eldarix.ae.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.StyleItem;

public class WebTextView extends RelativeLayout {
	
	/**
	 * These values are inserted verbatim as the CSS text-align in the template.
	 */
	public class TextAlign {
		public static final String CENTER = "center";
		public static final String LEFT = "left";
		public static final String RIGHT = "right";
	}

	/**
	 * The placeholders are filled in this order: colour string, integer pixel size, alignment, and
	 * body HTML.
	 */
	private String core = "<html><body style='color:%s;font-size:%dpx;font-family:sans-serif;margin: 0px;padding: 0px;text-align: %s;'>%s</body></html>";
	private String textColor = "#000000";
	private String text = "";
	private String textAlign = TextAlign.CENTER;
	private WebView webView;
	private TextView textView;
	private float textSize = 19;

	public WebTextView(Context context) {
		super(context);
	}

	public WebTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void createTextView(){
		if(textView == null) {
			this.textView = new TextView(getContext());
			addView(textView);
		}
	}
	
	private void createWebView(){
		if(webView == null) {
			this.webView = new WebView(getContext());
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.setWebChromeClient(new WebChromeClient() {
			});
			
			disableWebViewScroll();
			
			addView(webView);
			
		}
	}

	/**
	 * Creates the WebView on first use. A null value is stored as empty text, and surrounding
	 * whitespace is trimmed before the page reload.
	 */
	public void setHtmlText(String html){
		
		if(this.webView == null){
			createWebView();
		}

		if(html == null) html = "";
		text = "";
		text += html.trim();

		reloadData();
	}

	public String getText() {
		if (isInEditMode()) {
			return "";
		} else {
			return text;
		}
	}

	@SuppressLint("NewApi")
	private void reloadData(){
		// load a blank page first, then the formatted HTML
		if(this.webView != null) {
			webView.loadUrl("file:///android_asset/empty.html");
			// The size is truncated to whole pixels, so 19.7 becomes 19px.
			webView.loadDataWithBaseURL(null, String.format(core, textColor, (int)textSize, textAlign, text), "text/html", "utf-8", null);
			
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void setTextColor(int textColor){

		// Drops alpha and keeps RGB, so 0xFF336699 becomes "#336699". When both views exist, only
		// the WebView is updated.
		this.textColor = String.format("#%06X", (0xFFFFFF & textColor));
		
		if(this.webView != null){ 			
			reloadData();			
		} else if(this.textView != null){
			textView.setTextColor(textColor);
		}
	}

	/**
	 * Affects only the WebView; an existing TextView keeps its size, and reloadData does nothing
	 * while no WebView exists.
	 */
	public void setTextSize(float textSize){
		this.textSize = textSize;
		reloadData();
	}
	
	/**
	 * Requires webView to be non-null, so it is safe only after createWebView has assigned it.
	 */
	public void disableWebViewScroll(){
		this.webView.setScrollContainer(false);
		setFocusable(false);
		setFocusableInTouchMode(false);		
	}
	
	/**
	 * Ignored in the layout editor, where the default alignment stays in effect.
	 */
	public void setTextAlign(String align){
		if (!isInEditMode()) {
			this.textAlign = align;
			reloadData();
		}
	}
	
	public void setupMessageFromAction(ActionItem action, Context context, String alignment){
		
		if (alignment != null) {
			textAlign = alignment;
		}
		
		if(action != null){
			
			StyleItem bodyText = StyleHelper.getAppStyle(StyleHelper.AppStyle.AppStyleBodyText);
			
			// A font size of 0 or less in the style keeps the current size, which starts at 19.
			if (bodyText != null && bodyText.getFontSize() > 0) {
				textSize = bodyText.getFontSize();
			}
			
			if (action.isMsgEmpty()){
				setVisibility(View.GONE);
			} else if (action.getActionConfig().getForce_plaintext().equals("1") || action.getMsg() == null || action.getMsg().length() == 0) {

				createTextView();
				textView.setTextSize(textSize);
				textView.setText(action.getMsg_Plaintext());
				
				StyleHelper.setTextFontForTextView(textView, bodyText, false);

			} else {
				createWebView();

				webView.setWebViewClient(new WebTextViewClient(context));
				setHtmlText(action.getMsg());
			}

			// Runs after the view has been chosen so that setTextColor reaches whichever view now
			// exists. It also runs when the layout was hidden.
			int bodyTextColor = ColorManager.getAppColorFromAction(AppColor.Text, action);
			setTextColor(bodyTextColor);
		}
	}
}
