/*
 * Supplies the host and token values that the provider base class asks for, reading them from this
 * app's stored preferences. The admin host and account credentials come from CcPrefUtil, and the
 * repository host comes from FCBPrefUtls using the provider's context.
 */
package com.bratevik.carecontrol.providers;

import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpmapiservice.providers.ServerDataProviderAbs;

public class ServerDataProvider extends ServerDataProviderAbs {
    @Override
    protected String getAdminServerHost() {
        return CcPrefUtil.getServerHost();
    }

    @Override
    protected String getRepositoryServerHost() {
        return FCBPrefUtls.getRepositoryHost(getContext());
    }

    @Override
    protected String getSnaToken() {
        return null;
    }

    @Override
    protected String getAccountToken() {
        AccountCredential credentials = CcPrefUtil.getCredentials();
        // When no credentials are stored, an empty string is returned instead of null, so a
        // logged-out state yields a blank token.
        return credentials != null ? credentials.token : "";
    }
}
