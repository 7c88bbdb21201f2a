/*
 * Builds one action for each row of a table of JSON fragments and checks which screen class
 * FragmentMain.getFragmentForAction returns for it. It then re-creates that screen with
 * Fragment.instantiate, from only its class name and arguments, and checks that the action id
 * survives the rebuild. The rows cover message, variable field-type, game, web page, article and
 * poll actions. A null action falls back to the main page screen.
 */
package com.eldarix.ae.fragments;

import android.app.Fragment;

import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screen each kind of action opens in, and that a screen rebuilt by the framework from its
 * arguments keeps its action id (the action itself is then looked up in the branches).
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentForActionTest {

    /**
     * Each row pairs JSON fields, written with single quotes, with the screen class they must
     * open. The rows show that " TextArea " with its case and spaces still gives the text area,
     * that a variable with no field type is a text field, and that a file with no file type is a
     * picture.
     */
    private static final Object[][] KINDS = {
            {"'type':'staticmsg'", FragmentPlainText.class},
            {"'type':'mail'", FragmentPlainText.class},
            {"'type':'variable','action_config':{'fieldtype1':'text'}", FragmentCollectTextField.class},
            {"'type':'variable','action_config':{}", FragmentCollectTextField.class},
            {"'type':'variable','action_config':{'fieldtype1':' TextArea '}", FragmentCollectTextArea.class},
            {"'type':'variable','action_config':{'fieldtype1':'list'}", FragmentCollectList.class},
            {"'type':'variable','action_config':{'fieldtype1':'file'}", FragmentCollectPicture.class},
            {"'type':'variable','action_config':{'fieldtype1':'file','file1_type':'image'}", FragmentCollectPicture.class},
            {"'type':'variable','action_config':{'fieldtype1':'file','file1_type':'video'}", FragmentCollectVideo.class},
            {"'type':'variable','action_config':{'fieldtype1':'file','file1_type':'sound'}", FragmentCollectSound.class},
            {"'type':'day-question'", FragmentDayQuestions.class},
            {"'type':'drag-words'", FragmentDragWords.class},
            {"'type':'numbers-game'", FragmentNumbersShow.class},
            {"'type':'media-feed'", FragmentMediaFeed.class},
            {"'type':'web-page','actionurl_mobile_en':'https://example.com/'", FragmentWebController.class},
            {"'type':'article','actionurl_mobile_en':'https://example.com/'", FragmentArticleView.class},
            {"'type':'poll'", FragmentArticleView.class},
            // another type with only a web address is a web page; with a layout it stays an article
            {"'type':'poll','actionurl_mobile_fi':'https://example.com/'", FragmentWebController.class},
            {"'type':'poll','actionurl_mobile_en':'https://example.com/','action_config':{'layout_config':{'scroll':[]}}",
                    FragmentArticleView.class},
    };

    @Test
    public void eachActionKindOpensItsScreenWhichItsArgumentsRebuild() {
        for (int i = 0; i < KINDS.length; i++) {
            String fields = (String) KINDS[i][0];
            // Each action gets the id "k" plus its row index, and an empty action_config is added
            // when the row has none; for example, row 0 becomes
            // {'action_id':'k0','type':'staticmsg','action_config':{}}.
            String json = "{'action_id':'k" + i + "'," + fields + (fields.contains("action_config") ? "" : ",'action_config':{}") + "}";
            // Single quotes are turned into double quotes before Gson parses the text.
            ActionItem action = JsonParseHelper.getGson().fromJson(json.replace('\'', '"'), ActionItem.class);

            FragmentMain fragment = FragmentMain.getFragmentForAction(action);
            // The row's fields are the failure message, so a mismatch names the row that picked
            // the wrong screen.
            assertEquals(fields, KINDS[i][1], fragment.getClass());

            // the framework re-creates a screen from its class name and arguments
            FragmentMain rebuilt = (FragmentMain) Fragment.instantiate(RuntimeEnvironment.getApplication(),
                    fragment.getClass().getName(), fragment.getArguments());
            // The rebuilt screen starts from the arguments alone, so a match here means the id was
            // stored in them.
            assertEquals(fields, "k" + i, rebuilt.getActionId());
        }

        assertTrue(FragmentMain.getFragmentForAction(null) instanceof FragmentMainPage);
    }
}
