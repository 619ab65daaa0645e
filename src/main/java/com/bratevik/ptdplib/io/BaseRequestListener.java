/*
 * Turns RoboSpice's two callbacks into optional hooks. Each final callback runs onAnyResult first
 * and then the hook for its outcome, so subclasses override only the cases they need.
 */
package com.bratevik.ptdplib.io;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class BaseRequestListener<T> implements RequestListener<T> {

    protected void onFailedResult(SpiceException e) {
    }

    protected void onSuccessResult(T result) {
    }

    protected void onAnyResult() {
    }

    @Override
    public final void onRequestFailure(SpiceException spiceException) {
        onAnyResult();
        onFailedResult(spiceException);
    }

    @Override
    public final void onRequestSuccess(T t) {
        onAnyResult();
        onSuccessResult(t);
    }

}
