/*
 * Concrete list type whose elements are AccountAccessGroup entries.
 */
package com.bratevik.carecontrol.io.model;

import java.util.ArrayList;

public class AccountAccessGroups extends ArrayList<AccountAccessGroup> {
}
