package com.bratevik.ptdplib.service;

import com.bratevik.ptdplib.io.ServerApi;
import com.bratevik.ptdplib.util.PrefUtil;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

/**
 * The robospice service that runs the requests of io.request over ServerApi against the server
 * host of the settings. The host is read once, when the service is created.
 */
public class ApiService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(ServerApi.class);
    }

    @Override
    protected String getServerUrl() {
        return "https://" + PrefUtil.getServerHost();
    }
}
