package com.bratevik.carecontrol.io.model;

/** One entry of GET /care/api/account/access-groups; the spinner shows its name. */
public class AccountAccessGroup {
    private int id;
    private String name;

    public int getId() { return id; }

    @Override
    public String toString() { return name; }
}
