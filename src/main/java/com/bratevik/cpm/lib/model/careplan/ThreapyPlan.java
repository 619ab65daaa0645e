/*
 * Holds the list of TherapyPlanItem entries that make up a therapy plan.
 */
package com.bratevik.cpm.lib.model.careplan;

import java.util.List;

public class ThreapyPlan {

    public List<TherapyPlanItem> items;
}
