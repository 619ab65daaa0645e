/*
 * Base for RoboSpice requests run through ServerApi, with retries disabled. RoboSpice calls
 * loadDataFromNetwork, which is final and goes through loadData to the subclass's doRequest, so
 * loadData is the only place a subclass can wrap that call.
 */
package com.bratevik.ptdplib.io.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;
import com.bratevik.ptdplib.io.ServerApi;

/**
 * <p>The parent class for all requests
 */
abstract class AbsRequest<T> extends RetrofitSpiceRequest<T, ServerApi> {

    public AbsRequest(Class<T> clazz) {
        super(clazz, ServerApi.class);
        // Replaces RoboSpice's default retry policy, so a failed request is reported once.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    public final T loadDataFromNetwork() throws Exception {
        return loadData();
    }

    protected T loadData() {
        return doRequest();
    }

    protected abstract T doRequest();

    /*
    Disables retries of failed requests.
     */
    private static class NoRetryPolicy implements RetryPolicy {
        @Override
        public int getRetryCount() {
            return 0;
        }

        @Override
        public void retry(SpiceException e) {
        }

        @Override
        public long getDelayBeforeRetry() {
            return 0;
        }
    }

}
