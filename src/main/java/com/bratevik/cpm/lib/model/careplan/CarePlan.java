/*
 * Holds the list of care plan items that make up a care plan.
 */
package com.bratevik.cpm.lib.model.careplan;

import java.util.List;

public class CarePlan {
    public List<CarePlanItem> items;
}
