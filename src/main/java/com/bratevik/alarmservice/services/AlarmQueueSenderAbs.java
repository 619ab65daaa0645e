package com.bratevik.alarmservice.services;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.bratevik.alarmservice.io.client.AlarmsClient;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.reliablequeue.QueueSender;

import retrofit.client.Response;

import timber.log.Timber;

/**
 * Service class for the alarms queue. Implements parsing of queued alarms and sending them to the remote server.
 */
public abstract class AlarmQueueSenderAbs extends QueueSender<SnaAlarm> {

    public static final String QUEUE_NAME = "AlarmQueue";

    @Override
    protected SnaAlarm parse(String p_decryptedString) {
        SnaAlarm result = null;
        try {
            result = SnaAlarm.fromJson(p_decryptedString);
        } catch (JsonSyntaxException e) {
            Timber.e(e, "Can't parse alarm");
        }
        return result;
    }

    /**
     * @return return host to the remote server.
     */
    protected abstract String getHost();

    /**
     * @return sna token, null by default. Override to supply one.
     */
    protected String getSnaToken() {
        return null;
    }

    /**
     * @return account token, null by default. Override to supply one.
     */
    protected String getAccountToken() {
        return null;
    }

    @Override
    protected String getQueueName() {
        return QUEUE_NAME;
    }

    @Override
    protected Response sendData(SnaAlarm data) {
        AlarmsClient client = new AlarmsClient(getHost());
        String authorization;
        String token = getSnaToken();
        if (!TextUtils.isEmpty(token)) {
            authorization = "Bratevik-sna " + token;
        } else {
            token = getAccountToken();
            authorization = "Bratevik-account " + token;
        }
        return client.sendAlarm(data, authorization);
    }

    @Override
    protected boolean sendAlertAboutFail() {
        return false;
    }
}
