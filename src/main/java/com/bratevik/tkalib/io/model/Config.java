/*
 * Holds the exercise and alarm settings used as defaults. Each public, mutable field starts at its
 * matching DEFAULT_ constant, so a plain new Config() already carries the full default set.
 * Callers may override single fields before the values are copied into SironaConfiguration.
 */
package com.bratevik.tkalib.io.model;

/**
 * Default configuration structure in Java
 */

public class Config {

    /**
     * The defaults are public constants, so other code can compare against them or reset to them
     * without an instance.
     */
    public static final String DEFAULT_ID = "001";
    public static final String DEFAULT_EXERCISE_NAME = "knee extension and flexion";
    public static final int DEFAULT_START_ANGLE = 95;
    public static final int DEFAULT_STOP_ANGLE = 140;
    public static final int DEFAULT_SETS = 1;
    public static final int DEFAULT_REPS = 3;
    public static final int DEFAULT_EXTENSION_TIME = 2;
    public static final int DEFAULT_FLEXION_TIME = 2;
    /**
     * The alarm set and sync limits are fractions such as 0.8 and 0.5, while the angle performance
     * limit below is the integer 50.
     */
    public static final double DEFAULT_ALARM_SETS_YELLOW = 0.8;
    public static final double DEFAULT_ALARM_SETS_RED = 0.5;
    public static final double DEFAULT_SYNC_PERFORMANCE_ALARM = 0.5;
    public static final int DEFAULT_ANGLE_PERFORMANCE_ALARM = 50;
    /**
     * The persistent alarm settings are ints: 0 for patient and 1 for device by default.
     */
    public static final int DEFAULT_PERSISTENT_PATIENT_ALARM = 0;
    public static final int DEFAULT_PERSISTENT_DEVICE_ALARM = 1;
    public static final double DEFAULT_BATTERY_CAPACITY_YELLOW_ALARM_LIMIT = 0.8;
    public static final double DEFAULT_BATTERY_CAPACITY_RED_ALARM_LIMIT = 0.5;
    /**
     * Written as 2 * 60, so the value is 120.
     */
    public static final int DEFAULT_EXERCISE_TIMEOUT = 2 * 60;
    public static final int DEFAULT_REST_DURATION_BETWEEN_SETS = 0;

    /**
     * Fields copy the constants at construction, so changing a field on one instance leaves the
     * constants and other instances untouched.
     */
    public String id = DEFAULT_ID;
    public String exerciseName = DEFAULT_EXERCISE_NAME;
    public int startAngle = DEFAULT_START_ANGLE;
    public int stopAngle = DEFAULT_STOP_ANGLE;
    public int sets = DEFAULT_SETS;
    public int reps = DEFAULT_REPS;
    public int extensionTime = DEFAULT_EXTENSION_TIME;
    public int flexionTime = DEFAULT_FLEXION_TIME;
    public double alarmSetsYellow = DEFAULT_ALARM_SETS_YELLOW;
    public double alarmSetsRed = DEFAULT_ALARM_SETS_RED;
    public double syncPerformanceAlarm = DEFAULT_SYNC_PERFORMANCE_ALARM;
    public int anglePerformanceAlarm = DEFAULT_ANGLE_PERFORMANCE_ALARM;
    public int persistentPatientAlarm = DEFAULT_PERSISTENT_PATIENT_ALARM;
    public int persistentDeviceAlarm = DEFAULT_PERSISTENT_DEVICE_ALARM;
    public double batteryCapacityYellowAlarmLimit = DEFAULT_BATTERY_CAPACITY_YELLOW_ALARM_LIMIT;
    public double batteryCapacityRedAlarmLimit = DEFAULT_BATTERY_CAPACITY_RED_ALARM_LIMIT;
    public int exerciseTimeout = DEFAULT_EXERCISE_TIMEOUT;
    public int restDurationBetweenSets = DEFAULT_REST_DURATION_BETWEEN_SETS;

}
