/*
 * Describes one permission entry (a numeric id, a name and a granted flag) and fixes the ids that
 * AccountCredential looks up to answer its capability checks.
 */
package com.bratevik.carecontrol.io.model;

public class AccessRight {

    /**
     * The ids run from 210 to 219, with one id for each capability.
     */
    public static final int ID_VIEW_MEASUREMENTS = 210;
    public static final int ID_WRITE_MEASUREMENTS = 211;

    public static final int ID_VIEW_ALERTS = 212;
    public static final int ID_ACKNOWLEDGE_ALERTS = 213;

    public static final int ID_VIEW_REPORTS = 214;

    public static final int ID_VIEW_SERVICE_REQUEST = 215;
    public static final int ID_ACKNOWLEDGE_SERVICE_REQUEST = 216;

    public static final int ID_REQUEST_REPORT = 217;

    public static final int ID_VIDEO_CALL = 218;
    public static final int ID_VOICE_CALL = 219;


    public int id;
    public String name;
    public boolean access;
}
