/*
 * Handles link clicks inside the HTML message. http and https links are handed to an external
 * ACTION_VIEW activity, and returning true stops the WebView from loading them. All other URLs get
 * the default handling. The prefix test is case-sensitive.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebTextViewClient extends WebViewClient
{
    private Context context;
    
    public WebTextViewClient(Context ctx) { 
    	this.context = ctx;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
		Logger.i("aetrace", "clicked on link: " + url);
        boolean rv = false;

        if (url.startsWith("http:") || url.startsWith("https:")) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            rv = true;
        }
        else {
            rv = super.shouldOverrideUrlLoading(view, url);
        }
        return rv;
    }
}
