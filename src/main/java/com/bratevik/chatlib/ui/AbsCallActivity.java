/*
 * Base incoming-call screen. It inflates the call layout, holds the accept and reject buttons, and
 * shows the caller's name, role and avatar. Subclasses attach OnCallListener instances with a call
 * type and an OnRejectListener. Accepting rewrites the final digit of mUrl through buildValidUrl,
 * then openNativeChat picks the voice or video chat activity from that digit and closes this
 * screen. The Picasso instance is built lazily for the avatar and shut down in onDestroy.
 */
package com.bratevik.chatlib.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.chatlib.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

abstract class AbsCallActivity extends Activity {
    protected TextView mButtonAcceptOne;
    protected TextView mButtonAcceptTwo;
    protected TextView mButtonAcceptThree;
    protected TextView mButtonReject;
    private TextView mNameView;
    private ImageView mAvatarView;
    /** The chat URL the screen was started with (EXTRA_URL). */
    protected String mUrl;
    private TextView mRoleView;
    /**
     * Built on the first setAvatar call with a non-empty URL, then reused; shut down and cleared
     * in onDestroy.
     */
    private Picasso mPicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Null when no avatar was ever loaded, so there is nothing to shut down.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
        super.onDestroy();
    }

    protected void onRejectClicked() {
        finish();
    }

    /**
     * A URL that fails the pattern gives null, which shows a toast and closes the call screen
     * without opening a chat.
     */
    protected void onCallClicked(int callType) {
        Timber.d("[onCallClicked] callType=" + callType);
        String chatroomUrl = buildValidUrl(callType);
        if (chatroomUrl != null) {
            openNativeChat(chatroomUrl);
        } else {
            Toast.makeText(this, "Can not initiate chat", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected class OnRejectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onRejectClicked();
        }
    }

    /**
     * Holds its own call type, so one listener class serves every accept button.
     */
    protected class OnCallListener implements View.OnClickListener {
        public final int callType;

        public OnCallListener(int callType) {
            this.callType = callType;
        }

        @Override
        public void onClick(View v) {
            onCallClicked(callType);
        }
    }

    protected void setAvatar(String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {

            if (mPicasso == null) {
                mPicasso = new Picasso.Builder(this)
                        .downloader(new OkHttpDownloader(new OkHttpClient()))
                        .build();
            }

            // RGB_565 takes 2 bytes per pixel instead of 4; the default user image shows until the
            // download finishes.
            mPicasso.load(avatarUrl)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.im_default_user)
                    .into(mAvatarView);
        } else {
            Timber.w("Avatar is empty");
        }
    }

    protected void setName(String name) {
        // An empty name leaves the view's existing text in place.
        if (!TextUtils.isEmpty(name)) {
            mNameView.setText(name);
        }
    }

    protected void setRole(String role) {
        // An empty role leaves the view's existing text in place.
        if (!TextUtils.isEmpty(role)) {
            mRoleView.setText(role);
        }
    }

    /////////////////////////////////////////
    // The last character of the url is a bit mask: 4, else 2, else 1; 0 if it can't be parsed
    public static int getCallType(String url) {
        int mode = 0;

        if (!TextUtils.isEmpty(url)) {
            String strCt = url.substring(url.length() - 1);

            try {
                final int ct = Integer.parseInt(strCt);
                // Examples: ".../5" gives 4; ".../3" gives 2; ".../0" matches neither bit and
                // gives 1; ".../x" fails to parse and leaves 0.
                if ((ct & 4) > 0) {
                    mode = 4;
                } else if ((ct & 2) > 0) {
                    mode = 2;
                } else {
                    mode = 1;
                }

            } catch (NumberFormatException e) {
                Timber.w("Can not define call type from: " + url);
            }
        }

        return mode;
    }

    protected String buildValidUrl(int callType) {
        // The URL must end in a slash and one digit from 1 to 7, read as a mode bitmask. Any other
        // URL returns null.
        Pattern URL_PATTERN = Pattern.compile("^(.*)([\\/][1-7])$");
        Matcher urlMatcher = URL_PATTERN.matcher(mUrl);
        String url = null;
        if (urlMatcher.matches()) {
            // The pattern guarantees that this last slash sits right before the final digit, so
            // the substring below keeps everything up to and including that slash.
            int lastSlashIndex = mUrl.lastIndexOf("/");
            // Bit 1 is always set, so type 4 gives 7, type 2 gives 3 and any other type gives 1.
            // For example, ".../5" with type 2 becomes ".../3".
            int newEnding = 1;
            // Video also enables the microphone (fall-through)
            switch (callType) {
                case 4:
                    newEnding |= 4;
                case 2:
                    newEnding |= 2;
            }
            url = mUrl.substring(0, lastSlashIndex + 1) + newEnding;
            Timber.d("RESULT=" + url);
        } else {
            Timber.w("[buildValidUrl] Invalid url");
        }
        return url;
    }

    protected void openNativeChat(String url) {
        Class<? extends AbsChatActivity> chatActivityClass;
        // Only type 2 opens voice chat; every other type, including 1 and 7, opens video chat.
        switch (getCallType(url)) {
            case 2:
                chatActivityClass = VoiceChatActivity.class;
                break;
            default:
                chatActivityClass = VideoChatActivity.class;
        }
        // The start intent carries the rewritten URL, and the chat screen reads its mode from the
        // final digit again.
        Intent intent = AbsChatActivity.getStartIntent(this, chatActivityClass, url);
        startActivity(intent);
        // Finishing removes the call screen, so going back does not return to it.
        finish();
    }

    /**
     * Runs after setContentView in onCreate, so these ids must exist in activity_call.
     */
    private void initViews() {
        mButtonAcceptOne = (TextView) findViewById(R.id.btnAcceptOne);
        mButtonAcceptTwo = (TextView) findViewById(R.id.btnAcceptTwo);
        mButtonAcceptThree = (TextView) findViewById(R.id.btnAcceptThree);
        mButtonReject = (TextView) findViewById(R.id.btnReject);
        mNameView = (TextView) findViewById(R.id.name);
        mRoleView = (TextView) findViewById(R.id.role);
        mAvatarView = (ImageView) findViewById(R.id.photo);
    }

}
