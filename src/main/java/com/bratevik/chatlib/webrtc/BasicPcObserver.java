/*
 * Logs the peer-connection callbacks it implements at verbose level through Timber and does
 * nothing more. Subclasses can extend it and override only the events they act on. The class is
 * abstract, so it is only used through such subclasses. A subclass that overrides a method and
 * still wants the log line must call super.
 */
package com.bratevik.chatlib.webrtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import timber.log.Timber;

public abstract class BasicPcObserver implements PeerConnection.Observer {


    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Timber.v("[onSignalingChange] NewState=" + newState);
    }


    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Timber.v("[onIceConnectionChange] NewState=" + newState);
    }


    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Timber.v("[onIceConnectionReceivingChange] Changed to " + receiving);
    }


    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Timber.v("[onIceGatheringChange] NewState=" + newState);
    }


    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Timber.v("[onIceCandidate] Candidate=" + candidate);
    }


    @Override
    public void onAddStream(MediaStream stream) {
        // Reads the stream's label and its audio and video track counts, so it expects a non-null
        // stream.
        Timber.v("[onAddStream] Stream=" + stream.label() + " Audios=" + stream.audioTracks.size()
                + " Videos=" + stream.videoTracks.size());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Timber.v("[onRemoveStream] Stream=" + stream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Timber.v("[onDateChannel] DataChannel=" + dataChannel);
    }


    @Override
    public void onRenegotiationNeeded() {
        Timber.v("[onRenegotiationNeeded]");
    }
}
