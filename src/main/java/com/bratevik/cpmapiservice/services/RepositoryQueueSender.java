/*
 * Connects measurement uploads to a reliable queue. Stored entries are parsed from JSON into
 * Measurements and sent to the repository through RepositoryClient, and after a send the threshold
 * checks run for data whose isFromCDP flag is false.
 */
package com.bratevik.cpmapiservice.services;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.cpmapiservice.io.model.json.MeasurementGsonFactory;
import com.bratevik.cpmapiservice.thresholds.ThresholdChecker;
import com.bratevik.reliablequeue.QueueSender;

import retrofit.client.Response;

import timber.log.Timber;

public class RepositoryQueueSender extends QueueSender<Measurements> {

    public static final String QUEUE_NAME = "repository_measurements";

    @Override
    protected Measurements parse(String decryptedString) {
        Gson gson = MeasurementGsonFactory.createGson();
        Measurements measurements = null;
        try {
            // Malformed JSON is logged and gives null instead of an exception.
            measurements = gson.fromJson(decryptedString, Measurements.class);
        } catch (JsonSyntaxException e) {
            Timber.e(e, "Can't parse measurement");
        }
        return measurements;
    }

    @Override
    protected Response sendData(Measurements data) {
        RepositoryClient client = new RepositoryClient(this);
        // Uses a new client for each send and hands its Response back to the queue base class.
        return client.sendMeasurements(data);
    }

    @Override
    protected String getQueueName() {
        return QUEUE_NAME;
    }

    @Override
    protected void onDataSent(Measurements data) {
        // super runs before the threshold check, so the base handling is already done even if
        // checking throws.
        super.onDataSent(data);
        if(!data.isFromCDP()){
            ThresholdChecker.checkThresholds(this, data);
        }
    }
}
