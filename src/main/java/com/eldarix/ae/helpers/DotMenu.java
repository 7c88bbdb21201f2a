/*
 * Drop-down menu whose layout is inflated once, refilled for each fragment and attached over the
 * fragment's container view only while open. setupMenuFromFragment rebuilds the entries: menu
 * items from the app settings, then an audio player row, then an optional more-info link, most of
 * them followed by a separator. toggle flips visibility with a vertical scale animation, attaching
 * the layout on open and removing it on close; while attached, the full-size layout catches every
 * touch and closes itself. The audio player survives a rebuild only when it belongs to the same
 * action; otherwise, and in clearData, it is stopped.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.MainMenu;
import com.eldarix.ae.models.MainMenuItem;

public class DotMenu {

	/**
	 * Duration in milliseconds of the open and close scale animations.
	 */
	private static final int ANIMATION_DURATION = 280;
	private Context context;
	/**
	 * True while the menu is open; toggle flips it, and the touch listener reads it.
	 */
	private boolean toggled = false;
	private LayoutInflater inflater;
	private LinearLayout llMenu;
	private boolean initialized = false;
	private FragmentMain mFragment;
	private DotMenuAudioPlayer audioPlayer;
	private ViewGroup parent;
	private int textColor;
	private int backgroundColor;

	public DotMenu(Context context) {
		this.context = context;
		init();
	}

	/**
	 * The initialized guard keeps the layout from being inflated a second time.
	 */
	private void init(){
		if(initialized){
			Logger.i("aetrace", "DOTMENU already initialized");
		} else {
			Logger.i("aetrace", "DOTMENU initializing...");
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			llMenu = inflateMenuLayout();
			initialized = true;
		}
	}

	public void toggle(){
		if(toggled){
			toggled = false;
			// ScaleAnimation(fromX, toX, fromY, toY) keeps the width and shrinks the height from 1
			// to 0, pivoting on the top edge by default.
			ScaleAnimation anim =  new ScaleAnimation(1,1,1,0);
			anim.setDuration(ANIMATION_DURATION);
			anim.setFillAfter(true);
			llMenu.startAnimation(anim);
			detachFromParent();

		} else {
			toggled = true;
			Logger.i("aetrace", "DOTMENU will attach dot menu...");
			// Needs mFragment, which is only set by setupMenuFromFragment, so that must run before
			// the first open.
			View container = mFragment.getContainerView();

			if(container != null){
				attachTo((ViewGroup) container);
			}

			ScaleAnimation anim =  new ScaleAnimation(1,1,0,1);
			anim.setDuration(ANIMATION_DURATION);
			anim.setFillAfter(true);
			llMenu.startAnimation(anim);
		}

		Logger.i("aetrace", "DOTMENU toggled, visible: " + toggled);
	}

	public void setupMenuFromFragment(FragmentMain fragment) {
		// Old entries are dropped so items are not duplicated when the same menu is refilled.
		llMenu.removeAllViews();
		mFragment = fragment;

		// Cached here because addMenuItem and addSeparator read these fields, so they must be set
		// before any entry is added.
		textColor = ColorManager.getAppColor(AppColor.TopMenuText,fragment);
		backgroundColor = ColorManager.getAppColor(AppColor.TopMenuBackground,fragment);

		if (fragment != null) {
			MainMenu menu = AppData.getApplicationSettings().getMenu(mFragment.getMenuId());
			if (menu != null) {

				for (MainMenuItem item: menu.items) {

					DotMenuItem dmi = new DotMenuItem(context, item);
					addMenuItem(dmi,fragment);
					addSeparator();
				}

			}

			// A player already serving this action keeps playing and its view is re-added; this
			// branch adds no separator after it.
			if(audioPlayer != null && audioPlayer.isSameAction(fragment.getAction())){
				//if audio stays playing, just add it to the menu
				audioPlayer.continuePlayingIfNecessary();
				llMenu.addView(audioPlayer.getView());

			} else {

				//in this case the audio is not shared with the new action, it needs to be stopped
				if(audioPlayer != null){
					audioPlayer.stopPlayer();
				}

				// A new player is created only when the action config asks for it to be shown.
				if(fragment.getAction() != null && fragment.getAction().getActionConfig().getAudioOrStreamShowPlayer()){

					audioPlayer = new DotMenuAudioPlayer(context, fragment.getAction());
					audioPlayer.setBackgroundColor(ColorManager.getAppColor(AppColor.TopMenuBackground, fragment));
					audioPlayer.startMusicIfNecessary();
					llMenu.addView(audioPlayer.getView());
					addSeparator();
				}
			}

			if(fragment.getAction() != null && fragment.getAction().getActionConfig().getShowCustomViewButton()){

				//button for showing custom view opens the action's custom URL
				MainMenuItem showUrlItem = new MainMenuItem();
				showUrlItem.setAction("open-url");
				showUrlItem.setText(LocalizationSystem.getLocalizedString("more_info"));
				showUrlItem.setAction_config(fragment.getAction().getActionConfig().getCustomUrl());
				showUrlItem.setIcon(fragment.getAction().getActionConfig().getCustomIcon());

				DotMenuItem dotMenuItem = new DotMenuItem(context,showUrlItem);

				addMenuItem(dotMenuItem,fragment);
				addSeparator();
			}

			llMenu.invalidate();
		}
	}

	/**
	 * Removes data so it can be refilled for a new instance of menu.
	 */
	public void clearData() {
		llMenu.removeAllViews();

		if(audioPlayer != null){
			audioPlayer.stopPlayer();
		}

		audioPlayer = null;
	}

	/**
	 * Adds regular menu item custom view and adds listener that invokes item click in fragment
	 * and closes menu.
	 * @param item
	 * @param fragment
	 */
	private void addMenuItem(final DotMenuItem item, final FragmentMain fragment){
		// Uses the colours cached by setupMenuFromFragment.
		item.setBackgroundColor(backgroundColor);
		item.setTextColor(textColor);

		if (llMenu != null) {
			final View view = item.getView(context);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the item first, then toggle closes the menu.
					fragment.openMenuItem(item.getMenuItem(), view, null);
					DotMenu.this.toggle();
				}
			});

			llMenu.addView(view);
		}
	}

	private LinearLayout inflateMenuLayout(){
		// Inflating with a null root drops the root's XML layout params; attachTo assigns new
		// ones.
		final LinearLayout menu = (LinearLayout) inflater.inflate(R.layout.dot_menu, null);
		return menu;
	}

	/**
	 * This will add menu as last view on a given container and fill it with background
	 * will also handle all touches outside of menu and close the menu when touched anywhere.
	 * @param parent
	 */
	private void attachTo(ViewGroup parent) {

		if(parent != null){

			Logger.i("aetrace","DOTMENU attaching to: " + parent.getClass().getName());

			this.parent = parent;

			moveViewToParent(llMenu, parent);

			// Matching the parent in both directions makes the menu layout cover the whole
			// container, so a tap outside the items still lands on it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			llMenu.setLayoutParams(params);

			llMenu.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					// Returning true consumes every touch so views underneath never get it; the
					// listener removes itself after closing and is installed again on the next
					// attach.
					if(toggled){
						DotMenu.this.toggle();
						llMenu.setOnTouchListener(null);
					}

					return true;
				}
			});
		}
	}

	private void detachFromParent(){
		if(parent != null){
			parent.removeView(llMenu);
			parent = null;
		}
	}

	/**
	 * Unlike ContinueButtonView's helper, this one also adds a view that has no current parent,
	 * which the first attach needs.
	 */
	private void moveViewToParent(View view, ViewGroup newParent){
		if(view != null)
		{
			ViewGroup oldParent = (ViewGroup)view.getParent();

			if(newParent == null) {
				Logger.i("aetrace","DOTMENU will not move anything, missing new parent!!!");
			} else {
				Logger.i("aetrace","DOTMENU moving " + view.getClass().getName() + " to " + newParent.getClass().getName());

				if(oldParent != null){
					oldParent.removeView(view);
				}

				newParent.addView(view);
			}
		}
	}

	public DotMenuAudioPlayer getAudioPlayer(){
		return audioPlayer;
	}

	/**
	 * Adds a thin separator line, tinted with the text colour, to the menu layout.
	 */
	private void addSeparator(){
		LinearLayout spacerContainer = new LinearLayout(context);
		spacerContainer.setBackgroundColor(backgroundColor);

		View spacer = new View(context);

		// Keeps the text colour's red, green and blue at alpha 160 of 255; white text
		// (255,255,255) gives argb(160,255,255,255), about 63% opacity.
		int spacerColor = Color.argb(160, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

		spacer.setBackgroundColor(spacerColor);
		// The line is 1 pixel high and spans the width; the container behind it shows the menu
		// background.
		spacerContainer.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));

		llMenu.addView(spacerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams
				.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
