package com.eldarix.ae.models;

import com.eldarix.ae.helpers.JsonParseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A branch as the server sends it: its actions, the checksum-only entry and the backwards counter.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchItemTest {

    static BranchItem branch(String json) {
        return JsonParseHelper.getGson().fromJson(json, BranchItem.class);
    }

    static String actionIds(BranchItem branch) {
        ArrayList<String> ids = new ArrayList<String>();
        for (ActionItem action : branch.getLoadedActions()) {
            ids.add(action.getActionId());
        }
        return ids.toString();
    }

    @Test
    public void actionsComeFromANumberedObjectOrAnArray() {
        // numbered keys are read from "1" up to the first gap
        BranchItem keyed = branch("{id:'b',name:'B',actions:{'1':{action_id:'a'},'2':{action_id:'b'},'4':{action_id:'d'}}}");
        keyed.convertToLoadedActions();
        assertEquals("[a, b]", actionIds(keyed));

        // an entry that is no action is left out
        BranchItem array = branch("{id:'b',name:'B',actions:[{action_id:'a'},7,{action_id:'c'}]}");
        array.convertToLoadedActions();
        assertEquals("[a, c]", actionIds(array));

        BranchItem none = branch("{id:'b',name:'B'}");
        none.convertToLoadedActions();
        assertTrue(none.getLoadedActions().isEmpty());
    }

    @Test
    public void anEntryWithOnlyIdAndChecksumKeepsTheStoredBranch() {
        BranchItem stored = branch("{id:'b',name:'B',checksum:'c1',order:'2',actions:[{action_id:'a'}]}");
        stored.convertToLoadedActions();
        AppData.getLocalSettings().getBranches().add(stored);
        AppData.getLocalSettings().setActivatedBranch(stored);

        ArrayList<BranchItem> answer = new ArrayList<BranchItem>();
        answer.add(branch("{id:'b',checksum:'c1'}"));
        answer.add(branch("{id:'gone',checksum:'c2'}"));
        answer.add(branch("{id:'n',name:'N',checksum:'c3',order:'1',actions:[]}"));
        ServerData.mergeWithLocalBranches(answer);

        ArrayList<BranchItem> branches = AppData.getLocalSettings().getBranches();
        assertEquals(2, branches.size());
        assertEquals("n", branches.get(0).getId());
        assertSame(stored, branches.get(1));
        assertEquals("[a]", actionIds(branches.get(1)));
        assertSame(stored, AppData.getLocalSettings().getActivatedBranch());
    }

    @Test
    public void theBackwardsCounterStopsAtZeroAndOnlyWhenEnabled() {
        BranchItem counting = branch("{id:'b',count_backwards:'1',count_backwards_num:'5'}");
        counting.decreaseBackwardPointsIfPossible(3);
        assertEquals(2, counting.getCountBackwardsNum());
        counting.decreaseBackwardPointsIfPossible(3);
        assertEquals(0, counting.getCountBackwardsNum());

        BranchItem off = branch("{id:'b',count_backwards:'0',count_backwards_num:'5'}");
        off.decreaseBackwardPointsIfPossible(3);
        assertEquals(5, off.getCountBackwardsNum());
    }
}
