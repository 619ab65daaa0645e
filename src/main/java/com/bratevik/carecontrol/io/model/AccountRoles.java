/*
 * Concrete list type whose elements are AccountRole entries.
 */
package com.bratevik.carecontrol.io.model;

import java.util.ArrayList;

public class AccountRoles extends ArrayList<AccountRole> {
}
