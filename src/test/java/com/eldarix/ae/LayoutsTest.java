/*
 * Inflates each layout named in LAYOUTS and checks every view its spec lists, both that the view
 * is found and that it is of the listed class. Each spec is split at its first colon into the
 * layout name and whitespace-separated entries. An entry either checks the root class, finds a
 * view by id (optionally inside an ancestor given after '@'), or finds one by tag. viewClass turns
 * the spec's short class names into classes, and id turns resource names into ids, failing the
 * test on any name the app's resources lack. Each layout is inflated in a context themed with the
 * app's theme.
 */
package com.eldarix.ae;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Every layout the code inflates (percent_params is only read, for its root's attributes) inflates,
 * and holds each view the code looks up in it, of the class the code casts it to.
 * Spec: "layout: ^RootClass id=Class id=Class@ancestorId #tag=Class"; "h." is com.eldarix.ae.helpers,
 * "v." com.eldarix.ae.Views, a bare name android.widget or android.view.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** The continue-button block that ContinueButtonView rearranges. */
    private static final String BUTTONS = " ^RelativeLayout rlayContent=RelativeLayout llButtonsContainer=LinearLayout"
            + " llButtonsHolder=LinearLayout llButtons=LinearLayout llButtonsSecond=LinearLayout btnAccept=h.RoundButton"
            + " progressBar=ProgressBar";
    /**
     * The scroll body shared by the layouts that scroll their content, appended after BUTTONS in
     * their specs.
     */
    private static final String SCROLL = " scrollContent=ScrollView llCenteredScroll=LinearLayout llMainScroll=LinearLayout";
    /**
     * The common part of the collect and drag-words layouts: BUTTONS' root check and ids, the
     * scroll body, and the image and description views. Each piece starts with a space, so
     * concatenations still split into separate entries.
     */
    private static final String COLLECT = BUTTONS + SCROLL + " imgPlainImage=ImageView tvDescription=h.WebTextView";

    /**
     * One spec per layout: its name, a colon, then entries. "^Class" checks the root; "id=Class"
     * looks up by id; "id=Class@ancestor" looks up inside the view with that id; "#tag=Class"
     * looks up by tag. An id listed twice, as progressBar in fragment_dayquestions, is simply
     * checked twice.
     */
    private static final String[] LAYOUTS = {
            "activity_init: loadImage=h.TopCropImage",
            "activity_splashscreen: loadImage=h.TopCropImage",
            "activity_login: rlLogin=RelativeLayout edit_username=EditText edit_password=EditText btnLogin=Button"
                    + " imgTop=ImageView imgBackground=h.FitToWidthImageView progressBar=ProgressBar line1=TextView"
                    + " line2=TextView line3=TextView weblink1=TextView weblink2=TextView weblink3=TextView",
            "activity_main: ^android.support.v4.widget.DrawerLayout viewPagerContainer=LinearLayout"
                    + " pager=android.support.v4.view.SmoothScrollViewPager indicator=com.viewpagerindicator.UnderlinePageIndicator"
                    + " navigator=RelativeLayout navLeft=ImageView navRight=ImageView navText=TextView rlayDrawer=RelativeLayout"
                    + " imgMenuTitle=ImageView imgSound=ImageView list_container=View lvMenu=ListView"
                    + " side_menu_fragment_container=ViewGroup",
            "actionbar_default: ^ViewGroup imgPrimaryPoints=ImageView imgBonusPoints=ImageView imgBackwardPoints=ImageView"
                    + " tvActionbarTitle=TextView menuButton=ImageView tvPrimaryPoints=TextView tvBonusPoints=TextView"
                    + " tsBackwardPoints=TextSwitcher",
            "activity_fullscreen_video: videoTop=VideoView",
            "fragment_mainpage: ^RelativeLayout fragment_mainpage_swipe_refresh_layout=android.support.v4.widget.SwipeRefreshLayout"
                    + " lvHome=ListView progressBar=ProgressBar",
            "fragment_article_view:" + BUTTONS + " llHeader=LinearLayout llFooter=LinearLayout"
                    + " swipe_card_holder=v.SwipeStack.SwipeCardHolderView"
                    + " swipe_refresh_layout=android.support.v4.widget.SwipeRefreshLayout@swipe_card_holder"
                    + " overlay=v.LayoutViewGroup photoViewFullScreen=uk.co.senab.photoview.PhotoView",
            "article_scroll: ^v.ArticleScrollView.ArticleScrollView" + SCROLL,
            "article_list: ^v.ArticleListView.AEListView",
            "article_msg_html: tvText=h.WebTextView",
            "article_video: ^LinearLayout vvArticle=h.FitToWidthVideoView pbArticleVideo=ProgressBar",
            "component_timer: tvHours1=TextView",
            "article_field_text: ^v.AEEditText",
            "article_field_list: ^v.AEFieldListContainer city=antistatic.spinnerwheel.WheelVerticalView llFieldList=LinearLayout",
            "custom_marker_view: rlayContainer=ViewGroup",
            "dialog_picture: btn_gallery=Button btn_camera=Button",
            "fragment_plain_text:" + BUTTONS + SCROLL + " imgPlainImage=ImageView videoTop=h.FitToWidthVideoView"
                    + " progressBarVideo=ProgressBar webView=h.WebTextView tvSubject=TextView",
            "fragment_web_controller: ^RelativeLayout webViewPage=android.webkit.WebView progressBar=ProgressBar",
            "fragment_collect_list:" + COLLECT + " llCollectList=LinearLayout",
            "collect_list_item: ^TextView",
            "fragment_collect_picture:" + COLLECT + " btnChoose1=ImageView imgPreview1=ImageView",
            "fragment_collect_sound:" + COLLECT + " btnChoose1=ImageView videoPreview1=VideoView",
            "fragment_collect_video:" + COLLECT + " btnChoose1=ImageView videoPreview1=VideoView",
            "fragment_collect_textarea:" + COLLECT + " textArea1=EditText llEditText=LinearLayout",
            "fragment_collect_text_field:" + COLLECT + " editText1=EditText llEditText=LinearLayout",
            "fragment_dragwords:" + COLLECT + " flPlot=h.DragPlotControl flCells=h.FlowLayout frmDrag=h.FrameLayoutDraggable"
                    + " horizontalScroll=h.HorizontalScrollView3D",
            "fragment_dragwords_old:" + COLLECT + " flPlot=h.DragPlotControl flCells=h.FlowLayout frmDrag=h.FrameLayoutDraggable",
            "fragment_dayquestions: ^RelativeLayout videoTop=h.FitToWidthVideoView progressBarVideo=ProgressBar"
                    + " scrollContent=ScrollView imgPlainImage=ImageView webView=h.WebTextView llacAnswers=LinearLayout"
                    + " btnAccept=Button llButtons=LinearLayout progressBar=ProgressBar",
            "answers_control_list: ^h.AnswersControlList",
            "answers_control_grid: ^h.AnswersControlGrid",
            "cell_answer: rlayAnswerContent=RelativeLayout tvAnswer=TextView imgAnswer=h.FitToWidthImageView",
            "cell_two_answer: rlayAnswerContentLeft=RelativeLayout rlayAnswerContentRight=RelativeLayout"
                    + " tvAnswerLeft=TextView tvAnswerRight=TextView imgAnswerLeft=h.FitToWidthImageView"
                    + " imgAnswerRight=h.FitToWidthImageView",
            "fragment_media_feed:" + BUTTONS + SCROLL + " llMediaList=LinearLayout imgPlainImage=ImageView"
                    + " videoTop=h.FitToWidthVideoView tvDescription=h.WebTextView tvSubject=TextView llVideoPlayer=LinearLayout"
                    + " tvMediaTitle=TextView videoMediaFeed=h.FitToWidthVideoView",
            "media_list_item: ^LinearLayout tvTitle=TextView tvDate=TextView imgThumb=h.FitToWidthImageView",
            "fragment_numbers_show:" + BUTTONS + SCROLL + " tvNumbers=TextView tvDescription=TextView",
            "fragment_numbers_pad: ^RelativeLayout tvDescription=TextView llayPlot=LinearLayout progressBar=ProgressBar"
                    + " #0=h.RoundButton #1=h.RoundButton #2=h.RoundButton #3=h.RoundButton #4=h.RoundButton"
                    + " #5=h.RoundButton #6=h.RoundButton #7=h.RoundButton #8=h.RoundButton #9=h.RoundButton",
            "cell_menu: imgMenu=ImageView tvMenu=TextView",
            "cell_home_image: imgBranch=h.FitToWidthImageView progressBarImage=ProgressBar",
            "cell_home_branch: rlayBranchContainer=RelativeLayout tvBranchName=TextView imgBranch=ImageView",
            "dot_menu: ^LinearLayout",
            "dot_menu_item_button: ^LinearLayout dotMenuItemIcon=ImageView dotMenuItemText=TextView",
            "dot_menu_item_audio: ^LinearLayout imgPlay=ImageView sbProgress=SeekBar sbVolume=SeekBar tvSong=TextView"
                    + " tvStartTime=TextView tvEndTime=TextView",
            "license_error_dialog: tvDescription=TextView btnRetry=Button btnCloseApp=Button",
            "fragment_select_address: dialogView=View tvClose=View llSelectAddress=LinearLayout"
                    + " autocomplete_places=AutoCompleteTextView ivClearText=View progress=ProgressBar line=View",
            "address_item: tvPrimaryText=TextView tvSecondaryText=TextView line=View",
            "select_year_dialog: rvYears=android.support.v7.widget.RecyclerView",
            "select_years_item: tvYear=TextView",
    };

    /**
     * Resolves prefixes first: "h.RoundButton" becomes com.eldarix.ae.helpers.RoundButton, and
     * "v.SwipeStack.SwipeCardHolderView" becomes
     * com.eldarix.ae.Views.SwipeStack.SwipeCardHolderView. Class.forName reads every dot as a
     * package separator, so a nested class cannot be named this way. Any other dotted name is
     * taken as a full class name.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.startsWith("h.")) {
            return Class.forName("com.eldarix.ae.helpers." + name.substring(2));
        } else if (name.startsWith("v.")) {
            return Class.forName("com.eldarix.ae.Views." + name.substring(2));
        } else if (name.contains(".")) {
            return Class.forName(name);
        }
        // A bare name is tried in android.widget and then in android.view: "ProgressBar" is found
        // in the first, "View" and "ViewGroup" only in the second.
        try {
            return Class.forName("android.widget." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName("android.view." + name);
        }
    }

    private static int id(String type, String name) {
        // getIdentifier returns 0 for a name the app's resources lack, which the assertion turns
        // into a failure naming the type and name.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.eldarix.ae");
        assertTrue(type + " " + name + " is missing", id != 0);
        return id;
    }

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUpOfTheirClasses() throws Exception {
        // Inflating through a ContextThemeWrapper with AppTheme builds the views with the app
        // theme's attributes rather than the bare application context.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

        for (String spec : LAYOUTS) {
            // The layout name is everything before the first colon, e.g. "activity_init" from
            // "activity_init: loadImage=h.TopCropImage".
            String layout = spec.substring(0, spec.indexOf(':'));
            // component_timer is a <merge> that TimerControl inflates into itself
            FrameLayout parent = new FrameLayout(inflater.getContext());
            // With attachToRoot true, inflate returns the parent FrameLayout, so the merge's
            // children are searched inside it. Otherwise inflate returns the layout's own root,
            // and the parent only supplies layout params.
            View root = "component_timer".equals(layout) ? inflater.inflate(id("layout", layout), parent, true)
                    : inflater.inflate(id("layout", layout), parent, false);

            // Trimming and splitting on runs of whitespace keeps the spaces that lead the BUTTONS,
            // SCROLL and COLLECT pieces from producing empty entries.
            for (String entry : spec.substring(spec.indexOf(':') + 1).trim().split("\\s+")) {
                // For "#3=h.RoundButton", what is "#3" and cls is "h.RoundButton". For
                // "^RelativeLayout", what is "^" and cls is everything after the caret.
                String what = entry.startsWith("^") ? "^" : entry.substring(0, entry.indexOf('='));
                String cls = entry.substring(what.equals("^") ? 1 : entry.indexOf('=') + 1);
                View scope = root;
                // The ancestor is looked up from the root, so an id that repeats elsewhere in the
                // layout is checked where it sits under that ancestor. For example,
                // swipe_refresh_layout is checked under swipe_card_holder.
                if (cls.contains("@")) {
                    scope = root.findViewById(id("id", cls.substring(cls.indexOf('@') + 1)));
                    cls = cls.substring(0, cls.indexOf('@'));
                }

                // Root entries check the inflated view itself. Tag entries match the string after
                // '#' with findViewWithTag. All others are looked up by resource id within the
                // scope.
                View view = what.equals("^") ? root
                        : what.startsWith("#") ? scope.findViewWithTag(what.substring(1))
                        : scope.findViewById(id("id", what));
                // Failing here, before view.getClass() in the next message, reports a missing view
                // by name instead of throwing a NullPointerException.
                if (view == null) {
                    fail(layout + ": no " + what);
                }
                // isInstance lets a subclass of the listed class pass, as the code's casts would.
                assertTrue(layout + ": " + what + " is a " + view.getClass().getName() + ", not a " + cls,
                        viewClass(cls).isInstance(view));
                if (what.startsWith("#")) {
                    // the numbers pad reads the digit from the button's text
                    assertEquals(layout, what.substring(1), ((TextView) view).getText().toString());
                }
            }
        }
    }
}
