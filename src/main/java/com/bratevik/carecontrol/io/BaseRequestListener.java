/*
 * Turns RoboSpice callbacks into overridable hooks: both final callbacks call onAnyResult first
 * and then onSuccessResult or onFailedResult, so shared handling runs before result handling;
 * every hook does nothing by default.
 */
package com.bratevik.carecontrol.io;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class BaseRequestListener<T> implements RequestListener<T> {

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

    protected void onAnyResult() {

    }

    protected void onSuccessResult(T t) {

    }

    protected void onFailedResult(SpiceException spiceException) {

    }
}
