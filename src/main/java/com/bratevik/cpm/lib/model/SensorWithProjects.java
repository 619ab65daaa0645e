/*
 * Extends Sensor with a set of project names, built either empty or by copying every identity and
 * configuration field of an existing Sensor.
 */
package com.bratevik.cpm.lib.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Sensor data together with the names of the projects it belongs to
 */
public class SensorWithProjects extends Sensor {

    /**
     * Starts as an empty HashSet, so addProject works after any constructor.
     */
    private Set<String> projects = new HashSet<>();

    public SensorWithProjects() {
    }

    /**
     * Copies fields one by one through setters; the alert type goes through getAlertType, so a
     * null there arrives here as 0. Projects start empty.
     */
    public SensorWithProjects(Sensor sensor) {
        this.setSerial(sensor.getSerial());
        this.setMac(sensor.getMac());
        this.setModel(sensor.getModel());
        this.setManufacturer(sensor.getManufacturer());
        this.setFetchRate(sensor.getFetchRate());
        this.setFunctionality(sensor.getFunctionality());
        this.setObject(sensor.getObject());
        this.setSensitivity(sensor.getSensitivity());
        this.setSleepTime(sensor.getSleepTime());
        this.setPresenceMissingSeconds(sensor.getPresenceMissingSeconds());
        this.setPresenceTimeInterval(sensor.getPresenceTimeInterval());
        this.setPresenceThresholdCount(sensor.getPresenceThresholdCount());
        this.setAlertType(sensor.getAlertType());
    }

    public SensorWithProjects(String serial, String mac, String model, String manufacturer) {
        super(serial, mac, model, manufacturer);
    }

    public Set<String> getProjects() {
        return projects;
    }

    /**
     * Stores the given set itself; passing null makes a later addProject throw
     * NullPointerException.
     */
    public void setProjects(Set<String> projects) {
        this.projects = projects;
    }

    public void addProject(String rxNumber) {
        projects.add(rxNumber);
    }
}
