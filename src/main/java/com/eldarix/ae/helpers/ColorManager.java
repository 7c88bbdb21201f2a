/*
 * Resolves theme colors for the app and parses color strings. A requested AppColor is looked up
 * first in the action's color set, then in its branch's, then in the app-wide set, and the first
 * level giving a parsable value wins. The Fragment and action entry points only work out which
 * branch and action to pass in. The other helpers parse hex strings (adding a missing '#'), judge
 * alpha and brightness, and build a directional linear gradient drawable.
 */
package com.eldarix.ae.helpers;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.LinearColor;
import com.eldarix.ae.models.MainColorsItem;

import junit.framework.Assert;

public class ColorManager {

    /**
     * Only a FragmentMain supplies a branch and action; any other fragment, or none, gets the
     * app-wide colors.
     */
    public static int getAppColor(AppColor color, Fragment activeFragment)
    {
        if (activeFragment != null && activeFragment instanceof  FragmentMain) {

            FragmentMain fragmentMain = (FragmentMain) activeFragment;
            return getAppColor(color, fragmentMain.getBranch(), fragmentMain.getAction());

        } else {
            return getAppColor(color, null, null);
        }
    }

    /**
     * With no action, the activated branch from local settings is used; otherwise it is the branch
     * that owns the action.
     */
    public static int getAppColorFromAction(AppColor color, ActionItem action)
    {

        if (action == null) {
            return getAppColor(color, AppData.getLocalSettings().getActivatedBranch(), action);
        } else {

            BranchItem branch = AppData.getBranchByActionId(action.getActionId());
            return getAppColor(color, branch, action);

        }
    }

    /**
     * Returns null when none of the three levels has a parsable color.
     */
    public static Integer getAppColorOrNull(AppColor color, BranchItem branch, ActionItem action) {
        Integer retColor = null;

        if (action != null) {
            retColor = getColor(color, action.getMainColors());
        }

        if (retColor == null && branch != null) {
            retColor = getColor(color, branch.getMainColors());
        }

        if (retColor == null) {
            retColor = getColor(color, AppData.getMainColors());
        }

        return retColor;
    }

    public static int getAppColor(AppColor color, BranchItem branch, ActionItem action) {

        Integer retColor = getAppColorOrNull(color, branch, action);

        if(retColor == null) {
            return defaultColor(color);
        }

        return retColor;
    }

    /**
     * Returns 0 for every AppColor, which as an ARGB int is fully transparent.
     */
    private static int defaultColor(AppColor color) {

        int retColor = 0;

        return retColor;
    }

    /**
     * Returns null when colorsItem is null or the chosen string is empty or invalid.
     */
    private static Integer getColor(AppColor color, MainColorsItem colorsItem) {

        if (colorsItem == null) {
            return null;
        }

        String strColor = null;

        switch (color) {
            case BackgroundColor:
                strColor = colorsItem.getBackgroundColor();
                break;

            case Button:
                strColor = colorsItem.getButtonColor();
                break;

            case ButtonText:
                strColor = colorsItem.getButtonTextColor();
                break;

            case TopBar:
                strColor = colorsItem.getTopBarColor();
                break;

            case TopBarIcon:
                strColor = colorsItem.getTopBarIconColor();
                break;

            case TopBarText:
                strColor = colorsItem.getTopBarTextColor();
                break;

            case AnswerRight:
                strColor = colorsItem.getAnswerRight();
                break;

            case AnswerWrong:
                strColor = colorsItem.getAnswerWrong();
                break;

            case Icon:
                strColor = colorsItem.getButtonMoreInfoIconColor();
                break;

            case IconBackground:
                strColor = colorsItem.getButtonMoreInfoColor();
                break;

            case Text:
                strColor = colorsItem.getTextColor();
                break;

            case TopMenuText:
                strColor = colorsItem.top_menu_text_color;
                break;

            case TopMenuBackground:
                strColor = colorsItem.top_menu_color;
                break;

            case StatusBarBackground:
                strColor = colorsItem.statusbar_background_color;
                break;

            case StatusBarText:
                strColor = colorsItem.statusbar_text_color;
                break;

            default:
                // Assert.fail throws, so an AppColor with no case here ends in an
                // AssertionFailedError.
                Assert.fail("Invalid color");
                strColor = "FFFFFF";
        }

        return parseColorOrNull(strColor);
    }

