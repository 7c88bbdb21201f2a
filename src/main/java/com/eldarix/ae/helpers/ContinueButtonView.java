/*
 * Finds the continue, choose and optional skip buttons and their surrounding layouts inside a
 * fragment's holder view, wires their clicks, and rearranges them according to the action's button
 * type. setupFromAction is the entry point: it stores the action, looks up the views, creates the
 * skip button through setupExtraButtons, styles the buttons, sets the label and finally calls
 * setupButtonTypes. setupButtonTypes reparents buttons between llButtons, llButtons2, the scroller
 * and the content layout and gives them layout params, reading the view references and flags that
 * setupFromAction filled in. The continue and skip click handlers share
 * fragment.mIsBlockNavigation so a second navigation is ignored while one is under way.
 */
package com.eldarix.ae.helpers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.fragments.FragmentDayQuestions;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.fragments.FragmentPlainText;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.LocalizationSystem;

public class ContinueButtonView {

	/**
	 * Height in dp, converted with dipToDevicePixels, used for paired wide buttons and floating
	 * buttons; a single wide button uses 65dp instead.
	 */
	private static final int BUTTON_HEIGHT = 60;

	/**
	 * Action from the latest setupFromAction call; setupExtraButtons reads it, so it must be
	 * assigned before that call.
	 */
	private ActionItem mLoadedAction;
	/**
	 * Holds the skip button when one was created, otherwise null; the wide and floating layouts
	 * place it beside the continue button.
	 */
	private View thirdButton;

	/** Reference to main continue button */
	private RoundButton btnAccept;
	/** Reference to else action button */
	private ImageView btnChoose;
	/** Reference to skip action button */
	private RoundButton btnSkip;
	/** Reference to parent layout of buttons, mainly used for "floating" and "wide" as both can be 2 buttons in a row */
	private LinearLayout llButtons, llButtons2, llButtonsHolder, llButtonsContainer, llMainScroll;
	private LinearLayout llCenteredScroll;
	private ScrollView scrollContent;
	private RelativeLayout rlayContent;
	/**
	 * Set only when the fragment asks to hide continue; the wide layout then lays out the choose
	 * button alone.
	 */
	private boolean hideContinueButton = false;
	/**
	 * Set by setupExtraButtons when the action config has a skip action, and read by the wide
	 * layout to pick the three-button arrangement.
	 */
	private boolean hasThirdButton = false;


	public Button getButton() {
		return btnAccept;
	}


