// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to one remote peer. Offers and answers are SDP text built from the local streams
 * (one m-line per media kind, an ssrc line per local track); setting a local description gathers
 * one host candidate per m-line; a remote description's tracks are announced as a remote stream;
 * once both descriptions are set, ICE goes from checking to connected. Observers are called on the
 * engine's signalling thread.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<MediaStream> remoteStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Unlike the native engine, adding or removing a stream here never calls
     * onRenegotiationNeeded; the change only shows in the next offer or answer.
     */
    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The SDP text is built here from the local tracks and the OfferToReceive constraints rather
     * than by the native engine, and it carries no ICE credentials or fingerprints.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            if (hasLocalTrack(kind) || constraints.isTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo")) {
                kinds.add(kind);
            }
        }
        String sdp = buildSdp(kinds);
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            run(() -> sdpObserver.onCreateFailure("No remote offer to answer"));
            return;
        }
        String sdp = buildSdp(mediaKinds(offer.description));
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    /**
     * Neither description setter checks the SDP or ever calls onSetFailure, unlike the native
     * engine; the gathered candidates are fixed loopback host candidates, one per m-line, with
     * ports counting up from 50000.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        run(() -> {
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<String> kinds = mediaKinds(sdp.description);
            for (int i = 0; i < kinds.size(); i++) {
                observer.onIceCandidate(new IceCandidate(kinds.get(i), i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkIce();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        run(() -> {
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            for (MediaStream stream : remoteStreams(sdp.description)) {
                remoteStreams.add(stream);
                observer.onAddStream(stream);
            }
            checkIce();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** False while there is no remote description to match the candidate against. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Stored candidates are never read, so no connectivity check uses them.
        if (remoteDescription == null) return false;
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    /**
     * Always delivers an empty array, whereas the native engine reports on the connection and its
     * tracks; the track argument is ignored.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        run(() -> statsObserver.onComplete(new StatsReport[0]));
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void dispose() {
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
        for (MediaStream stream : remoteStreams) stream.dispose();
        remoteStreams.clear();
    }

    private void run(Runnable task) {
        PeerConnectionFactory.SIGNALLING_THREAD.execute(() -> {
            if (iceState != IceConnectionState.CLOSED) task.run();
        });
    }

    /**
     * ICE goes to CONNECTED as soon as both descriptions are set, with no real checks, so FAILED
     * and DISCONNECTED never occur here.
     */
    private void checkIce() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onIceConnectionReceivingChange(true);
        }
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) return true;
        }
        return false;
    }

    private String buildSdp(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) sdp.append(' ').append(stream.label());
        sdp.append("\r\n");
        int ssrc = 1000;
        for (String kind : kinds) {
            boolean audio = kind.equals("audio");
            sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111 103 0\r\n" : " 9 UDP/TLS/RTP/SAVPF 100\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\n")
                    .append(hasLocalTrack(kind) ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\na=rtpmap:0 PCMU/8000\r\n"
                            : "a=rtpmap:100 VP8/90000\r\n");
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    sdp.append("a=ssrc:").append(ssrc++).append(" msid:").append(stream.label()).append(' ')
                            .append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
        }
        return kinds;
    }

    /** The streams that the remote peer sends, from the ssrc lines of each m-line. */
    private static List<MediaStream> remoteStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
                MediaStream stream = streams.computeIfAbsent(msid[0], MediaStream::new);
                if ("audio".equals(kind)) stream.addTrack(new AudioTrack(msid[1]));
                else stream.addTrack(new VideoTrack(msid[1]));
            }
        }
        return new ArrayList<>(streams.values());
    }
}
