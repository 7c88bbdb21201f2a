/*
 * Each transition name in NAMES is parsed into an ArticleTransition with the app's Gson and mapped
 * through SwipePageView.getTransformerFromTransition. The test checks the class of the result, or
 * that there is no transformer for names paired with null. Every transformer found is then applied
 * at position 0 to a laid-out view, which must be left fully opaque, unscaled, untranslated and
 * unrotated. A second test switches useRemovePageTransformer on and off and compares the alpha
 * that one call at position 0.5 leaves.
 */
package com.eldarix.ae.transformers;

import android.app.Application;
import android.view.View;

import com.eldarix.ae.Views.SwipePage.SwipePageView;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ArticleTransition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The page transformer each "transition" name of the content gets, that every one of them shows the
 * page in place once it is the current page, and that a removal animates with its own transformer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransformersTest {

    /**
     * Pairs of a transition name and the transformer class it must give; "accordion" and
     * "rotateup" share one class, and the four names paired with null must give no transformer.
     */
    private static final Object[][] NAMES = {
            {"fade", FadeTransformer.class}, {"slide", DefaultTransformer.class},
            {"accordion", AccordionTransformer.class}, {"rotateup", AccordionTransformer.class},
            {"toforeground", BackgroundToForegroundTransformer.class}, {"tobackground", ForegroundToBackgroundTransformer.class},
            {"cubein", CubeInTransformer.class}, {"cubeout", CubeOutTransformer.class},
            {"depth", DepthPageTransformer.class}, {"drawfromback", DrawFromBackTransformer.class},
            {"flip", FlipHorizontalTransformer.class}, {"rotatedown", RotateDownTransformer.class},
            {"stack", StackTransformer.class}, {"tablet", TabletTransformer.class},
            {"zoomin", ZoomInTransformer.class}, {"zoomeout", ZoomOutTransformer.class},
            {"zoomeoutslide", ZoomOutPageTransformer.class},
            {"none", null}, {"from-bottom", null}, {"from-top", null}, {"back", null},
    };

    private static View page() {
        // A sized view, so that a transformer reading the page's width or height gets 400 by 600,
        // not 0.
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 400, 600);
        return page;
    }

    @Test
    public void eachTransitionNameGetsItsTransformerWhichShowsTheCurrentPageAsItIs() {
        for (Object[] name : NAMES) {
            // The name is quoted so that Gson reads a JSON string into the enum, as it does with
            // the content's "transition" values.
            ArticleTransition transition = JsonParseHelper.getGson().fromJson("\"" + name[0] + "\"", ArticleTransition.class);
            BaseTransformer transformer = SwipePageView.getTransformerFromTransition(transition, ArticleTransition.fade);
            // Names without a transformer skip the page check.
            if (name[1] == null) {
                assertNull((String) name[0], transformer);
                continue;
            }
            assertEquals((String) name[0], name[1], transformer.getClass());

            View page = page();
            // Position 0 is the page fully in place as the current page.
            transformer.transformPage(page, 0f);
            // All properties are joined into one string, so a failure names the transition and
            // shows every value at once.
            String state = name[0] + ": " + page.getAlpha() + " " + page.getScaleX() + "x" + page.getScaleY() + " +"
                    + page.getTranslationX() + " " + page.getRotation() + "/" + page.getRotationY();
            assertEquals(name[0] + ": 1.0 1.0x1.0 +0.0 0.0/0.0", state);
        }

        // no transition: the default given, else a plain slide
        assertEquals(FadeTransformer.class, SwipePageView.getTransformerFromTransition(null, ArticleTransition.fade).getClass());
        // With neither a transition nor a default, the result is DefaultTransformer, the class
        // that "slide" gives.
        assertEquals(DefaultTransformer.class, SwipePageView.getTransformerFromTransition(null, null).getClass());
    }

    @Test
    public void whileAPageIsRemovedItsTransitionAnimatesIt() {
        BaseTransformer transformer = new DefaultTransformer();
        transformer.setRemovePageTransformer(new FadeTransformer());
        View page = page();

        // With the flag set, the fade removal transformer acts: at position 0.5 it leaves alpha
        // 0.5.
        transformer.useRemovePageTransformer = true;
        transformer.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);

        // With the flag cleared, the page's own DefaultTransformer acts and sets alpha back to 1
        // from the 0.5 left before, so it writes alpha rather than keeping the earlier value.
        transformer.useRemovePageTransformer = false;
        transformer.transformPage(page, 0.5f);
        assertEquals(1f, page.getAlpha(), 0.001f);
    }
}
