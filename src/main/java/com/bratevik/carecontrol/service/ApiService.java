package com.bratevik.carecontrol.service;

import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.io.model.CareAlertsCount;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * The robospice service that runs the requests of io.request over CareControlApi against the
 * server host of the settings. The host is read for each request, so a changed host is used at
 * once, also while the service lives on.
 */
public class ApiService extends RetrofitGsonSpiceService {

    @Override
    protected String getServerUrl() {
        return "https://" + CcPrefUtil.getServerHost();
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        return super.createRestAdapterBuilder().setEndpoint(new Endpoint() {
            @Override
            public String getUrl() {
                return getServerUrl();
            }

            @Override
            public String getName() {
                return "default";
            }
        });
    }

    /** DateTime and the care-plan types come with CarePlanGsonFactory; the alert maps have their own serializers. */
    @Override
    protected Converter createConverter() {
        return new GsonConverter(CarePlanGsonFactory.createGson().newBuilder()
                .registerTypeAdapter(AlertsByType.class, new AlertsByType.AlertsByTypeSerializer())
                .registerTypeAdapter(CareAlertsCount.class, new CareAlertsCount.CareAlertsSerializer())
                .create());
    }
}