	@TargetApi(16)
	public void setupFromAction(final ActionItem action, final ViewGroup holderView, final FragmentMain fragment){
		// Assigned before setupExtraButtons at the call below, which decides on the skip button
		// from this field.
		mLoadedAction = action;

		btnAccept = (RoundButton)holderView.findViewById(R.id.btnAccept);
		btnChoose = (ImageView)holderView.findViewById(R.id.btnChoose1);
		llButtons = (LinearLayout)holderView.findViewById(R.id.llButtons);
		llButtons2 = (LinearLayout)holderView.findViewById(R.id.llButtonsSecond);
		llButtonsHolder = (LinearLayout)holderView.findViewById(R.id.llButtonsHolder);
		llButtonsContainer = (LinearLayout)holderView.findViewById(R.id.llButtonsContainer);
		llMainScroll = (LinearLayout)holderView.findViewById(R.id.llMainScroll);
		llCenteredScroll = (LinearLayout)holderView.findViewById(R.id.llCenteredScroll);
		scrollContent =(ScrollView)holderView.findViewById(R.id.scrollContent);
		rlayContent = (RelativeLayout)holderView.findViewById(R.id.rlayContent);

		if (fragment.shouldHideContinueButton()){
			btnAccept.setVisibility(View.GONE);
			hideContinueButton = true;
		}

		setupExtraButtons(fragment);

		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Checks run in order: a popup is closed whatever the block or allow state, then
				// an active navigation block wins, then isAllowContinue; only when all pass does
				// the click reach the fragment.
				if(fragment.getParams().isPopup){
					Logger.w("aetrace","popup continue button clicked");
					PopupHelper.closePopup();
				} else if(fragment.mIsBlockNavigation){
					Logger.w("aetrace","block navigatation is on");
				} else
					if(!fragment.isAllowContinue()){
						Logger.w("aetrace","continue button is not allowed");
					} else {
										
						// do not grey out the continue button for article views
						if (!(fragment instanceof FragmentArticleView)) {
							Logger.i("aetrace","we can grey out the button continue the action");
							btnAccept.setAlpha(0.4f);
							fragment.mIsBlockNavigation = true;
						}
						
						fragment.onClick(arg0);
					}
			}
		});

		// Styled from the fragment's own action, while the choose and third buttons below take
		// their background from the action parameter.
		btnAccept.setupFromAction(fragment.getAction());

		// The choose button is optional in the layout; its icon is tinted with the ButtonText
		// colour using SRC_ATOP, which paints the colour only where the icon's pixels are opaque.
		if (btnChoose != null) {
			btnChoose.setBackground(GlobalHelper.getButtonBackgroundFromAction(action));
			btnChoose.getDrawable().setColorFilter(ColorManager.getAppColor(AppColor.ButtonText,fragment), PorterDuff.Mode.SRC_ATOP);
		}
		
		if (thirdButton != null) {
			thirdButton.setBackground(GlobalHelper.getButtonBackgroundFromAction(action));
			
			// Only an ImageView has a drawable to tint here; the skip button is a RoundButton, so
			// it gets the background only.
			if (thirdButton instanceof ImageView){
				((ImageView)thirdButton).getDrawable().setColorFilter(ColorManager.getAppColor(AppColor.ButtonText,fragment), PorterDuff.Mode.SRC_ATOP);
			}
			
		}

		// With no action the label keeps its layout value and no button-type layout is applied.
		if (action != null) {
			// Static messages show no continue button; setupExtraButtons also leaves the skip
			// button unattached for this type.
			if(action.getType().equals("staticmsg")){
				btnAccept.setVisibility(View.GONE);
			}

			// An empty button text falls back to the localized "continue" string, e.g. "" gives
			// getLocalizedString("continue").
			if(action.getButtonText().length()>0){
				btnAccept.setText(action.getButtonText());
			} else {
				btnAccept.setText(LocalizationSystem.getLocalizedString("continue"));
			}

			setupButtonTypes(action,holderView,fragment);

		}
	}

	/**
	 * These fragment types keep their scroll view's layout params and padding untouched when wide
	 * buttons are set up.
	 */
	private boolean isSpecialFragment(Fragment fragment){
		return fragment instanceof FragmentPlainText || fragment instanceof FragmentArticleView || fragment instanceof FragmentDayQuestions;
	}

	/**
	 * Sets up a full width layout for a single button with the given side and bottom margins.
	 * @param button
	 * @param sidesMargin
	 * @param bottomMargin
	 */
	public static void setup1WideButton(View button,int sidesMargin, int bottomMargin){

		// Width fills the parent and height is fixed at 65dp; the margins are already pixel
		// values, as callers pass dipToDevicePixels results.
		LinearLayout.LayoutParams paramsOneLL = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				GlobalHelper.dipToDevicePixels(65));

		paramsOneLL.leftMargin = sidesMargin;
		paramsOneLL.rightMargin = sidesMargin;
		paramsOneLL.bottomMargin = bottomMargin;

		button.setLayoutParams(paramsOneLL);
	}


	/**
	 * Width 0 with weight 1 on both sides splits the row into two equal halves; the 2dp inner
	 * margins leave a 4dp gap between the buttons, and sidesMargin is used for the outer sides and
	 * the bottom.
	 */
	public static void setup2WideButtons(View buttonLeft, View buttonRight, int sidesMargin){
		LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
				0,
				GlobalHelper.dipToDevicePixels(BUTTON_HEIGHT));

		paramsLeft.weight = 1;
		paramsLeft.rightMargin = GlobalHelper.dipToDevicePixels(2);
		paramsLeft.leftMargin = sidesMargin;
		paramsLeft.bottomMargin = sidesMargin;

		LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
				0,
				GlobalHelper.dipToDevicePixels(BUTTON_HEIGHT));

		paramsRight.weight = 1;
		paramsRight.leftMargin = GlobalHelper.dipToDevicePixels(2);
		paramsRight.rightMargin = sidesMargin;
		paramsRight.bottomMargin = sidesMargin;

		buttonLeft.setLayoutParams(paramsLeft);
		buttonRight.setLayoutParams(paramsRight);
	}


	/**
	 * Sets up button positioning and sizing for each button type (floating, wide, scrolling)
	 *
	 * @param action
	 * @param holderView
	 * @param fragment
	 */
	public void setupButtonTypes(ActionItem action, ViewGroup holderView, Fragment fragment){

		Logger.i("aetrace", "BTNTYPE fragment instance of " + fragment.getClass().getName());

		// Pins the buttons container to the bottom of rlayContent so floating buttons sit over the
		// scrolled content.
		final RelativeLayout.LayoutParams paramsFloatRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramsFloatRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Fixed 150dp widths keep the two floating buttons from stretching across the screen.
		final LinearLayout.LayoutParams paramsLeftFloat = new LinearLayout.LayoutParams(
				GlobalHelper.dipToDevicePixels(150),
				GlobalHelper.dipToDevicePixels(BUTTON_HEIGHT));

		paramsLeftFloat.rightMargin = GlobalHelper.dipToDevicePixels(2);
		paramsLeftFloat.bottomMargin = GlobalHelper.dipToDevicePixels(5);

		final LinearLayout.LayoutParams paramsRightFloat = new LinearLayout.LayoutParams(
				GlobalHelper.dipToDevicePixels(150),
				GlobalHelper.dipToDevicePixels(BUTTON_HEIGHT));

		paramsRightFloat.leftMargin = GlobalHelper.dipToDevicePixels(2);
		paramsRightFloat.bottomMargin = GlobalHelper.dipToDevicePixels(5);

		//article views do not use floating buttons, they are switched to wide
		if(action.getButtonType() == ActionItem.ButtonType.floating && fragment instanceof FragmentArticleView){
			Logger.w("aetrace","*** BTNTYPE setting button type to wide for FragmentArticleView");
			// This changes the action's config itself, so every later getButtonType call on this
			// action, including the checks below, sees wide.
			action.getActionConfig().setButton_type("wide");
		}

		//WIDE buttons buttons layouts sizes and margins
		if(action.getButtonType() == ActionItem.ButtonType.wide){

			Logger.i("aetrace","BTNTYPE llButtonsHolder: " + llButtonsHolder.getClass().getName());
			Logger.i("aetrace","BTNTYPE llButtonsHolder parent: " + llButtonsHolder.getParent().getClass().getName());

			Logger.i("aetrace","BTNTYPE wide buttons are always below scroll, setting layout params for them");

			// wide buttons are always below scroll, setting layout params for them

			if(scrollContent != null && ! isSpecialFragment(fragment)){
				// Anchoring the scroll view above the buttons container keeps content from being
				// covered by wide buttons; the cast requires the scroll view to sit in a
				// RelativeLayout.
				final RelativeLayout.LayoutParams paramsWideRL = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
				paramsWideRL.addRule(RelativeLayout.ABOVE,llButtonsContainer.getId());
				paramsWideRL.bottomMargin = GlobalHelper.dipToDevicePixels(5);
				scrollContent.setLayoutParams(paramsWideRL);
			}

			if(llMainScroll != null && ! isSpecialFragment(fragment)){
				llMainScroll.setPadding(0,0,0,0);
			}

			//if continue button is hidden only the choose button is laid out
			if(hideContinueButton){

				Logger.i("aetrace","BTNTYPE will setup wide choose button");

				if(btnChoose != null){
					setup1WideButton(btnChoose, 0,0);
				}

			} else if (hasThirdButton && btnChoose != null){

				Logger.i("aetrace","BTNTYPE will setup wide choose, third and continue buttons");

				//first button is always on a single line
				moveViewToParent(btnChoose,llButtons);
				moveViewToParent(thirdButton,llButtons2);
				moveViewToParent(btnAccept,llButtons2);

				setup1WideButton(btnChoose, 0, GlobalHelper.dipToDevicePixels(4));
				setup2WideButtons(thirdButton, btnAccept, 0);

			} else if (btnChoose != null){
				Logger.i("aetrace","BTNTYPE will setup wide choose and continue buttons");

				moveViewToParent(btnChoose,llButtons);
				moveViewToParent(btnAccept,llButtons);

				setup2WideButtons(btnChoose, btnAccept, 0);

			} else if (thirdButton != null){

				moveViewToParent(thirdButton,llButtons);
				moveViewToParent(btnAccept,llButtons);

				setup2WideButtons(thirdButton, btnAccept, 0);
			}else {
				Logger.i("aetrace","BTNTYPE will setup wide continue button");
				setup1WideButton(btnAccept, 0, 0);
			}

		} else if (action.getButtonType() == ActionItem.ButtonType.scrolling){

			Logger.i("aetrace", "BTNTYPE will setup scrolling buttons, moving buttons holder inside the scroller");

			//scrolling buttons work only with scroller parent

			if(llCenteredScroll != null && llMainScroll != null){

				// Padding is cleared so the moved buttons line up with the scrolled content.
				llButtonsHolder.setPadding(0, 0, 0, 0);
				llMainScroll.setPadding(0,0,0,0);

				//buttons container must be moved into the scroller so content is scrolled along with it
				moveViewToParent(llButtonsContainer,llCenteredScroll);
			} else {
				// Only logged; the buttons stay where the layout put them.
				Logger.e("aetrace", "Invalid action - its missing main scroll element");
			}
		} else if (action.getButtonType() == ActionItem.ButtonType.floating){

			// addView appends, so moving the scroll view first and then the container puts the
			// container last and draws it above the content.
			moveViewToParent(scrollContent, rlayContent);
			moveViewToParent(llButtonsContainer, rlayContent);

			llButtonsContainer.setLayoutParams(paramsFloatRL);

			// Without a skip button the continue button keeps its layout params from the XML.
			if(thirdButton != null){
				Logger.i("aetrace","BTNTYPE floating continue and skip should be on the same line");

				moveViewToParent(thirdButton,llButtons2);
				moveViewToParent(btnAccept,llButtons2);

				thirdButton.setLayoutParams(paramsLeftFloat);
				btnAccept.setLayoutParams(paramsRightFloat);
			}
		}
	}

	/**
	 * Nothing moves when the view has no current parent or newParent is null; otherwise the view
	 * is removed first, because Android refuses to add a view that still has a parent, and
	 * appended as the last child.
	 */
	private void moveViewToParent(View view, ViewGroup newParent){
		if(view != null)
		{
			ViewGroup oldParent = (ViewGroup)view.getParent();

			if(oldParent != null && newParent != null) {
				Logger.i("aetrace","BTNTYPE moving " + view.getClass().getName() + " from " + oldParent.getClass().getName() + " to " + newParent.getClass().getName());

				if(oldParent != null){
					oldParent.removeView(view);
				}

				newParent.addView(view);
			} else {
				Logger.i("aetrace","BTNTYPE will not move anything, missing old or new parent!!!");
			}
		}
	}


	/**
	 * Handles creating extra buttons (anything that isn't continue button) - creates views and
	 * updates views based on button types. For now we only create "SKIP" button
	 */
	public void setupExtraButtons(final FragmentMain fragmentMain){
		// No extra buttons are created when mLoadedAction is null.
		if(mLoadedAction != null && mLoadedAction.getActionConfig().hasSkipAction()){
			// Set before the skip button is created, from the config alone.
			hasThirdButton = true;

			btnSkip = ContinueButtonView.createSkipButton(fragmentMain);
			thirdButton = btnSkip;

			// For static messages the skip button is created but never attached, so later
			// moveViewToParent calls on it find no parent and leave it detached.
			if(!mLoadedAction.getType().equals("staticmsg")){
				llButtons2.addView(btnSkip);
			}
		}
	}

	/**
	 * Creates skip button
	 * @param fragment
	 * @return
	 */
	public static RoundButton createSkipButton(final FragmentMain fragment){

		RoundButton btnSkip;

		// The button needs the activity as its Context; a fragment without an activity gets null.
		if (fragment != null && fragment.getActivity() != null){

			btnSkip = new RoundButton(fragment.getActivity());
			final int padding = GlobalHelper.dipToDevicePixels(10);
			btnSkip.setPadding(padding, padding, padding, padding);
			btnSkip.setText(LocalizationSystem.getLocalizedString("skip"));
			btnSkip.setupFromAction(fragment.getAction());

			btnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Uses the same flag as the continue button: the first tap blocks navigation
					// and starts the skip task, later taps do nothing. THREAD_POOL_EXECUTOR runs
					// it alongside other AsyncTasks rather than queuing it on the serial default
					// executor.
					if(!fragment.mIsBlockNavigation){
						fragment.mIsBlockNavigation = true;
						new FragmentMain.SkipActionTask(fragment.mBranchForAction, fragment.getAction(), fragment).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

		} else {
			btnSkip = null;
		}

		return btnSkip;
	}

}
