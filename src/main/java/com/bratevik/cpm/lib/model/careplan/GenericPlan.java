/*
 * Groups the care, survey and therapy plans that belong to one project.
 */
package com.bratevik.cpm.lib.model.careplan;

public class GenericPlan {
    public CarePlan care;
    public SurveyPlan survey;
    public ThreapyPlan therapy;
}
