/*
 * Common base for every request in this package. RoboSpice calls loadDataFromNetwork, which goes
 * through loadData to the subclass's doRequest. getService supplies the CareControlApi Retrofit
 * proxy.
 */
package com.bratevik.carecontrol.io.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;
import com.bratevik.carecontrol.io.client.CareControlApi;

abstract class AbsRequest<T> extends RetrofitSpiceRequest<T, CareControlApi> {

    public AbsRequest(Class<T> clazz) {
        super(clazz, CareControlApi.class);
        // The policy below gives zero retries and zero delay, so a failed call is reported at once
        // instead of being repeated.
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
