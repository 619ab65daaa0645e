package com.bratevik.carecontrol.service;

import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.io.model.CareAlertsCount;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * The robospice service that runs the requests of io.request over CareControlApi against the
 * server host of the settings. The host is read once, when the service is created.
 */
public class ApiService extends RetrofitGsonSpiceService {

    @Override
    protected String getServerUrl() {
        return "https://" + CcPrefUtil.getServerHost();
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
