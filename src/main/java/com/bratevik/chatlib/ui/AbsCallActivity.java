package com.bratevik.chatlib.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevik.chatlib.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

abstract class AbsCallActivity extends Activity {
    protected TextView mButtonAcceptOne;
    protected TextView mButtonAcceptTwo;
    protected TextView mButtonAcceptThree;
    protected TextView mButtonReject;
    private TextView mNameView;
    private ImageView mAvatarView;
    private TextView mRoleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        initViews();
    }

    protected void onRejectClicked() {
        finish();
    }

    protected abstract void onCallClicked(int callType);

    protected class OnRejectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onRejectClicked();
        }
    }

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

            OkHttpClient client = getTrustedAllClient();

            Picasso pic = new Picasso.Builder(this)
                    .downloader(new OkHttpDownloader(client))
                    .build();

            pic.load(avatarUrl)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.im_default_user)
                    .into(mAvatarView);
        } else {
            Timber.w("Avatar is empty");
        }
    }

    protected void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mNameView.setText(name);
        }
    }

    protected void setRole(String role) {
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

    private void initViews() {
        mButtonAcceptOne = (TextView) findViewById(R.id.btnAcceptOne);
        mButtonAcceptTwo = (TextView) findViewById(R.id.btnAcceptTwo);
        mButtonAcceptThree = (TextView) findViewById(R.id.btnAcceptThree);
        mButtonReject = (TextView) findViewById(R.id.btnReject);
        mNameView = (TextView) findViewById(R.id.name);
        mRoleView = (TextView) findViewById(R.id.role);
        mAvatarView = (ImageView) findViewById(R.id.photo);
    }

    private OkHttpClient getTrustedAllClient() {

        OkHttpClient result = new OkHttpClient();

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        result.setHostnameVerifier(hostnameVerifier);
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        // Install the all-trusting trust manager

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            result.setSslSocketFactory(sc.getSocketFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
