/*
 * Holds one measurement row, in which type chooses the concrete class of data, so the two must be
 * set to agree. Only type and data can be read back here; the other fields have setters but no
 * getters.
 */
package com.bratevik.cpm.lib.model;

/**
 * One measurement row of the repository server; data's class follows the numeric type (see
 * MeasurementContainerSerializer).
 */
public class MeasurementContainer {
    private int type;
    private long id;
    private String patientToken;
    private String providerId;
    private String projectId;
    /**
     * addedDate and date are kept as the raw strings given, with no parsing or checking here.
     */
    private String addedDate;
    private String date;
    private BaseMeasurement data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPatientToken(String patientToken) {
        this.patientToken = patientToken;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public BaseMeasurement getData() {
        return data;
    }

    public void setData(BaseMeasurement data) {
        this.data = data;
    }
}
