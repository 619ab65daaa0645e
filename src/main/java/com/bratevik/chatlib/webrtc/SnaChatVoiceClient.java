/*
 * Audio-only chat client. It fills in two hooks of AbsSnaChatClient: the SDP constraints and the
 * local media stream, which holds one audio track.
 */
package com.bratevik.chatlib.webrtc;

import android.content.Context;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;

import timber.log.Timber;

/** Voice chat client: the local stream carries one audio track, and offers ask for audio only. */
public class SnaChatVoiceClient extends AbsSnaChatClient {

    public SnaChatVoiceClient(Context context, String url, AbsChatClient.IChatClientListener clientListener) {
        super(context, url, clientListener);
    }

    @Override
    protected void initSdpMediaConstraints() {
        // A new constraints object replaces any earlier one each time this is called.
        mSdpMediaConstraints = new MediaConstraints();
        // Both entries are mandatory: the SDP asks to receive audio and explicitly not video.
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }

    @Override
    protected MediaStream createMediaStream() {
        Timber.d("[createMediaStream]");
        // The audio constraints come from the base class.
        MediaConstraints audioConstraints = createAudioConstraints();
        MediaStream stream = mPcFactory.createLocalMediaStream(TRACK_NAME);
        // The track id is TRACK_NAME with the suffix a0; the stream itself is named TRACK_NAME.
        stream.addTrack(mPcFactory.createAudioTrack(TRACK_NAME + "a0", mPcFactory.createAudioSource(audioConstraints)));
        return stream;
    }
}