    /**
     * Invalid strings are logged and give null instead of throwing.
     */
    public static Integer parseColorOrNull(String strColor) {
        if (strColor == null || strColor.length() == 0) {
            return null;
        }

        if (!strColor.startsWith("#")) {
            strColor = "#" + strColor;
        }

        Integer retColor = null;
        try {
            retColor = Color.parseColor(strColor);
        } catch (IllegalArgumentException ex) {
            Logger.e("ColorManager", "Invalid color:" + strColor);
        }

        return retColor;
    }

    /**
     * Unlike parseColorOrNull, null and invalid strings give black. An empty string becomes "#",
     * which fails parsing, so it is black too.
     */
    public static int parseColor(String strColor) {
        if (strColor == null) {
            return Color.BLACK;
        }

        if (!strColor.startsWith("#")) {
            strColor = "#" + strColor;
        }

        Integer retColor = Color.BLACK;
        try {
            retColor = Color.parseColor(strColor);
        } catch (IllegalArgumentException ex) {
            Logger.e("ColorManager", "Invalid color:" + strColor);
        }

        return retColor;
    }

    /**
     * Only the eight-digit form carries alpha. For example, "80FF0000" becomes "#80FF0000", whose
     * alpha 0x80 is 128, below 255, so the result is true. Six-digit colors and a fully opaque FF
     * alpha give false.
     */
    public static boolean hasAlpha(String strColor) {
        if (strColor == null || strColor.length() == 0) {
            return false;
        }

        if (!strColor.startsWith("#")) {
            strColor = "#" + strColor;
        }

        String transparency = "";
        boolean hasTransparency = false;

        if(strColor.length() == 9) {
            transparency = strColor.substring(1, 3);
        }

        if (!transparency.equals("")) {

            Logger.i("aetrace", "AVIEW we have alpha: " + transparency);

            // alpha is the first hex byte of #AARRGGBB
            float transparencyValue = Integer.parseInt(transparency, 16);

            if (transparencyValue < 255) {

                Logger.i("aetrace", "AVIEW we have transparency: " + transparencyValue);
                hasTransparency = true;
            }
        }

        return hasTransparency;
    }

    /**
     * True only when all three channels are 255, since any lower channel pulls the weighted sum
     * under 255000; alpha is ignored.
     */
    public static boolean isWhiteColor(Integer color) {

        if (color == null) {
            return false;
        }

        return getColorBrightness(color) == 255;
    }

    /**
     * Weighted luma on a 0 to 255 scale, with weights 299, 587 and 114 summing to 1000. Pure red
     * gives 255*299/1000 = 76.
     */
    private static int getColorBrightness(int color) {

        double brightnessScore = (((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000);

        return (int)(brightnessScore + 0.5);
    }

    public static boolean isLightColor(int color) {

        // transparent, white or mostly see-through colors are considered light
        final int alphaThreshold = 80;

        ColorDrawable c = new ColorDrawable(color);

        // ColorDrawable reports the color's alpha, so any color with alpha under 80 counts as
        // light whatever its channels are.
        if (color == Color.TRANSPARENT || color == Color.WHITE || c.getAlpha() < alphaThreshold) {

            return true;
        }

        // Otherwise a color is light when its brightness is above the midpoint 127, so pure red
        // (76) counts as dark.
        return getColorBrightness(color) > 127;
    }

    public static Drawable getLinearGradient(LinearColor linearColor) {

        // ShapeDrawable calls resize with its current size, so the gradient endpoints follow the
        // drawable's bounds.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg;
                int x0 = 0, y0 = 0, x1 = 0, y1 = 0;

                // The degrees choose the direction: 90 runs left to right, 180 top to bottom, 270
                // right to left and 360 bottom to top. Any other value, including 0, runs bottom
                // to top like 360.
                switch (linearColor.getDegrees()) {

                    case 90:
                        x1 = width;
                        break;

                    case 180:
                        y1 = height;
                        break;

                    case 270:
                        x0 = width;
                        break;

                    case 360:
                        y0 = height;
                        break;

                    default:
                        y0 = height;
                }

                // Colors and locations are passed as given; CLAMP extends the end colors beyond
                // the endpoints.
                lg = new LinearGradient(x0, y0, x1, y1, linearColor.getColors(), linearColor.getLocations(), Shader.TileMode.CLAMP);

                return lg;
            }
        };

        PaintDrawable paintDrawable = new PaintDrawable();

        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(sf);

        return paintDrawable;
    }
}
