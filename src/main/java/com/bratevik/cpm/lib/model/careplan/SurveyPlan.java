/*
 * Holds the list of survey items that make up a survey plan.
 */
package com.bratevik.cpm.lib.model.careplan;

import java.util.List;

public class SurveyPlan {
    public List<SurveyPlanItem> items;
}
