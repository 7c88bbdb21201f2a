/*
 * Exercises the process-wide SwipeStackModel: its history of swiped cards, which a swipestack
 * item's swipe_back_content can replace; the static search for the item that carries a swipe id;
 * and a counted set of old ids. Because every test shares one instance, each test first empties
 * the history. Items are built from JSON through Gson.
 */
package com.eldarix.ae.Views.SwipeStack;

import android.app.Application;

import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ArticleViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The swipe stack's history of swiped cards ("back" brings the last one again) and how a card's
 * swipe id is found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeStackModelTest {

    /**
     * getInstance hands back the shared model, so history left by another test would still be
     * there.
     */
    private final SwipeStackModel mModel = SwipeStackModel.getInstance();

    /**
     * The single quotes in the test literals become double quotes before Gson parses them.
     */
    private static ArticleViewItem item(String json) {
        return JsonParseHelper.getGson().fromJson(json.replace('\'', '"'), ArticleViewItem.class);
    }

    @Before
    public void emptyHistory() {
        // Pops until removePreviousItem returns null, so every test starts with an empty history.
        while (mModel.removePreviousItem() != null) {
            // the model is one per process
        }
    }

    @Test
    public void backBringsTheLastSwipedCardAndTheServersBackCardsReplaceTheHistory() {
        ArticleViewItem first = item("{'leftswipeid':'first'}");
        ArticleViewItem second = item("{'leftswipeid':'second'}");
        mModel.addPreviousItem(first);
        // The last card added is the first one removed.
        mModel.addPreviousItem(second);

        // a stack without swipe_back_content keeps the history
        mModel.setPreviousItems(item("{'type':'swipestack','swipe_content':[]}"));
        assertSame(second, mModel.removePreviousItem());

        // The back cards replace the history rather than adding to it: after y and x come out,
        // null follows, and "first" is gone.
        mModel.setPreviousItems(item("{'type':'swipestack','swipe_back_content':[{'rightswipeid':'x'},{'rightswipeid':'y'}]}"));
        // They come out last to first, so y, the later entry, comes before x.
        assertEquals("y", mModel.removePreviousItem().getFirstSwipeId());
        assertEquals("x", mModel.removePreviousItem().getFirstSwipeId());
        assertNull(mModel.removePreviousItem());
    }

    @Test
    public void aCardsSwipeIdIsItsOwnOrItsFirstDescendantsAndOldIdsLeaveOneRefreshAtATime() {
        ArticleViewItem card = item("{'type':'row','row_content':[{'type':'msg-plain'},"
                + "{'type':'column','column_content':[{'type':'image','upswipeid':'deep'}]},{'downswipeid':'later'}]}");
        // The search runs through the content in order and goes into children: the msg-plain item
        // has no id, the column's image has "deep", and it is reached before the sibling that
        // carries "later".
        assertEquals("deep", SwipeStackModel.findItemWithSwipeId(card).getFirstSwipeId());

        ArticleViewItem own = item("{'type':'row','rightswipeid':'own','row_content':[{'leftswipeid':'child'}]}");
        // An item's own id wins over its children's, and the same object comes back.
        assertSame(own, SwipeStackModel.findItemWithSwipeId(own));
        // With no id anywhere, or with null input, the search gives null.
        assertNull(SwipeStackModel.findItemWithSwipeId(item("{'type':'row','row_content':[{'type':'msg-plain'}]}")));
        assertNull(SwipeStackModel.findItemWithSwipeId(null));

        // a card swiped twice stays old until both refreshes are done
        mModel.addOldItem("card");
        // Adds are counted, so two adds need two removes before the id is gone.
        mModel.addOldItem("card");
        mModel.removeOldItem("card");
        assertTrue(mModel.getOldIds().contains("card"));
        mModel.removeOldItem("card");
        assertFalse(mModel.getOldIds().contains("card"));
    }
}
