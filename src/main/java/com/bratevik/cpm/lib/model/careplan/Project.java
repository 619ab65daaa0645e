/*
 * One project for a patient: its ids, rxNumber, start and end values, sensors, and the GenericPlan
 * holding its care, survey and therapy plans.
 */
package com.bratevik.cpm.lib.model.careplan;

import com.bratevik.cpm.lib.model.Sensor;

import java.util.List;

public class Project {
    public long id;
    public long protocolId;
    public String rxNumber;
    public long startDate;
    public long endDate;
    public List<Sensor> sensors;

    public GenericPlan genericPlan;


}
