package com.eldarix.ae.models;

/**
 * What ServerData.fetch loads: a new user (createuser), the user's points (getuserpoints) or the
 * active branch's actions (getactions).
 */
public enum FetchType {
    CreateUser,
    Points,
    Actions
}
