/*
 * Supplies the inherited alarm queue sending logic with a server host read from preferences and an
 * account token taken from stored credentials.
 */
package com.bratevik.carecontrol.services;

import com.bratevik.alarmservice.services.AlarmQueueSenderAbs;
import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.utils.CcPrefUtil;

public class AlarmQueueSender extends AlarmQueueSenderAbs {
    @Override
    protected String getHost() {
        return FCBPrefUtls.getServerHost(this);
    }

    @Override
    protected String getAccountToken() {
        AccountCredential credentials = CcPrefUtil.getCredentials();
        // With no stored credentials, an empty token is returned instead of null.
        return credentials != null ? credentials.token : "";
    }
}
