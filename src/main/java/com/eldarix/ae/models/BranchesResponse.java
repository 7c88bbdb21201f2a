package com.eldarix.ae.models;

import java.util.ArrayList;

/**
 * JSON keys read: branches (an array of branches, see BranchItem). Parsed from the whole
 * userinfo, listbranches or completeaction response, so any other key is ignored.
 */
public class BranchesResponse {

    public ArrayList<BranchItem> branches;

    public BranchesResponse() {
    }
}
