/*
 * Holds one node of a screen layout tree decoded from JSON by Gson, with one class covering every
 * kind of view the layout can contain. Most settings arrive as raw strings and are converted only
 * when read: GlobalHelper turns them into flags, numbers, pixels or dates, and ColorManager turns
 * them into colors. Child nodes sit in per-kind lists that getChildren chooses between by type.
 * Transient fields hold runtime state: the view currently showing this node, swipe and lazy flags,
 * and a free-form state map. The show_selected flag, flipped by changeSelectedState, switches
 * getContent and getOnclick to their selected variants.
 */
package com.eldarix.ae.models;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.eldarix.ae.Views.FrameWrapper;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleViewItem {

    /**
     * Runtime lazy flag, combined with the JSON lazy value in isLazy; being transient, Gson's
     * default settings neither read nor write it.
     */
    public transient boolean lazyRow;
    public String lazy;

    public DivLayout layout;
    public String div_id;
    private String style;
    /**
     * Free-form per-node state kept only at runtime and excluded from JSON like the other
     * transient fields.
     */
    public transient Map<String,Object> viewState;
    /**
     * Held weakly so this model does not keep a view alive after the UI drops it; see getViewInUi.
     */
    private transient WeakReference<View> viewInUi;
    public transient boolean itemWasSwiped = false;
    private Type type;
    private String id;
    private String variable;
    private String variable2;
    private String content;
    private String loop;
    private String autostart;
    private String showplayer;
    private String hint;
    public String prevswipeid;
    public String leftswipeid;
    public String rightswipeid;
    public String upswipeid;
    public String downswipeid;
    public String backswipeid;

    /**
     * The JSON key is selection_style; the other SelectionStyle fields use their field names as
     * keys.
     */
    @SerializedName("selection_style")
    private SelectionStyle selectionStyle;
    private SelectionStyle header_style;
    private SelectionStyle weekend_style;
    private SelectionStyle weekdays_style;
    private SelectionStyle today_style;
    private String date;
    private String min_date;
    private String max_date;
    private String active_color;
    private String inactive_color;

    public String show_loader;
    public String topbar_title;

    private StyleItem style_content;
    private StyleItem merged_style;
    private MainMenu menu_content;
    /**
     * Child lists per container kind; getChildren chooses which one applies.
     */
    private ArrayList<ArticleViewItem> row_content;
    private ArrayList<ArticleViewItem> column_content;
    private ArrayList<ArticleViewItem> swipe_content;
    private ArrayList<ArticleViewItem> items;
    private ArticleTransition transition;

    public List<MpChart> sets;
    public List<HashMap<String,String>> suggestions;

    public ArrayList<ArticleViewItem> swipe_back_content;
    public ArrayList<ArticleViewItem> swipe_right;
    public ArticleViewItem token_placeholder;

    private String value;
    private String value2;

    private String animation_type;

    private String min_range;
    private String max_range;
    private String position;
    private String zoom;
    public String no_zoom;
    private String map_type;
    private String scrollable;
    private String static_map;

    private String track_image;
    private String track_color;
    private String progress_image;
    private String progress_color;
    private String progress_color2;
    private String text_content;

    private String thumb_zoom;
    private String thumb_height;
    private String track_height;
    private String tooltip_color;

    private String tooltip_prefix;
    private String tooltip_suffix;
    public String input_type;
    private String disable_keypad_select;
    private String disable_keypad_scroll;

    private Visibility visibility;
    private String visibility_delay;
    public String autohide;
    private String remember_position;
    private String preserve_position;

    private ArrayList<MainMenuItem> onclick;
    private ArrayList<MainMenuItem> selected_onclick;
    private String onclick_color;
    private String tap_image;
    private String tap_to_open;
    private String show_selected;
    private String ad_size;
    private String next_page_id;
    private String add_on_top;
    private String submit_menu_id;
    private String submit_on_entry;
    private String filter_on_entry;
    private String update_on_entry;
    private String animation_duration;

    @SerializedName("selected_state")
    private ViewItemState selectedState;

    @SerializedName("thumb_color")
    private String thumbColor;

    @SerializedName("thumb_image")
    private String thumbImage;
    @SerializedName("min_value")
    private String minValue;
    @SerializedName("max_value")
    private String maxValue;
    private String step;
    private String right_track_color;
    private String left_track_color;
    public String selected_content;

    public String filter;
    public String autocorrect;
    private String timer_id;
    public String click_hilite;

    private String activation;
    private String dynamic;
    private String dynamic_content;
    private List<List<String>> dynamic_android;
    private String async_dynamic_content;
    public String date_format;
    public String no_values;
    private String animate;
    private String hide_tooltip;

    public ArticleViewItem floating_hint;
    public ArticleViewItem suggestions_placeholder;

    public ArticleViewItem hint_placeholder;
    public ArticleViewItem placeholder;
    public ArrayList<MainMenuItem> onselect;
    private ArrayList<String> other_variables;
    private String hide_when_swiping;
    public String selected_transition;
    private String disable_fit_bounds;

    @SerializedName("suggestions_update_method")
    private String suggestionsUpdateMethod;
    public String stack_sets;
    private List<HashMap<String,Integer>> limits;
    private String listbranches_on_change;

    public List<String> x_names;
    public ArrayList<HashMap<String,String>> data;

    private String swipe_id;
    public ArrayList<ArticleViewItem> overlay;
    public ArticleViewItem overlay_left;
    public ArticleViewItem overlay_right;
    public ArticleViewItem overlay_up;
    public ArticleViewItem overlay_down;

    /**
     * No-argument constructor used when building an empty node.
     */
    public ArticleViewItem() {}

    /**
     * Builds a plain-message node whose content is the given text, so an error can be shown
     * through the same rendering path as normal content.
     */
    public static ArticleViewItem createErrorType(String text) {
        ArticleViewItem error = new ArticleViewItem();
        error.type = Type.msg_plain;
        error.content = text;
        return error;
    }

    /**
     * Builds a node in code with an inline style; every other field stays null until set.
     */
    public ArticleViewItem(Type type, StyleItem style_content) {
        this.type = type;
        this.style_content = style_content;
    }

    public boolean hideWhenSwiping() {
        return GlobalHelper.getBoolean(hide_when_swiping);
    }
    public ArticleTransition getTransition() {
        return transition;
    }


    public boolean isStaticMap() {
        return GlobalHelper.getBoolean(static_map);
    }

    /**
     * JSON names with hyphens, such as "field-text", map to underscore constants through
     * SerializedName; the other constants match their own names. A node with no type is reported
     * as unknown by getType.
     */
    public enum Type {
        @SerializedName("msg-plain") msg_plain,
        @SerializedName("rich-text") rich_text,
        @SerializedName("wrap-row") wrap_row,
        @SerializedName("msg-html") msg_html,
        image,
        video,
        button,
        webview,
        menu,
        @SerializedName("field-text") field_text,
        @SerializedName("field-password") field_password,
        @SerializedName("field-textview") field_textview,
        @SerializedName("field-list") field_list,
        @SerializedName("field-upload-image") field_upload_image,
        @SerializedName("field-upload-video") field_upload_video,
        @SerializedName("field-upload-sound") field_upload_sound,
        @SerializedName("field-checkbox") field_checkbox,
        row,
        column,
        swipe,
        @SerializedName("swipe-navigation") swipe_navigation,
        progress,
        @SerializedName("infinite-scroll") infinite_scroll,
        swipestack,
        ad,
        loader,
        unknown,
        timer,
        slider,
        toggle,
        div,
        calendar,
        map,
        gallery,
        @SerializedName("chart-line") chart_line,
        @SerializedName("chart-bar") chart_bar,
        @SerializedName("chart-pie") chart_pie,
        @SerializedName("stripe-input") stripe_input,
        @SerializedName("ring-progress") ring_progress,
        list
    }

    /**
     * Hidden, OnLoading and Delay read the lowercase JSON strings "hidden", "onloading" and
     * "delay", while Always must be spelled as its constant name; a missing value reads as Always.
     */
    public enum Visibility {
        Always,
        @SerializedName("onloading") OnLoading,
        @SerializedName("delay") Delay,
        @SerializedName("hidden") Hidden
    }

    public ArrayList<AEMapMarker> getMarkers() {
        return markers;
    }

    private ArrayList<AEMapMarker> markers;

    public String getPosition() {
        return position;
    }

    public String getMap_type() {
        return map_type;
    }

    /**
     * Zoom is kept as text and converted on each call through GlobalHelper.toInt.
     */
    public int getZoom() {
        return GlobalHelper.toInt(zoom);
    }

    /**
     * Returns a boxed Integer from ColorManager.parseColorOrNull, so callers must handle null; the
     * other color getters work the same way.
     */
    public Integer getOnClickColor() { return ColorManager.parseColorOrNull(onclick_color); }

    public boolean hasDynamicContent() {
        return GlobalHelper.getBoolean(dynamic_content);
    }
    public boolean hasAsyncDynamicContent() {
        return GlobalHelper.getBoolean(async_dynamic_content);
    }

    /**
     * Flips show_selected between "1" and "0". If GlobalHelper.getBoolean treats "1" as true, a
     * call on an unselected node makes getContent return selected_content and getOnclick return
     * selected_onclick, wherever those are set.
     */
    public void changeSelectedState() {
        if(GlobalHelper.getBoolean(show_selected)) {
            show_selected = "0";
        } else {
            show_selected = "1";
        }
    }
    public boolean disableBounds() {
        return GlobalHelper.getBoolean(disable_fit_bounds);
    }

    public Integer getInactive_color() {
        return ColorManager.parseColorOrNull(inactive_color);
    }

    public Integer getActive_color() {
        return ColorManager.parseColorOrNull(active_color);
    }

    public String getAnimation_type() {
        return GlobalHelper.getStringOrEmpty(animation_type);
    }

    public int getMax_range() {
        return GlobalHelper.toInt(max_range);
    }

    public int getMin_range() {
        return GlobalHelper.toInt(min_range);
    }

    public String getTooltip_suffix() {
        return tooltip_suffix == null ? "" : tooltip_suffix;
    }

    public String getTooltip_prefix() {
        return tooltip_prefix == null ? "" : tooltip_prefix;
    }

    /**
     * A null thumb_zoom gives 1. Otherwise the parsed value is capped at 1.5: if toFloat yields
     * 2.0 the result is 1.5, and if it yields 1.2 the result is 1.2. The string is parsed twice,
     * once for the test and once for the result.
     */
    public Float getThumb_zoom() {
        return thumb_zoom == null ? 1f : GlobalHelper.toFloat(thumb_zoom) > 1.5f ? 1.5f : GlobalHelper.toFloat(thumb_zoom);
    }

    public Integer getTooltip_color() {
        return ColorManager.parseColorOrNull(tooltip_color);
    }

    public boolean shouldHide_tooltip() {
        return GlobalHelper.getBoolean(hide_tooltip);
    }

    /**
     * A missing visibility falls back to Always, so callers never get null.
     */
    public Visibility getVisibility() {
        return visibility == null ? Visibility.Always : visibility;
    }

    public float getVisibility_delay() {
        return GlobalHelper.toFloat(visibility_delay);
    }

    /**
     * Falls back to unknown when no type was set. getChildren reads the raw field instead, so a
     * null type takes its items-or-swipe branch.
     */
    public Type getType() {
        return type == null ? Type.unknown : type;
    }

    public String getTimerId() {
        return GlobalHelper.getStringOrEmpty(timer_id);
    }

    public String getVariable() {
        return variable == null ? "" : variable;
    }

    public String getVariable2() {
        return variable2 == null ? "" : variable2;
    }

    public boolean hasOtherVariables() {
        return other_variables != null;
    }

    /**
     * Returns false when the JSON gave no other_variables list, so callers can test membership
     * without a null check; the lookup uses List.contains, which compares with equals.
     */
    public boolean otherVariablesContains(String variable) {
        if(other_variables == null) {
            return false;
        }

        return other_variables.contains(variable);
    }

    /**
     * Returns selected_content only while show_selected is true and selected_content is present;
     * otherwise returns content, with null read as "".
     */
    public String getContent() {
        return GlobalHelper.getBoolean(show_selected) && selected_content != null ? selected_content : content == null ? "" : content;
    }

    public float getProgressContent() {
        return GlobalHelper.toFloat(content);
    }

    public boolean getLoop() {
        return GlobalHelper.getBoolean(loop);
    }

    public boolean getAutostart() {
        return GlobalHelper.getBoolean(autostart);
    }

    public boolean getShowplayer() {
        return GlobalHelper.getBoolean(showplayer);
    }

    public String getHint() {
        return hint == null ? "" : hint;
    }

    public MainMenu getMenu_content() {
        return menu_content;
    }

    /**
     * Prefers the inline style_content. If that is absent, it looks up the named style in the
     * application's style table. If both are missing, it returns a fresh empty StyleItem, so the
     * result is never null.
     */
    public StyleItem getStyleOrStyleContent() {
        StyleItem res = style_content;
        if (res == null && style != null) {
            res = AppData.getApplicationSettings().getStyles().findStyleByName(style);
        }
        if(res == null) {
            res = new StyleItem(); //we'll return empty style instead null
        }
        return res;
    }
    /**
     * Uses the style of the active selected state when there is one, else this node's own style,
     * then merges it with its parent styles through getStyleMergedWithParents.
     */
    public StyleItem getFinalStyle() {
        return (getActiveState() != null ? getActiveState().getStyleOrStyleContent() : getStyleOrStyleContent()).getStyleMergedWithParents();
    }
    /**
     * Returns selectedState only when it exists and reports itself active; otherwise returns null.
     */
    public ViewItemState getActiveState() {
        return selectedState != null && selectedState.isActive() ? selectedState : null;
    }

    public ArrayList<ArticleViewItem> getRowContent() {
        return row_content;
    }

    public ArrayList<ArticleViewItem> getColumnContent() {
        return column_content;
    }

    public ArrayList<ArticleViewItem> getSwipeContent() {
        return swipe_content;
    }

    public ArrayList<ArticleViewItem> getItems() {
        return items;
    }

    /**
     * A row returns row_content and a column returns column_content, even if that list is null.
     * Any other type returns items when present, else swipe_content, which may also be null.
     */
    public ArrayList<ArticleViewItem> getChildren() {
        return type == Type.row ? row_content :
                type == Type.column ? column_content :
                        (items != null ? items :
                                swipe_content != null ? swipe_content : null);
    }

    public String getProgressImage() {
        return progress_image == null ? "" : progress_image;
    }

    public String getTrackImage() {
        return track_image == null ? "" : track_image;
    }

    public String getTextContent() {
        return text_content == null ? "" : text_content;
    }

    public Integer getTrackColor() { return ColorManager.parseColorOrNull(track_color); }

    public Integer getProgressColor() {
        return ColorManager.parseColorOrNull(progress_color);
    }
    public Integer getProgressColor2() {
        return ColorManager.parseColorOrNull(progress_color2);
    }

    /**
     * Uses selected_onclick only when it exists and show_selected is true; otherwise falls back to
     * onclick, which may be null.
     */
    public ArrayList<MainMenuItem> getOnclick() {
        return selected_onclick != null && GlobalHelper.getBoolean(show_selected) ? selected_onclick : onclick;
    }

    /**
     * A tap_image longer than four characters turns tap-to-open on whatever tap_to_open says; a
     * shorter or missing image leaves the flag to decide.
     */
    public boolean getTapToOpen() {
        if (tap_image != null && tap_image.length() > 4) {
            return true;
        }

        return GlobalHelper.getBoolean(tap_to_open);
    }
    public String getTapImage() {
        return tap_image;
    }

    public String getAdSize() {
        return GlobalHelper.getStringOrEmpty(ad_size);
    }

    public int getNextPageId() {
        return GlobalHelper.toInt(next_page_id);
    }

    public boolean addOnTop() {
        return GlobalHelper.getBoolean(add_on_top);
    }

    /**
     * Serializes this node, with its nested children, through the shared Gson from
     * JsonParseHelper; Gson's default settings omit transient fields.
     */
    public String getJson() {
        Gson gson = JsonParseHelper.getGson();
        return gson.toJson(this);
    }

    /**
     * Checks the directions in the fixed order left, right, up, down and returns the first
     * non-empty id. TextUtils.isEmpty treats null and "" alike. It returns null when all four are
     * empty.
     */
    public String getFirstSwipeId() {
        if (!android.text.TextUtils.isEmpty(leftswipeid)) {
            return leftswipeid;
        }
        if (!android.text.TextUtils.isEmpty(rightswipeid)) {
            return rightswipeid;
        }
        if (!android.text.TextUtils.isEmpty(upswipeid)) {
            return upswipeid;
        }
        if (!android.text.TextUtils.isEmpty(downswipeid)) {
            return downswipeid;
        }
        return null;
    }

    public String getId() {
        return GlobalHelper.getStringOrEmpty(id);
    }

    public String getSwipe_id() {
        return GlobalHelper.getStringOrEmpty(swipe_id);
    }

    /**
     * Returns null when no view was ever set or the view has been garbage-collected.
     */
    public View getViewInUi() {
        View res = viewInUi != null ? viewInUi.get() : null;
        return res;
    }

    /**
     * When the stored view is a FrameLayout container, returns the first child inside it instead.
     * ViewGroup.getChildAt returns null for an empty container.
     */
    public View getDataViewInUi() {
        View viewInUi = getViewInUi();
        if (viewInUi != null) {
            Class clazz = viewInUi.getClass();
            // Compares the exact class, so FrameLayout subclasses other than FrameWrapper are
            // returned as they are, without unwrapping.
            if (clazz == FrameLayout.class || viewInUi instanceof FrameWrapper) {
                View unpackedView = ((FrameLayout) viewInUi).getChildAt(0);
                return unpackedView;
            }
        }
        return viewInUi;
    }

    /**
     * Replaces any earlier reference; passing null makes getViewInUi return null.
     */
    public void setViewInUi(View value) {
        viewInUi = new WeakReference<>(value);
    }

    public boolean getRememberPosition() {
        return GlobalHelper.getBoolean(remember_position);
    }

    public boolean getPreservePosition() {
        return GlobalHelper.getBoolean(preserve_position);
    }

    /**
     * Case-sensitive exact match on "nudge".
     */
    public boolean hasNudgeAnimation() {
        return "nudge".equals(animate);
    }

    public String getValue() {
        return value;
    }
    public void setValue(String v) {
        value = v;
    }
    /**
     * Both int getters convert the raw value strings on each call through GlobalHelper.toInt.
     */
    public int getIntValue() {
        return GlobalHelper.toInt(value);
    }
    public int getIntValue2() {
        return GlobalHelper.toInt(value2);
    }

    public String getSubmit_menu_id() {
        return GlobalHelper.getStringOrEmpty(submit_menu_id);
    }

    public boolean getSubmit_on_entry() {
        return GlobalHelper.getBoolean(submit_on_entry);
    }
    public boolean getFilter_on_entry() {
        return GlobalHelper.getBoolean(filter_on_entry);
    }
    public boolean getUpdate_on_entry() {
        return GlobalHelper.getBoolean(update_on_entry);
    }

    public ViewItemState getSelectedState() {
        return selectedState;
    }

    public int getMinValue() {
        return GlobalHelper.toInt(minValue);
    }

    public int getMaxValue() {
        return GlobalHelper.toInt(maxValue);
    }

    public int getStep() {
        return GlobalHelper.toInt(step);
    }

    public String getRightTrackColor() {
        return right_track_color;
    }

    public String getLeftTrackColor() {
        return left_track_color;
    }

    public Integer getThumbColor() {
        return ColorManager.parseColorOrNull(thumbColor);
    }

    /**
     * Converts the raw thumb_height through GlobalHelper.toPixels; getTrackHeight does the same
     * for track_height.
     */
    public int getThumbHeightInPixels() {
        return GlobalHelper.toPixels(thumb_height);
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public int getTrackHeight() {
        return GlobalHelper.toPixels(track_height);
    }

    /**
     * True when either the JSON lazy value or the runtime lazyRow flag is set.
     */
    public boolean isLazy() {
        return GlobalHelper.getBoolean(lazy) || lazyRow;
    }

    /**
     * Both activation checks are exact, case-sensitive string matches, so one value can satisfy at
     * most one of them.
     */
    public boolean hasKeepOpenFlag() {
        return "keep-open".equals(activation);
    }
    public boolean hasInitiallyFlag() {
        return "initially".equals(activation);
    }

    public boolean isScrollable() {
        return GlobalHelper.getBoolean(scrollable);
    }

    /**
     * Inverts disable_keypad_select, so a node is selectable unless that flag reads true.
     */
    public boolean isSelectable() {
        return !GlobalHelper.getBoolean(disable_keypad_select);
    }

    public boolean isDynamic() {
        return GlobalHelper.getBoolean(dynamic);
    }

    /**
     * Parses the stored date text on each call through GlobalHelper.toDate; setDate stores new
     * text and does not validate it.
     */
    public Date getDate() {
        return GlobalHelper.toDate(date);
    }
    public void setDate(String date) {
        this.date = date;
    }
    public Date getMin_date() { return GlobalHelper.toDate(min_date); }
    public Date getMax_date() { return GlobalHelper.toDate(max_date); }

    public SelectionStyle getSelectionStyle() {
        return selectionStyle;
    }

    public SelectionStyle getHeader_style() {
        return header_style;
    }

    public SelectionStyle getWeekend_style() {
        return weekend_style;
    }

    public SelectionStyle getWeekdays_style() {
        return weekdays_style;
    }

    public SelectionStyle getToday_style() {
        return today_style;
    }
    public List<MpChart> getSets() {
        return sets;
    }
    public List<HashMap<String,Integer> > getLimits() {
        return limits;
    }
    public boolean hasListBranchesOnChange() {
        return GlobalHelper.getBoolean(listbranches_on_change);
    }
    public List<HashMap<String,String> > getSuggestions() {
        return suggestions;
    }

    public String getSuggestionsUpdateMethod() {
        return suggestionsUpdateMethod;
    }
    public ArticleViewItem getSuggestionsPlaceholder() {
        return suggestions_placeholder;
    }
    public List<List<String> > getDynamicAndroid() {
        return dynamic_android;
    }
    /**
     * Reads the same scrollable field as isScrollable, so the two always agree.
     */
    public boolean isScrollableContent() {
        return GlobalHelper.getBoolean(scrollable);
    }
    public float getAnimation_duration() { return GlobalHelper.toFloat(animation_duration); }
}
