/*
 * Opens a chat room in an external chat app when a view is clicked. Once that app broadcasts that
 * it has joined the room, the code sends one patients-chat request to the server. Each click first
 * unregisters any receiver left from an earlier click, then registers a fresh one on the
 * application context. It builds the room address from the server host, the user device id and a
 * call-type number, and passes the receiver's toString() as a listener tag. Subclasses supply the
 * context and the token.
 */
package com.bratevik.carecontrol.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.request.PatientsChatRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.libcommon.utils.SnaIntentHelper;

import timber.log.Timber;

public abstract class OnChatButtonClickListener implements View.OnClickListener {

    private final boolean videoEnabled;
    /**
     * Receiver from the most recent click, shared by every instance because it is static. It is
     * null before the first click and again after that receiver has handled its broadcast.
     */
    private static BroadcastReceiver mOnConnectedToRoomReceiver;

    protected OnChatButtonClickListener(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    @Override
    public void onClick(View v) {

        // The receiver unregisters itself once the room is connected; the catch handles one that
        // is no longer registered all the same.
        if (mOnConnectedToRoomReceiver != null) {
            try {
                getContext().getApplicationContext().unregisterReceiver(mOnConnectedToRoomReceiver);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "[onClick] Receiver was not registered");
            }
        }

        mOnConnectedToRoomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The chat app sends back the listener tag that was passed to openChat. Comparing
                // it with this receiver's toString() ignores broadcasts meant for receivers from
                // other clicks.
                if (toString().equals(intent.getStringExtra("com.bratevik.chatlib.EXTRA_LISTENER"))) {
                    context.getApplicationContext().unregisterReceiver(this);
                    // Clear the shared field only if no later click has already replaced it with a
                    // newer receiver.
                    if (mOnConnectedToRoomReceiver == this) {
                        mOnConnectedToRoomReceiver = null;
                    }
                    // Each broadcast starts its own SpiceManager for this one request. It is asked
                    // to stop once the request has finished, whether it succeeded or failed.
                    final SpiceManager spiceManager = new SpiceManager(ApiService.class);
                    spiceManager.start(context.getApplicationContext());
                    // getToken() is read when the broadcast arrives, not at the time of the click.
                    spiceManager.execute(new PatientsChatRequest(getToken(), videoEnabled), new RequestListener() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            if (spiceManager.isStarted()) {
                                spiceManager.shouldStop();
                            }
                        }

                        @Override
                        public void onRequestSuccess(Object result) {
                            if (spiceManager.isStarted()) {
                                spiceManager.shouldStop();
                            }
                        }
                    });
                }
            }
        };

        getContext().getApplicationContext().registerReceiver(mOnConnectedToRoomReceiver, new IntentFilter("com.bratevik.chatlib.ACTION_ON_CONNECTED_TO_ROOM"));
        // https://<host>/chat/index.html#<device id>/<call type>
        String chatRoom = "https://" + CcPrefUtil.getServerHost()
                + "/chat/index.html#";

        // call type flags: 2 = base chat channel, 4 = video
        int callType = 2;
        // Example: with video on the value is 2 | 4 = 6; with video off it stays 2.
        if (videoEnabled) callType |= 4;
        chatRoom += Utils.getUserDeviceId() + "/" + callType;
        // The registered receiver's identity string goes out with the open request, so the
        // connection broadcast can be matched back to this receiver.
        openChat(chatRoom, videoEnabled, mOnConnectedToRoomReceiver.toString());
    }

    protected abstract SpiceManager getSpiceManager();


    protected abstract Context getContext();

    /**
     * Can be overridden to open the room another way. When no app handles the chat intent, the
     * user sees a short toast instead of an uncaught exception.
     */
    protected void openChat(String chatRoom, boolean videoEnabled, String listener) {
        try {
            SnaIntentHelper.openChat(getContext(), chatRoom, videoEnabled, listener);
        } catch (ActivityNotFoundException e) {
            Timber.w("[openChat] Chat app is not installed");
            Toast.makeText(getContext(), R.string.err_overview_chat_missed, Toast.LENGTH_SHORT).show();
        }

    }

    protected abstract String getToken();

}
