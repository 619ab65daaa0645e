/*
 * Holds a signed-in account's token, names and activation and PIN flags, and answers each
 * capability question from a private map of AccessRight entries. Every can method passes one
 * AccessRight id to haveAccess, so all checks share the same lookup. A missing map or a missing
 * entry gives false rather than an error.
 */
package com.bratevik.carecontrol.io.model;

import java.util.HashMap;

public class AccountCredential {

    public boolean isActivated;
    public boolean isPinExpired;

    public String token;
    public String name;
    public String familyName;
    public String userName;

    /**
     * Keyed by AccessRight id. No method here assigns it, so while it is null every capability
     * check returns false.
     */
    private HashMap<Integer, AccessRight> access;

    public boolean canViewMeasurements() {
        return haveAccess(AccessRight.ID_VIEW_MEASUREMENTS);
    }

    public boolean canWriteMeasurements() {
        return haveAccess(AccessRight.ID_WRITE_MEASUREMENTS);
    }

    public boolean canViewServiceRequest() {
        return haveAccess(AccessRight.ID_VIEW_SERVICE_REQUEST);
    }

    public boolean canAcknowledgeServiceRequest() {
        return haveAccess(AccessRight.ID_ACKNOWLEDGE_SERVICE_REQUEST);
    }

    public boolean canViewAlerts() {
        return haveAccess(AccessRight.ID_VIEW_ALERTS);
    }

    public boolean canAcknowledgeAlerts() {
        return haveAccess(AccessRight.ID_ACKNOWLEDGE_ALERTS);
    }

    public boolean canViewReport() {
        return haveAccess(AccessRight.ID_VIEW_REPORTS);
    }

    public boolean canRequestReport() {
        return haveAccess(AccessRight.ID_REQUEST_REPORT);
    }

    public boolean canMakeVideoCall() {
        return haveAccess(AccessRight.ID_VIDEO_CALL);
    }

    public boolean canMakeVoiceCall() {
        return haveAccess(AccessRight.ID_VOICE_CALL);
    }


    /**
     * For example, id 213 with an entry whose access is false returns false. Id 213 with no entry
     * at all also returns false. Only an entry present with access true returns true.
     */
    private boolean haveAccess(int id) {
        if (access != null) {
            AccessRight accessRight = access.get(id);
            if (accessRight != null) {
                return accessRight.access;
            }
        }

        return false;
    }
}
