/*
 * Upload payload made of patient and source metadata plus per-type measurement containers,
 * serialized by Gson in RepositoryClient. Before sending, the client calls
 * copyWithoutEmptyMeasurements and then containsMeasurements on the copy. Both methods treat a
 * container as empty when its data list is null or has no items, and both treat a null
 * measurements list as having no containers.
 */
package com.bratevik.cpmapiservice.io.model;

import com.bratevik.cpm.lib.model.BaseMeasurement;

import java.util.ArrayList;
import java.util.List;

public class Measurements {

    private String error;
    private String patientToken;
    private String providerId;
    private String projectId;
    private String patientId;
    private String comment;
    private String measurementsProviderApp;
    private String sensor;
    private String sna;

    /**
     * May be null; the two filtering methods treat null as an empty list, while getMeasurements
     * returns it as it is.
     */
    private List<MeasurementTypeContainer> measurements;

    public Measurements() {

    }

    public Measurements(int type, List<MeasurementTypeContainer> measurements) {
        this.measurements = measurements;
    }

    public Measurements(int type, String error) {
        this.error = error;
    }

    /**
     * Shallow copy in which the metadata strings and the kept containers are shared with the
     * original and only the list is new. For example, containers with 0 items, 2 items and null
     * data give a copy holding just the 2-item container. The copy's list is never null, even when
     * the original's is.
     */
    public Measurements copyWithoutEmptyMeasurements() {
        Measurements copy = new Measurements();

        copy.error = error;
        copy.patientToken = patientToken;
        copy.providerId = providerId;
        copy.projectId = projectId;
        copy.patientId = patientId;
        copy.comment = comment;
        copy.measurementsProviderApp = measurementsProviderApp;
        copy.sensor = sensor;
        copy.sna = sna;

        List<MeasurementTypeContainer> copyMeasurements = new ArrayList<>();

        for (MeasurementTypeContainer measurement : measurements != null ? measurements : new ArrayList<MeasurementTypeContainer>()) {

            List<BaseMeasurement> container = measurement.getData();

            if ((container != null) && (container.size() > 0)) {
                copyMeasurements.add(measurement);
            }
        }
        copy.measurements = copyMeasurements;

        return copy;
    }

    /**
     * Stops at the first container that has data; returns false for a null list or one whose
     * containers are all empty.
     */
    public boolean containsMeasurements() {
        boolean isContainsData = false;

        for (MeasurementTypeContainer measurement : measurements != null ? measurements : new ArrayList<MeasurementTypeContainer>()) {

            List<BaseMeasurement> container = measurement.getData();

            if ((container != null) && (container.size() > 0)) {
                isContainsData = true;
                break;
            }
        }

        return isContainsData;
    }

    /**
     * Exact, case-sensitive match on the provider app package name; a null provider app gives
     * false.
     */
    public boolean isFromCDP() {
        return "com.bratevik.continuousdataprovider".equals(getMeasurementsProviderApp());
    }


    public void setMeasurements(List<MeasurementTypeContainer> measurements) {
        this.measurements = measurements;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<MeasurementTypeContainer> getMeasurements() {
        return measurements;
    }

    public String getError() {
        return error;
    }

    public String getPatientToken() {
        return patientToken;
    }

    public void setPatientToken(String patientToken) {
        this.patientToken = patientToken;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMeasurementsProviderApp() {
        return measurementsProviderApp;
    }

    public void setMeasurementsProviderApp(String measurementsProviderApp) {
        this.measurementsProviderApp = measurementsProviderApp;
    }

    public String getSensor() {
        return sensor;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public String getSna() {
        return sna;
    }

    public void setSna(String sna) {
        this.sna = sna;
    }
}
