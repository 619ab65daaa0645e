/*
 * Holds a sensor's identity (serial, MAC, model, manufacturer) and optional configuration values
 * as plain get/set pairs with no validation. Configuration fields are boxed Integers, so each
 * stays null until set and its getter returns null, except getAlertType, which maps null to 0.
 */
package com.bratevik.cpm.lib.model;

/**
 * Sensor identity and its configuration fields
 */
public class Sensor {

    /**
     * no alert type set, default value
     */
    public static final int NO_ALERT = 0;
    /**
     * sensor uses activity functionality
     */
    public static final int FUNCTIONALITY_ACTIVITY = 0;
    /**
     * sensor uses motion functionality
     */
    public static final int FUNCTIONALITY_MOTION = 1;

    /**
     * Identity fields, filled by the four-argument constructor; the no-arg constructor leaves them
     * null.
     */
    private String serial;
    private String mac;
    private String model;
    private String manufacturer;
    /**
     * Configuration fields start null in both constructors, and getters such as getFetchRate
     * return the Integer as is, so unboxing an unset value throws NullPointerException.
     */
    private Integer fetchRate;
    private Integer functionality;
    private String object;
    private Integer sensitivity;
    private Integer sleepTime;
    /**
     * The three presence values are stored without any check on their range or on each other.
     */
    private Integer presenceThresholdCount;
    private Integer presenceTimeInterval;
    private Integer presenceMissingSeconds;
    private Integer alertType;

    public Sensor() {
    }

    public Sensor(String serial, String mac, String model, String manufacturer) {
        this.serial = serial;
        this.mac = mac;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Integer getFetchRate() {
        return fetchRate;
    }

    public void setFetchRate(Integer fetchRate) {
        this.fetchRate = fetchRate;
    }

    public Integer getFunctionality() {
        return functionality;
    }

    /**
     * No check that the value is FUNCTIONALITY_ACTIVITY or FUNCTIONALITY_MOTION; any Integer,
     * including null, is stored.
     */
    public void setFunctionality(Integer functionality) {
        this.functionality = functionality;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(Integer sleepTime) {
        this.sleepTime = sleepTime;
    }

    public Integer getPresenceMissingSeconds() {
        return presenceMissingSeconds;
    }

    public void setPresenceMissingSeconds(Integer presenceMissingSeconds) {
        this.presenceMissingSeconds = presenceMissingSeconds;
    }

    public Integer getPresenceTimeInterval() {
        return presenceTimeInterval;
    }

    public void setPresenceTimeInterval(Integer presenceTimeInterval) {
        this.presenceTimeInterval = presenceTimeInterval;
    }

    public Integer getPresenceThresholdCount() {
        return presenceThresholdCount;
    }

    public void setPresenceThresholdCount(Integer presenceThresholdCount) {
        this.presenceThresholdCount = presenceThresholdCount;
    }

    /**
     * Null reads back as 0, the value of NO_ALERT, so a sensor with no alert type set and one set
     * to NO_ALERT look the same.
     */
    public int getAlertType() {return alertType == null ? 0 : alertType;    }

    /**
     * Accepts null, which clears the stored value; getAlertType then reports 0.
     */
    public void setAlertType(Integer alertType) {        this.alertType = alertType;    }
}
