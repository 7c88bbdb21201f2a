/*
 * Builds a screen that downloads a JSON media feed, lists its entries with title, date and
 * thumbnail, and plays a chosen entry's video in place of the list. On view creation the action
 * config supplies the feed URL and two JSON configs, which setupFeedParams turns into key paths.
 * DownloadMediaFeedTask then fetches the feed on a worker thread, resolves each entry's fields
 * through parseFeedParam, prefetches thumbnails through a per-fragment bitmap cache, and hands
 * mediaFeedItems to setupMediaItems on the UI thread. Tapping a row calls showMediaItem, and the
 * back key, onStop and onResume share isVideoShowing, currentMediaFeedItem and isPlaybackStopped
 * to leave or restore the player.
 */
package com.eldarix.ae.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.FitToWidthImageView;
import com.eldarix.ae.helpers.FitToWidthVideoView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.VideoMediaController;
import com.eldarix.ae.helpers.WebDataDownloader;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.MediaFeedItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FragmentMediaFeed extends FragmentMainWithContinueButton implements FetchedDataListener, View.OnClickListener { 
    
    private static final String onestr = "1";
    
    private RelativeLayout rlayContent;
    private LinearLayout llMediaList;
    private LinearLayout llVideoPlayer;
    
    private ImageView imgTop;
    private FitToWidthVideoView videoTop; 
    private WebTextView tvDescription;    
    private TextView tvSubject;
    
    private TextView tvMediaTitle;
    private FitToWidthVideoView videoMediaFeed;
    
    /**
     * Keys and key paths taken from the feed and item configs by setupFeedParams; each stays null
     * when its config key is absent, and parseFeedParam returns an empty string for a null path.
     */
    private String jFeedListName = null;
    private String jTitleName = null;
    private String jImageURLName = null;
    private String jDateName = null;
    private String jVideoURLName = null;

    /**
     * setupFeedParams must fill these before DownloadMediaFeedTask starts, because the task reads
     * feedUrl and the parsed keys.
     */
    private String feedUrl = null;
    private String feedConfig = null;
    private String itemConfig = null;

    /**
     * Filled by the download task on a worker thread and read by setupMediaItems only from
     * onPostExecute, which AsyncTask runs on the UI thread after doInBackground has finished.
     */
    private ArrayList<MediaFeedItem> mediaFeedItems = new ArrayList<MediaFeedItem>();
    /**
     * Bitmap cache keyed by image URL, used from getImageBitmap on the worker thread; it lasts as
     * long as this fragment instance.
     */
    private HashMap<String,Bitmap> appBitmaps = new HashMap<String,Bitmap>();
    /**
     * isVideoShowing is true while the player replaces the list, currentMediaFeedItem is the entry
     * on screen, and isPlaybackStopped records that onStop halted playback.
     */
    private boolean isVideoShowing = false;
    private MediaFeedItem currentMediaFeedItem = null;
    private boolean isPlaybackStopped = false;
    
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // mView is assigned before the superclass call and before setupLayout, which finds its
        // child views in it.
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_media_feed, container, false);                

        super.onCreateView(inflater, container, savedInstanceState);
        // setupLayout must run first because loadAction writes to imgTop.
        setupLayout();
        loadAction();
        
        // Feed params are set before the task starts, and the list is cleared so a second
        // onCreateView on the same instance does not append the entries twice.
        setupFeedParams();
        mediaFeedItems.clear();
        new DownloadMediaFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return mView;
    }
	

	@Override
	public void onStop() {
		super.onStop();		
		isPlaybackStopped = true;
		if (videoMediaFeed != null) {
			videoMediaFeed.stopPlayback();
		}
	}

	
    private void setupLayout() {
        rlayContent = (RelativeLayout) mView.findViewById(R.id.rlayContent);
        llMediaList = (LinearLayout) mView.findViewById(R.id.llMediaList);
        
        imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
        videoTop = (FitToWidthVideoView) mView.findViewById(R.id.videoTop);
        tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
        tvSubject = (TextView) mView.findViewById(R.id.tvSubject);
        
        llVideoPlayer = (LinearLayout) mView.findViewById(R.id.llVideoPlayer);
        tvMediaTitle = (TextView) mView.findViewById(R.id.tvMediaTitle);
        videoMediaFeed = (FitToWidthVideoView) mView.findViewById(R.id.videoMediaFeed);

    }
        
    private void loadAction() {

        super.setupAction();
        
        // The top image is shown only when the action has a non-empty portrait image path.
        if (mLoadedAction.getActionConfig().getImagePortrait().length()>0) {
            GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
            imgTop.setVisibility(View.VISIBLE);
        }
        
    }
    
	@Override
	public void onResume() {
		super.onResume();	
		
		// Calling showMediaItem again sets the video path and starts playback anew, but only when
		// playback was stopped while an entry was showing; the flag is then cleared so a resume
		// with no preceding stop changes nothing.
		if (isPlaybackStopped && isVideoShowing && currentMediaFeedItem != null) {
			showMediaItem(currentMediaFeedItem);
		}
		isPlaybackStopped = false;
	}
	
	
	private void setupBackButton() {
	    // The root view must be focusable and focused for its key listener to receive the back
	    // key.
	    getView().setFocusableInTouchMode(true);
	    getView().requestFocus();
	    getView().setOnKeyListener( new View.OnKeyListener() {

				@Override
	            public boolean onKey( View v, int keyCode, KeyEvent event ) {
	            	boolean handled = false;
	            	
	                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
	                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
	                        // Back during playback restores the list and content views, forgets
	                        // the entry, stops playback and consumes the event; in every other
	                        // case the listener returns false so the key goes on to normal
	                        // handling.
	                        if (isVideoShowing) {
	                        	llVideoPlayer.setVisibility(View.GONE);
	                        	llMediaList.setVisibility(View.VISIBLE);
	                        	tvSubject.setVisibility(View.VISIBLE);
	                        	rlayContent.setVisibility(View.VISIBLE);
	                        	
	                        	isVideoShowing = false;
	                    		currentMediaFeedItem = null;
			                    if (videoMediaFeed != null) {
			                    	videoMediaFeed.stopPlayback();
			                    }
	                        	
	                        	handled = true;
	                        }                    	
	                    }
	                }
	                return handled;
	            }
	        });
    }
	
	
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupBackButton();
	}
	    
	@Override
    public void onClick(View v) {

        // Plays the points sound, then finishes the action through a background completion task.
        super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());

        new CompleteActionHelper.CompleteActionTask(mBranchForAction, mLoadedAction, this, null, false)
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	

	private void showMediaItem(MediaFeedItem mfi) {
    	currentMediaFeedItem = mfi;
    	
    	llVideoPlayer.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.GONE);
    	llMediaList.setVisibility(View.GONE);
    	rlayContent.setVisibility(View.GONE);
    	
    	tvMediaTitle.setText(mfi.getTitle());
    	
    	isVideoShowing = true;

        // A new controller is made on each call and is attached to the video view only once the
        // player reports a video size, inside the prepared callback.
        final VideoMediaController mc = new VideoMediaController(getActivity(), false);
        Logger.i("aetrace", "will play feed: " + mfi.getVideoURL());
        mc.setMediaPlayer(videoMediaFeed);

        Logger.i("aetrace", "setting feed videoPath to: " + mfi.getVideoURL());
        videoMediaFeed.setVideoPath(mfi.getVideoURL());
        mc.setVideoPath(mfi.getVideoURL());
        videoMediaFeed.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp ){
            	Logger.w("aetrace", "showMediaItem() prepare complete");

            	// Re-running setupBackButton puts focus back on the root view, which the
            	// requestFocus call on the video view below had taken, so the back key reaches the
            	// listener again.
            	setupBackButton();
            	
                mp.setOnVideoSizeChangedListener( new MediaPlayer.OnVideoSizeChangedListener(){
                    @Override
                    public void onVideoSizeChanged( MediaPlayer mp, int width, int height ){
                        videoMediaFeed.setMediaController( mc );
                        mc.setAnchorView(videoMediaFeed);
                    }
                });
            }
        });

        videoMediaFeed.start();
        videoMediaFeed.requestFocus();
	}	
	
	private void setupMediaItems() {
		llMediaList.setVisibility(View.VISIBLE);
		llVideoPlayer.setVisibility(View.GONE);
		
    	final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One row is inflated per entry in feed order; each row's listener captures its own entry
		// and opens it in the player.
		for (int i=0; i<mediaFeedItems.size(); i++) {
			final MediaFeedItem mfi = mediaFeedItems.get(i);
			
			LinearLayout llItem = (LinearLayout)inflater.inflate(R.layout.media_list_item, null);

			TextView tvTitle = (TextView) llItem.findViewById(R.id.tvTitle);
			TextView tvDate = (TextView) llItem.findViewById(R.id.tvDate);
			FitToWidthImageView img = (FitToWidthImageView) llItem.findViewById(R.id.imgThumb);
			tvTitle.setText(mfi.getTitle());
			tvDate.setText(mfi.getDate());			
			// The T separator is replaced with a space and the text reparsed; parse reads only the
			// leading yyyy-MM-dd HH:mm, so a value shaped like yyyy-MM-ddTHH:mm:ss is shown as
			// yyyy-MM-dd HH:mm. On ParseException the raw text set just above remains.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    	Date date =  sdf.parse(mfi.getDate().replace("T", " "));
		    	String newstring = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
		    	tvDate.setText(newstring);				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// The bitmap was fetched by the background task and is null if that download failed.
			if (mfi.getImageURL() != null && !mfi.getImageURL().equals("")) {
				img.setImageBitmap(mfi.getBitmap());
			}
			
			// One params object, full width with wrapped height and no margins, is applied to
			// every row and to the list container itself.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			llItem.setLayoutParams(params);
			
			llItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.i("aetrace", "MediaFeedItem clicked:" + mfi.getTitle());	
					
					showMediaItem(mfi);
					
				}
			});
			
			llMediaList.setLayoutParams(params);
			llMediaList.addView(llItem);
			
		}
		
	}	
	
	private class DownloadMediaFeedTask extends AsyncTask<Void, Void, Void> { 
		/**
		 * Downloads the feed text, reads the array under jFeedListName and turns each element into
		 * a MediaFeedItem whose fields come from the configured key paths. Any exception ends the
		 * loop and keeps the entries added so far.
		 */
		protected Void doInBackground(Void... v) {
            Logger.i("aetrace", "fetching feed from: " + feedUrl);  
            
                if (feedUrl != null) {
                	WebDataDownloader downloader;
                    downloader = new WebDataDownloader("", "nediafeed.json", feedUrl);
                    
                    try {
                        String response = downloader.download(false);
                        if (response != null) {
                            Logger.i("aetrace", "result feed: \n" + response);
                            
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObj = (JsonObject) parser.parse(response);
                            
                            JsonArray jsonArr = jsonObj.get(jFeedListName).getAsJsonArray();                            
                            
                            for (int i2=0; i2<jsonArr.size(); i2++) {
                            	JsonObject videoObject = jsonArr.get(i2).getAsJsonObject();
                            	
                            	String title = parseFeedParam(jTitleName, videoObject); 
                            	String date = parseFeedParam(jDateName, videoObject); 
                            	String imageURL = parseFeedParam(jImageURLName, videoObject); 
                            	String videoURL = parseFeedParam(jVideoURLName, videoObject);
                            	
                            	Logger.i("aetrace", "title: " + title);    
                            	Logger.i("aetrace", "date: " + date);    
                            	Logger.i("aetrace", "imageURL: " + imageURL);    
                            	Logger.i("aetrace", "videoURL: " + videoURL);    
                            	
                            	MediaFeedItem mfi = new MediaFeedItem(title, date, imageURL, videoURL);
                            	// Thumbnails are fetched here on the worker thread so that
                            	// setupMediaItems only sets ready bitmaps.
                            	if (imageURL != null && !imageURL.equals("")) {
                                	mfi.setBitmap(getImageBitmap(imageURL));
                            	}
                            	mediaFeedItems.add(mfi);
                            }                            
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
                
             return null;
		}
		protected void onPostExecute(Void result) {
			// Rows are built only while the fragment is still attached to an activity.
			if (getActivity() != null) {
				setupMediaItems();
			}
		}
		
	}
	
	/**
	 * For title, image and date, everything up to and including the first colon is dropped:
	 * item:title becomes title, and a value with no colon is kept whole because indexOf returns -1
	 * and the substring starts at 0. The list and video values are kept unchanged, so the video
	 * path may still hold colons for parseFeedParam to follow.
	 */
	private void setupFeedParams() {
		feedUrl = mLoadedAction.getActionConfig().getFeedURL();
		feedConfig = mLoadedAction.getActionConfig().getFeedConfig();
		itemConfig = mLoadedAction.getActionConfig().getItemConfig();
		
		
		// parse the list name
		JsonParser parser = new JsonParser();
		JsonObject jsonObj = (JsonObject) parser.parse(feedConfig);		
		
		if (jsonObj.has("list")) {                 
			jFeedListName = jsonObj.get("list").getAsString();                        	
        }
		if (jsonObj.has("title")) {  
			jTitleName = jsonObj.get("title").getAsString();
			jTitleName = jTitleName.substring(jTitleName.indexOf(":")+1, jTitleName.length());
        }
		if (jsonObj.has("image")) {  
			jImageURLName = jsonObj.get("image").getAsString();     
			jImageURLName = jImageURLName.substring(jImageURLName.indexOf(":")+1, jImageURLName.length());
        }
		if (jsonObj.has("date")) {  
			jDateName = jsonObj.get("date").getAsString();     
			jDateName = jDateName.substring(jDateName.indexOf(":")+1, jDateName.length());
        }
		
        JsonObject jsonObj1 = (JsonObject) parser.parse(itemConfig);
		if (jsonObj1.has("video")) {  
			jVideoURLName = jsonObj1.get("video").getAsString();                        	
        }
		
		Logger.i("aetrace", "feedUrl: " + feedUrl);
		Logger.i("aetrace", "feedConfig: " + feedConfig);
		Logger.i("aetrace", "itemConfig: " + itemConfig);
		
		Logger.i("aetrace", "jFeedListName: " + jFeedListName);
		Logger.i("aetrace", "jTitleName: " + jTitleName);
		Logger.i("aetrace", "jImageURLName: " + jImageURLName);                            	
		Logger.i("aetrace", "jDateName: " + jDateName);                            	
		Logger.i("aetrace", "jVideoURLName: " + jVideoURLName);                            	
		
	}
	
	/**
	 * Resolves a colon-separated key path against one feed object and returns the last value
	 * found, or an empty string. A part name{n} with digits takes element n of array name and
	 * resolves the next part inside it: media{0}:url over {media:[{url:a}]} yields a. A part
	 * name{key} with a non-digit key scans every object in the array and keeps the value from the
	 * last one holding key. A plain part reads that key from the current object.
	 */
	private String parseFeedParam(String config, JsonObject jsonObject) {
		String result = "";
		
        if (config == null) {
        	return result;
        }
        String[] parts = config.split(":");
        for (int i=0; i<parts.length; i++) {
        	String part = parts[i];
        	
        	// indexOf must be greater than 0, so a part beginning with a brace is looked up as a
        	// plain key.
        	if (part.indexOf("{")>0) {
        		String arrayName = part.substring(0, part.indexOf("{"));
        		String arrayElement = part.substring(part.indexOf("{")+1, part.indexOf("}"));
        		boolean isInt = arrayElement.matches("\\d+");

        		if (isInt) {
                	if (jsonObject.has(arrayName)) {
                		JsonElement ja = jsonObject.get(arrayName);
                		JsonElement ji = ja.getAsJsonArray().get(Integer.parseInt(arrayElement));
                        
                		// The nested lookup happens only when a following part exists; otherwise
                		// the result is left unchanged.
                		if (i<(parts.length-1)) {
                		String jnew = parseFeedParam(parts[i+1], ji.getAsJsonObject());                         	
                		result = jnew;
                		}
                	}
        		} 
        		else {
                	if (jsonObject.has(arrayName)) {
                		JsonArray ja = jsonObject.get(arrayName).getAsJsonArray();
                		
                		for (JsonElement item : ja) {
                			JsonObject jo =  item.getAsJsonObject();
                			
                			if (jo.has(arrayElement)) {
                				JsonElement ji = jo.get(arrayElement);
                        		result = ji.getAsString();
                			}                			
                		}                		
                	}
        		}
                        		
        	}
        	else {
        		if (jsonObject.has(part)) {
                	result = jsonObject.get(part).getAsString();                        	                        	
        		}
        	}
        }		
        
        return result;
	}	
	
	
	/**
	 * Returns the cached bitmap for url or downloads and decodes it. A failed download or decode
	 * caches null, and because the lookup tests for non-null, that URL is tried again on the next
	 * call.
	 */
	private Bitmap getImageBitmap(String url) {
	    Bitmap bm = null;
        Logger.w("aetrace", "loading bitmap from: [" + url + "]");

	    if (appBitmaps.get(url)!=null) {
	    	bm = appBitmaps.get(url);
	    } else {
	    	
	        try {
	            URL aURL = new URL(url);
	            URLConnection conn = aURL.openConnection();
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            bm = BitmapFactory.decodeStream(bis);
	            bis.close();
	            is.close();
	        } catch (IOException e) {Logger.e("aetrace", "getImageBitmap() Error getting bitmap", e);}
	        
	        appBitmaps.put(url, bm);
	    }
	    
	    return bm;
	}
		
}
