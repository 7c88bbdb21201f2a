/*
 * Runs a fill-in-the-blanks exercise: the action's sentence is split into text and numbered
 * placeholders shown in a plot view, and the answer words become buttons that the player drags
 * onto those placeholders. A config flag picks between a horizontally scrolling word strip and a
 * wrapping flow layout, which changes the layout file, which container holds the word buttons and
 * when a touch starts a drag. Drops are tracked through view tags: an empty placeholder carries
 * its Integer position, and a filled one carries the DragWord, whose selected position is set on
 * drop. The click handler scores the placeholders, may animate wrong words to their right places,
 * adds points locally and sends them through a background task, and the fetched-data callback
 * waits for those animations before passing on.
 */
package com.eldarix.ae.fragments;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.DragPlotControl;
import com.eldarix.ae.helpers.FlowLayout;
import com.eldarix.ae.helpers.FrameLayoutDraggable;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.HorizontalScrollView3D;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.DragWord;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Serves as touch, drag and click listener and as the word-view factory handed to the scroll
 * strip.
 */
public class FragmentDragWords extends FragmentMainWithContinueButton implements View.OnTouchListener,
		View.OnDragListener, View.OnClickListener, HorizontalScrollView3D.WordsAdapter {
	/**
	 * Correction animations started and not yet ended; AnimateView raises it, animationFinished
	 * lowers it and dataFetched polls it.
	 */
	private int mAnimationCount;
	private WebTextView tvDescription;
	private ImageView imgTop;
	/**
	 * Parsed answer words in the order of the answers text.
	 */
	private ArrayList<DragWord> mDragWords=new ArrayList<DragWord>();
	private DragPlotControl mPlot;
	private FlowLayout flCellsView;
	/**
	 * Size of the view being dragged, used with the grab offset to build the shadow rectangle in
	 * onDrag.
	 */
	private float mDragViewWidth;
	private float mDragViewHeight;
	/**
	 * Touch point inside the word view at touch-down; it is the shadow's touch point and is
	 * subtracted from drag locations to get the shadow's top-left.
	 */
	private float mStartX;
	private float mStartY;
	/**
	 * Empty placeholder currently under the shadow, or null; cleared when a drag starts and read
	 * when the drop arrives.
	 */
	private TextView mTargetView=null;
    private HorizontalScrollView3D horizontalScroll;
    /**
     * True unless the config asks for no scrolling; set once in onCreateView and checked by the
     * touch, layout and view-lookup branches.
     */
    private boolean isHorizontalScrollModel;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        isHorizontalScrollModel = !AppData.getApplicationSettings().getConfig().isNoScrollOnDragWords();

        int layoutId = R.layout.fragment_dragwords;

        if(!isHorizontalScrollModel){
            layoutId = R.layout.fragment_dragwords_old;

        }

		// mView is assigned before super.onCreateView and before setupLayout and loadData, which
		// look up views in it.
		mView = (ViewGroup) inflater.inflate(layoutId, container, false);
		super.onCreateView(inflater, container ,savedInstanceState);

		setupLayout();
		loadData();

		return mView;
	}
	
	private void setupLayout(){
		mPlot=(DragPlotControl)mView.findViewById(R.id.flPlot);
		imgTop=(ImageView)mView.findViewById(R.id.imgPlainImage);
		tvDescription=(WebTextView)mView.findViewById(R.id.tvDescription);

        // Drag events are delivered to this frame, so onDrag's event coordinates are relative to
        // it.
        FrameLayoutDraggable draggable = (FrameLayoutDraggable)mView.findViewById(R.id.frmDrag);
		draggable.setOnDragListener(this);
		
		horizontalScroll=(HorizontalScrollView3D)mView.findViewById(R.id.horizontalScroll);
		flCellsView=(FlowLayout)mView.findViewById(R.id.flCells);

        // Only one word container is shown: the flow layout stays invisible but keeps its space in
        // scroll mode, and the scroll view, null-checked here, is removed in flow mode.
        if(isHorizontalScrollModel){
            flCellsView.setVisibility(View.INVISIBLE);
        }else {
            if(horizontalScroll != null){
                horizontalScroll.setVisibility(View.GONE);
            }
        }
	}

	private void shuffleAnswers(List<?> list){
	    Logger.i("ae","answers shuffled");
	    // Seeding from the current nanosecond time gives a different order on each load.
	    long seed = System.nanoTime();
	    Collections.shuffle(list,new Random(seed));
	}
	
	private void loadData(){
		mPlot.mTextColor=ColorManager.getAppColor(AppColor.Text,this);
		
		// Image stuff
		if(mLoadedAction.getActionConfig().getImagePortrait().length()>0){
			GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
			imgTop.setVisibility(View.VISIBLE);
		}
		tvDescription.setupMessageFromAction(mLoadedAction,getActivity(),"center");
		
		// prepare data
		String sentence=mLoadedAction.getActionConfig().getSentence();
		String words=mLoadedAction.getActionConfig().getAnswers().trim();
		Logger.i("DragWords", "sentence1:\n"+sentence+"\nwords1:\n"+words);

		// Each line reads position;word;primary[;secondary[;tertiary]], e.g. 2;cat;10;5 gives a
		// word for placeholder 2 worth 10 primary and 5 secondary points; point fields are
		// truncated, so 3.7 counts as 3, and lines with fewer than three fields are skipped.
		String[] answersStrArr=words.split("\n");
		for (String answerLine:answersStrArr){
			String[] components=answerLine.split(";");
			if(components.length>=3){
				DragWord dw=new DragWord();
				Logger.i("aetrace", "parsing int from component: ###"+components[0]+"###");
				// An unparsable position becomes 0, which onClick accepts in any placeholder and
				// AnimateViews never moves.
				dw.setPosition(parseIntValue(components[0]));
				dw.setWord(components[1]);
				dw.setPrimaryPoints((int)Double.parseDouble(components[2]));
				if(components.length>3){
					dw.setSecondaryPoints((int)Double.parseDouble(components[3]));
				}
				if(components.length>4){
					dw.setTertiaryPoints((int)Double.parseDouble(components[4]));
				}
				 
				mDragWords.add(dw);
				mPlot.updatePlaceHolderLength(dw.getWord());
			}
		}
		
		// split sentence in segments
		String[] lines=sentence.replace("\r", "").split("\n");
		// Carriage returns were removed so CRLF text splits into the same lines, each handed to
		// the plot as text and [[n]] tokens.
		for (String line:lines){
			ArrayList<String> tokens=tokensFromLine(line);
			mPlot.addLineWithTokens(tokens);
		}

		 // Index order for filling the flow layout; shuffling it leaves mDragWords, and so the
		 // list given to the scroll strip, in parsed order.
		 ArrayList<Integer> positions = new ArrayList<Integer>();

        for(int i=0;i<mDragWords.size();i++){
            positions.add(i);
        }

		if(mLoadedAction.getActionConfig().getShowOptionsRandomly()){
			shuffleAnswers(positions);
		}

        if(isHorizontalScrollModel){
            horizontalScroll.setupFromAction(mDragWords,this);
        }else{
            for(int index = 0;index<mDragWords.size();index++){
                DragWord dragWord = mDragWords.get(positions.get(index));
                TextView tv = createTextView(dragWord);
                tv.setPadding(10,10,10,10);
                flCellsView.addView(tv);
            }
        }

		// Runs only after the placeholders and word views exist.
		super.setupAction();
	}

	/**
	 * Returns 0 on any parse failure, including text with surrounding spaces, and logs the bad
	 * input.
	 */
	private int parseIntValue(String str){
		int res=0;
		try{
			res=Integer.parseInt(str);
		}catch (Exception ex){
			Logger.e("aetrace", "error parsing string: "+str+"\nMessage: "+ex.getMessage());
		}
		return res;
	}
	
	/**
	 * Builds a word button; its DragWord tag is how drops, updateButtonVisibilities and
	 * AnimateView find the word again, and the touch listener lets it start drags. It serves the
	 * flow layout and the animation copies, and the scroll strip receives this fragment as its
	 * adapter.
	 */
	@Override
	public TextView createTextView(DragWord dragWord){
		TextView tv=new TextView(getActivity());
		tv.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, this));
		tv.setTextColor(ColorManager.getAppColor(AppColor.ButtonText, this));
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		tv.setText(dragWord.getWord());
		
		StyleHelper.setTextFontForTextView(tv, StyleHelper.AppStyle.AppStyleBodyText);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setOnTouchListener(this);
		tv.setTag(dragWord);
		
		return tv;
	}
	
	/**
	 * Splits a line around its markers, e.g. "I [[1]] to [[2]]." becomes "I ", "[[1]]", " to ",
	 * "[[2]]", ".".
	 */
	private ArrayList<String> tokensFromLine(final String line){
		ArrayList<String> tokens=new ArrayList<String>();
		
		String inputStr=line;
		// Only [[1]] to [[10]] are recognised, each once and in ascending order: a marker written
		// before a lower-numbered one has already been cut off into a text prefix when its turn
		// comes.
		for(int i=1;i<=10;i++){
			String template="[["+String.valueOf(i)+"]]";
			if(inputStr.contains(template)){
				if(inputStr.indexOf(template)!=0){
					final String prefix=inputStr.substring(0, inputStr.indexOf(template));
					tokens.add(prefix);
					inputStr=inputStr.substring(inputStr.indexOf(template), inputStr.length());
				}
				tokens.add(template);
				inputStr=inputStr.substring(template.length(), inputStr.length());
			}
		}
		// The remainder is always added, so a line ending in a marker yields a trailing empty
		// string.
		tokens.add(inputStr);
		
		return tokens;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// In flow mode, just before the next draw, every word button is widened to the widest one
		// so they line up; the listener removes itself so this runs once per resume.
		if(!isHorizontalScrollModel){
			ViewTreeObserver obs=flCellsView.getViewTreeObserver();
			obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					int width=flCellsView.getMaxChildWidth();
					for(int i=0;i<flCellsView.getChildCount();i++){
						FlowLayout.LayoutParams params=(FlowLayout.LayoutParams)flCellsView.getChildAt(i).getLayoutParams();
						params.width=width;
						flCellsView.getChildAt(i).setLayoutParams(params);
					}
					
					flCellsView.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}
	}
	
	/**
	 * In flow mode a touch-down starts the drag at once; in scroll mode touch-down returns true so
	 * move events keep arriving, a vertical move over 5 px starts the drag, and a horizontal move
	 * over 10 px returns false without dragging, leaving the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			mStartX=event.getX();
			mStartY=event.getY();

            if(!isHorizontalScrollModel){
                mDragViewWidth=v.getWidth();
                mDragViewHeight=v.getHeight();

                mTargetView=null;
                CustomDragShadowBuilder shadow = new CustomDragShadowBuilder(v,mStartX,mStartY);
                // The view itself is the drag's local state, which onDrag reads back on drop for
                // its text and DragWord tag; the source stays dimmed and disabled until
                // updateButtonVisibilities decides at drag end.
                ClipData data = ClipData.newPlainText("", ((TextView) v).getText());
                v.startDrag(data, shadow, v, 0);
                v.setAlpha((float) 0.2);
                v.setEnabled(false);
                return false;
            }
		}
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			float	x=event.getX(),y=event.getY();

			if((Math.abs(y-mStartY)>5) && isHorizontalScrollModel){
				// A disabled word is already placed or being dragged, so it cannot start another
				// drag.
				if((v instanceof TextView) && !v.isEnabled()){
					return false;
				}
				
				mDragViewWidth=v.getWidth();
				mDragViewHeight=v.getHeight();
				
				mTargetView=null;
				Logger.i("aetrace", "start drag");
				CustomDragShadowBuilder shadow = new CustomDragShadowBuilder(v,mStartX,mStartY);
				ClipData data = ClipData.newPlainText("", ((TextView) v).getText());
				v.startDrag(data, shadow, v, 0);
				v.setAlpha((float) 0.2);
				v.setEnabled(false);
				return false;
			}else if(Math.abs(x-mStartX)>10){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The shadow is a bitmap of the word view at its size, with the touch point at the grab offset
	 * so the copy stays under the finger at the spot that was touched.
	 */
	private class CustomDragShadowBuilder extends View.DragShadowBuilder
	{
		View v;
		float mStartX,mStartY;
		
		public CustomDragShadowBuilder(View v, float startX,float startY)
		{
			super(v);
			this.v = v;
			mStartX=startX;
			mStartY=startY;
		}

		@Override
		public void onDrawShadow(Canvas canvas)
		{
			super.onDrawShadow(canvas);
			
			Bitmap draggedBitmap = getBitmapFromView(v);
			canvas.drawBitmap(draggedBitmap, 0f, 0f, null);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point touchPoint)
		{
			shadowSize.set(v.getWidth(), v.getHeight());
			touchPoint.set((int)mStartX, (int)mStartY);
		}

		/**
		 * Fills with the background drawable, or white without one, then draws the view over it
		 * into a bitmap of the view's size.
		 */
		private Bitmap getBitmapFromView(View view)
		{
			Bitmap returnedBitmap = Bitmap.createBitmap(
					view.getWidth(),
					view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(returnedBitmap); 
			Drawable bgDrawable = view.getBackground();
			if (bgDrawable != null) 
			{
				bgDrawable.draw(canvas);
			} else 
			{
				canvas.drawColor(Color.WHITE);
			}

			view.draw(canvas);
			
			return returnedBitmap;
		}
	}
	
	/**
	 * Runs at each drag end: words with a selected position stay dimmed and disabled and the rest
	 * are restored, which brings back a word dropped outside any placeholder. Each DragWord has to
	 * be the tag of a view in the active container.
	 */
	private void updateButtonVisibilities(){
		for(int j=0;j<mDragWords.size();j++){
			DragWord dword = mDragWords.get(j);
            View v= null;
            if(isHorizontalScrollModel){
				v = horizontalScroll.findViewWithTag(dword);
            }else{
                v = flCellsView.findViewWithTag(dword);
            }


			if(dword.getSelectedPosition()!=0){
				v.setAlpha((float)0.2);
				v.setEnabled(false);
			}else{
				v.setAlpha((float)1.0);
				v.setEnabled(true);
			}
		}
	}
	
	@Override
	public boolean onDrag(View v, DragEvent event) {
		// onDrag moves the drag location from the drag frame's coordinates into the window's, where
		// the placeholders are measured, and subtracts the grab offset to get the shadow's top-left.
		// A location of (300,500) grabbed at (20,15) gives a shadow rect starting at (280,485),
		// sized like the dragged view.
		if(event.getAction()==DragEvent.ACTION_DRAG_LOCATION){
			// determine mTargetView to place the text
			TextView placeView=null;
			// Only placeholders still tagged with their Integer position are candidates; the one
			// with the largest overlap wins, and on equal areas the earlier one stays because the
			// comparison is strict.
			int previousArea=0;
			ArrayList<TextView> placeHolders=mPlot.getPlaceHolders();
			for(int i=0;i<placeHolders.size();i++){
				TextView tv=placeHolders.get(i);
				if(tv.getTag() instanceof Integer){
					int width=tv.getWidth(),height=tv.getHeight();
					int[] location=new int[2];
					tv.getLocationInWindow(location);
					float viewX=location[0],viewY=location[1];

					int[] frame=new int[2];
					mView.findViewById(R.id.frmDrag).getLocationInWindow(frame);
					float	x=event.getX()+frame[0],y=event.getY()+frame[1];
					x=x-mStartX;
					y=y-mStartY;
					Rect shadowRect=new Rect((int)(x),(int)(y), (int)(mDragViewWidth+x), (int)(mDragViewHeight+y));
					Rect viewRect=new Rect((int)viewX, (int)viewY, (int)(width+viewX), (int)(height+viewY));
					Rect intersectRect=new Rect();
					if(intersectRect.setIntersect(viewRect,shadowRect)){
						// keep the placeholder with the largest overlap
						int area=intersectRect.width()*intersectRect.height();
						Logger.i("aetrace", "found view with area:"+area);
						if(area>previousArea){
							placeView=tv;
							previousArea=area;
						}
					}
				}
			}

			// highlight the target placeholder
			if(placeView!=null){
				placeView.setLines(1);
				placeView.setMaxLines(1);
				placeView.setMinLines(1);
				placeView.setFocusable(true);
				placeView.setFocusableInTouchMode(true);
				placeView.setSelected(true);
				placeView.setEllipsize(TextUtils.TruncateAt.END);
				placeView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				placeView.setText("");
				placeView.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, this));
			}
			
			// Every other empty placeholder is reset to white, so only one stays highlighted as
			// the shadow moves.
			for(TextView tv:placeHolders){
				if( (tv!=placeView) && (tv.getTag() instanceof Integer)){
					tv.setBackgroundColor(Color.WHITE);
				}
			}
			
			// Null when the shadow overlaps no empty placeholder, so a drop there is refused
			// below.
			mTargetView=placeView;
			return true;
		}
		// Buttons are refreshed whether or not the drop landed.
		if(event.getAction()==DragEvent.ACTION_DRAG_ENDED){
			updateButtonVisibilities();
			return true;
		}
		
		if(mTargetView==null){
			return false;
		}
		
		// Remaining events are accepted only while the target is still an empty placeholder and
		// the local state is the dragged TextView.
		if(event.getLocalState()!=null && event.getLocalState() instanceof TextView){
			TextView textView=(TextView)event.getLocalState();
			if(mTargetView.getTag() instanceof Integer){
				try{
					if(event.getAction()==DragEvent.ACTION_DROP){
						mTargetView.setText(textView.getText());
						// The placeholder's Integer tag is replaced by the DragWord, so it stops
						// being a target and onClick reads it as filled; e.g. the word for
						// position 2 dropped on placeholder 3 gets selected position 3.
						int pos=(Integer)mTargetView.getTag();
						DragWord dword=(DragWord)textView.getTag();
						dword.setSelectedPosition(pos);
						mTargetView.setTag(dword);
						
						// With feedback yes or letter the cell is coloured right or wrong by
						// comparing the two positions; otherwise it takes the neutral button
						// colour.
						if(mLoadedAction.getActionConfig().getFeedback().equals("yes") || mLoadedAction.getActionConfig().getFeedback().equals("letter")){
							if(dword.getSelectedPosition()==dword.getPosition()){
								mTargetView.setBackgroundColor(ColorManager.getAppColor(AppColor.AnswerRight, this));
							}else{
								mTargetView.setBackgroundColor(ColorManager.getAppColor(AppColor.AnswerWrong, this));
							}
						}else{
							mTargetView.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, this));
						}
						mTargetView.setTextColor(ColorManager.getAppColor(AppColor.ButtonText, this));
						return true;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any placeholder still tagged with an Integer makes the answer incorrect, and a filled one
	 * counts only if its word has position 0 or sits where it belongs. Points add up for counted
	 * words even when the whole answer is incorrect, e.g. a right word worth 3 primary points
	 * beside an empty placeholder gives correct false with 3 primary points.
	 */
	@Override
	public void onClick(View v) {
		boolean	correct=true;
		int primaryPoints = 0;
		int secondryPoints = 0;
		int tirtuaryPoints = 0;
		
		ArrayList<TextView> placeHolders=mPlot.getPlaceHolders();
		for(int i=0;i < placeHolders.size();i++){
			View view=placeHolders.get(i);
			if(view.getTag() instanceof Integer){
				correct=false;
			}else{
				DragWord dword=(DragWord) view.getTag();
				if(dword.getPosition()==0 || dword.getPosition()==dword.getSelectedPosition()){
					primaryPoints=primaryPoints + dword.getPrimaryPoints();
					secondryPoints=secondryPoints + dword.getSecondaryPoints();
					tirtuaryPoints=tirtuaryPoints + dword.getTertiaryPoints();
				}else{
					correct=false;
				}
			}
		}
		
		final int fPrimaryPoints=primaryPoints;
		final int fSecondaryPoints=secondryPoints;
		final int fTertiaryPoints=tirtuaryPoints;
		
		// Only feedback yes triggers the correction animation; letter only colours cells on drop.
		if(mLoadedAction.getActionConfig().getFeedback().equals("yes")){
			if(!correct){
				// move the words into their correct placeholders
				AnimateViews();
			}
		}
		// completeAction starts right after the animations begin; dataFetched is what waits for
		// them.
		completeAction(correct,fPrimaryPoints, fSecondaryPoints, fTertiaryPoints);
	}
	
	/**
	 * Adds the points to the stored local totals, starts the completion task on the thread pool so
	 * the caller is not blocked, and plays the points sound only for a correct answer.
	 */
	private void completeAction(boolean correct, int primaryPoints, 
			int secondaryPoints, int tertiaryPoints){
		AppData.getLocalSettings().setPrimaryPoints(AppData.getLocalSettings().getPrimaryPoints()+primaryPoints);
		AppData.getLocalSettings().setSecondaryPoints(AppData.getLocalSettings().getSecondaryPoints()+secondaryPoints);
		AppData.getLocalSettings().setTertiaryPoints(AppData.getLocalSettings().getTertiaryPoints()+tertiaryPoints);
		
		CompleteDragWordsTask task=new CompleteDragWordsTask(mBranchForAction, mLoadedAction, this, correct, primaryPoints, secondaryPoints, tertiaryPoints);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		
		if(correct){
			super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
		}
	}
	
	/**
	 * Completion task that reports the answer as 1 or 0 and sends this exercise's points itself.
	 */
	private static class CompleteDragWordsTask extends CompleteActionHelper.CompleteActionTask{
		private int mPrimaryPoints ;
		private int mSecondaryPoints;
		private int mTertiaryPoints;
		
		public CompleteDragWordsTask(BranchItem branch, ActionItem action, 
				FetchedDataListener listener,boolean correct, int primaryPoints, 
				int secondaryPoints, int tertiaryPoints) {
			super(branch, action, listener, null, false);
			mShouldIncreasePoints=false;
			
			mAnswer=correct?"1":"0";
			
			mPrimaryPoints=primaryPoints;
			mSecondaryPoints=secondaryPoints;
			mTertiaryPoints=tertiaryPoints;
		}
		
		@Override
		protected void beforeComplete() {
			super.beforeComplete();
			
			// Each nonzero point kind goes in its own request on a separate thread, keyed by the
			// action's play id, so beforeComplete returns without waiting for them.
			Thread thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					RestClient client=new RestClient();
					if(mPrimaryPoints!=0){
						client.manipulatePoints("primary", String.valueOf(mPrimaryPoints), mAction.getPlayActionId());
					}
					if(mSecondaryPoints!=0){
						client.manipulatePoints("secondary", String.valueOf(mSecondaryPoints), mAction.getPlayActionId());
					}
					if(mTertiaryPoints!=0){
						client.manipulatePoints("tertiary", String.valueOf(mTertiaryPoints), mAction.getPlayActionId());
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Polls every 100 ms until mAnimationCount reaches zero, so the base handling runs after the
	 * correction animations end; an interrupt skips super.dataFetched.
	 */
	@Override
	public void dataFetched(int errorCode) {
		try{
			while(mAnimationCount>0){
				Logger.i("FragmentDragWords", "waiting for animation to complete");
				Thread.sleep(100L);
			}
			
			Logger.i("ae","response data fetched");

			super.dataFetched(errorCode);
		}catch(InterruptedException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Resets the counter, then moves each word with a position above 0 that is not where it
	 * belongs to placeholder index position-1; positions beyond the placeholder count are skipped.
	 */
	private void AnimateViews() {
		mAnimationCount=0;
		ArrayList<TextView> placeHolders=mPlot.getPlaceHolders();
		for(int i=0;i<mDragWords.size();i++){
			DragWord word = mDragWords.get(i);
			final int position=word.getPosition();
			if(word.getPosition()>0 && position != word.getSelectedPosition() && position <= placeHolders.size()){
				AnimateView(word, mPlot.getPlaceHolders().get(position-1));
			}
		}
	}

	private void AnimateView(final DragWord word, final View placeHolder) {
		mAnimationCount++;

        View wordView;
        if(!isHorizontalScrollModel){
			wordView = flCellsView.findViewWithTag(word);
        }else {
            wordView = horizontalScroll.findViewWithTag(word);
        }

		if(wordView == null){
			return;
		}
		
		Logger.i("Animate", "word:"+word.getPosition());
		
		// skip words that are already in place
		if(word.getSelectedPosition() == word.getPosition())
			return;
		
		int[] loc=new int[2];
		placeHolder.getLocationInWindow(loc);
		int posX=loc[0],posY=loc[1];

		wordView.getLocationInWindow(loc);
		int srcX=loc[0],srcY=loc[1];

		// A fresh copy of the word, sized like its button and pinned to mView's top-left, does the
		// moving while the original button is dimmed.
		final View fNewTextView=createTextView(word);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				wordView.getWidth(), wordView.getHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		fNewTextView.setLayoutParams(params);
		mView.addView(fNewTextView);
		mPlot.setOnDragListener(this);
		
		wordView.setAlpha((float)0.2);
		wordView.setEnabled(false);

		fNewTextView.getLocationInWindow(loc);
		int	tarX=loc[0],tarY=loc[1];

		if(word.getSelectedPosition()!=0){
			// the word was dropped elsewhere, so start from that placeholder
			View tv=mPlot.findViewWithTag(word);
			tv.getLocationInWindow(loc);
			srcX=loc[0];
			srcY=loc[1];
		}

		// Offsets are relative to the copy's own window position, e.g. source (100,600),
		// placeholder (250,300) and copy at (0,80) run from (100,520) to (250,220).
		final TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, srcX-tarX, 
				TranslateAnimation.ABSOLUTE, posX-tarX, TranslateAnimation.ABSOLUTE, srcY-tarY, TranslateAnimation.ABSOLUTE, posY-tarY);
		animation.setDuration(400);
		animation.setZAdjustment(Animation.ZORDER_TOP);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The copy is hidden, the right placeholder shows the word in the button colour,
				// and the counter drops.
				fNewTextView.setVisibility(View.INVISIBLE);
				((TextView) placeHolder).setText(word.getWord());
				placeHolder.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, FragmentDragWords.this));
				animationFinished();
			}
		});
		fNewTextView.startAnimation(animation);
	}
	
	/**
	 * Synchronized decrement of the counter that dataFetched polls.
	 */
	private synchronized void animationFinished(){
		mAnimationCount--;
	}
}
