package com.eldarix.ae.fragments;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** list-branches (the start page gets a branch the server has just unlocked) and go-home. */
public class BranchCommandsTest extends CommandPageTest {

    @Test
    public void listBranchesFetchesTheBranchesAgainThenRunsTheRest() {
        openPage("Branches", "Unlock the bonus branch");
        int lists = server.calls("branches/listbranches").size();
        phone.tap("Unlock the bonus branch").until("the rest of the list", 20000,
                showing("The bonus branch is on the start page"));
        assertEquals(lists + 1, server.calls("branches/listbranches").size());

        phone.back().back().until("the start page with the new branch", 20000, showing("Bonus lessons"));
        assertEquals(lists + 1, server.calls("branches/listbranches").size());
    }

    @Test
    public void goHomeShowsTheStartPage() {
        openPage("Branches", "Go to the start page").tap("Go to the start page")
                .until("the start page", 20000, showing("About you"));
        assertEquals(null, phone.find("Go to the start page"));
    }
}
