/*
 * Handles failed RoboSpice requests: it shows a short toast with a readable error message, logs it
 * and reports a network error against the configured server host. Success handling is left to
 * subclasses.
 */
package com.bratevik.carecontrol.io;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.carecontrol.io.model.ApiError;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.libcommon.utils.BaseRMSUtil;

import retrofit.RetrofitError;

import timber.log.Timber;

public class CcRequestListener<T> extends BaseRequestListener<T> {

    private Context mContext;

    public CcRequestListener(Context context) {
        mContext = context;
    }

    @Override
    protected void onFailedResult(SpiceException spiceException) {
        String errMsg = getErrorMessage(spiceException);

        // A null context skips the toast, the log and the report alike, so the failure then goes
        // unreported.
        if (mContext != null) {
            Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();

            Timber.e(spiceException, errMsg);
            BaseRMSUtil.sendNetworkError(mContext, CcPrefUtil.getServerHost());
        }
    }

    /**
     * Picks the most specific text available. A NoNetworkException gives its own message. A
     * RetrofitError cause whose body parses as ApiError with a non-null message returns that
     * message. Any other cause gives the cause's message, and an exception with no cause falls
     * back to toString.
     */
    public static String getErrorMessage(SpiceException spiceException) {
        String errMsg;
        if ((spiceException instanceof NoNetworkException)) {
            errMsg = spiceException.getMessage();
        } else if (spiceException.getCause() != null) {

            Throwable cause = spiceException.getCause();
            if (cause instanceof RetrofitError) {
                RetrofitError error = ((RetrofitError) spiceException.getCause());
                // Any parsing exception is swallowed, so an unexpected error body falls through to
                // the cause's message.
                try {
                    ApiError apiError = (ApiError) error.getBodyAs(ApiError.class);
                    if (apiError != null && apiError.message != null) {
                        return apiError.message;
                    }
                } catch (Exception e) {
                    //ignore
                }
            } //end if

            errMsg = cause.getMessage();
        } else {
            errMsg = spiceException.toString();
        }
        return errMsg;
    }
}
