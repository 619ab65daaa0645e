package com.bratevik.ptdplib.io;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.ptdplib.io.model.ApiError;

import retrofit.RetrofitError;

/**
 * Request listener that shows failures as a short Toast, with text taken from getErrorMessage.
 */
public class GeneralRequestListener<T> extends BaseRequestListener<T> {
    private final Context mContext;

    public GeneralRequestListener(Context context) {
        mContext = context;
    }

    @Override
    protected void onFailedResult(SpiceException spiceException) {
        // A null Context suppresses the Toast without failing.
        if (mContext != null) {
            String msg = getErrorMessage(spiceException);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks a message in priority order: the message of a NoNetworkException, then a server error
     * body parsed as ApiError, then the cause's own message, and finally the exception's toString
     * when there is no cause.
     */
    public static String getErrorMessage(SpiceException spiceException) {
        String msg;
        if (spiceException instanceof NoNetworkException) {
            msg = spiceException.getMessage();
        } else if (spiceException.getCause() != null) {
            Throwable cause = spiceException.getCause();
            if (cause instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError) spiceException.getCause();
                try {
                    // The response body is converted to ApiError; a body whose message is empty
                    // and whose code is "404" yields "Network error 404".
                    ApiError error = (ApiError) retrofitError.getBodyAs(ApiError.class);
                    if (error != null) {
                        if (!TextUtils.isEmpty(error.message)) {
                            msg = error.message;
                        } else {
                            msg = "Network error " + error.code;
                        }
                    } else {
                        msg = "Network error occured";
                    }
                    return msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            msg = cause.getMessage();
        } else {
            msg = spiceException.toString();
        }
        return msg;
    }

}
