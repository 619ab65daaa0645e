/*
 * Manages one WebRTC peer connection per remote socket id on top of the signalling socket from
 * AbsChatClient. Construction builds the PeerConnectionFactory; initChat creates the subclass's
 * local stream and reads ICE servers from preferences; then startChat, or a peer list arriving
 * later, creates connections and sends offers. SocketListener, SDPObserver and PCObserver carry
 * the exchange: remote descriptions and candidates arrive over the socket, and local ones leave
 * through mSocketClient. Signalling callbacks and successful SDP steps post their work onto
 * mHandler, so the shared maps and lists change in that queue's order.
 */
package com.bratevik.chatlib.webrtc;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratevik.chatlib.R;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import timber.log.Timber;

public abstract class AbsSnaChatClient extends AbsChatClient {

    public static final String TRACK_NAME = "SNA";
    private static final long DELAY_BEFORE_OFFER = 5000;

    protected Context mContext;

    protected MediaStream mMediaStream;

    protected PeerConnectionFactory mPcFactory;

    protected MediaConstraints mSdpMediaConstraints;

    /**
     * Keyed by remote socket id, while mConnections keeps the same ids in order; the stats
     * collector polls the first id in that list.
     */
    protected HashMap<String, PeerConnection> mPeerConnections = new HashMap<>(2);
    private List<PeerConnection.IceServer> mIceServers;

    /**
     * One queue for the whole client. Remote candidates gather here until drainRemoteCandidates
     * sets it to null, after which onReceiveIceCandidate hands each one straight to the connection
     * of its socket id.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();

    protected AbsChatClient.IChatClientListener mClientListener;

    /** Collect rtc stats */
    private RtcStatsCollector mStatsCollector;

    protected IChatLogListener mLogListener;

    /**
     * Set by startChat; once true, a peer list arriving later creates connections and sends offers
     * at once.
     */
    private boolean mChatStarted;

    /**
     * Disposes every peer connection and clears both id collections, but keeps the local stream,
     * factory and socket. Used by removeConnections and, after a delay, by onError.
     */
    private Runnable mRemoveConnectionsRunnable = new Runnable() {
        @Override
        public void run() {
            for(PeerConnection pc : mPeerConnections.values()) {
                Timber.w("!!!!! [mRemoveConnectionsRunnable.run] pc: " + pc);
                if(pc != null) {
                    pc.removeStream(mMediaStream);
                    pc.dispose();
                } else {
                    Timber.w("!!!!! [mRemoveConnectionsRunnable.run] Empty peer connection");
                }
            }
            mPeerConnections.clear();
            mConnections.clear();
            if(mClientListener != null) {
                mClientListener.onRemotePeerDisconnected();
            }
        }
    };

    public interface IChatLogListener {
        void onLog(List<Map<String, String>> log);
    }

    /**
     * super(url) runs first and already asks for the socket listener. mContext must be set before
     * createPeerConnectionFactory, which reads preferences through it.
     */
    public AbsSnaChatClient(Context context, String url, AbsChatClient.IChatClientListener listener) {
        super(url);
        mContext = context;
        mClientListener = listener;
        initSdpMediaConstraints();
        createPeerConnectionFactory(mContext);
    }

    protected void onAddStream(MediaStream stream) {}
    protected void onRemoveStream(MediaStream stream) {}

    public void setListener(AbsChatClient.IChatClientListener l) {
        mClientListener = l;
    }

    /**
     * Reads the boolean preference named by pref_webrtc_v8_hw_acc_key (the cast fails if it is not
     * a BooleanPreference). Its value becomes the last argument of initializeAndroidGlobals; the
     * two flags before it are true.
     */
    private void initAndroidGlobals(Context context) {
        Timber.i("[initAndroidGlobals]");
        String key = mContext.getString(R.string.pref_webrtc_v8_hw_acc_key);
        SnaPreferenceManager.BooleanPreference scalePref =
                (SnaPreferenceManager.BooleanPreference) SnaPreferenceManager.getPreference(key);
        boolean vp8HwAcceleration = scalePref.getValue(mContext);
        PeerConnectionFactory.initializeAndroidGlobals(context, true, true, vp8HwAcceleration);
    }

    protected void createPeerConnectionFactory(Context context) {
        initAndroidGlobals(mContext);
        mPcFactory = new PeerConnectionFactory(null);
    }

    protected boolean initMediaStream() {
        mMediaStream = createMediaStream();
        return mMediaStream != null;
    }

    /**
     * Returns false only when createMediaStream gives null, and then leaves the ICE server list
     * untouched. Otherwise the list holds the user-entered server, if any, followed by the bundled
     * ice_servers array when that preference is on. The LinkedHashSet keeps that order and drops
     * repeats, so a user entry X with an array of X and Y yields X, Y. The list may end up empty.
     */
    public boolean initChat() {
        boolean result = false;
        if(!initMediaStream()) {
            Timber.e("[initChat] MediaStream has not been initialized");
        } else {
            Set<String> iceServers = new LinkedHashSet<>();
            String iceServerPrefKey = mContext.getString(R.string.pref_webrtc_ice_server_key);
            SnaPreferenceManager.StringPreference icePref =
                    (SnaPreferenceManager.StringPreference) SnaPreferenceManager.getPreference(iceServerPrefKey);
            String icePrefValue = icePref.getValue(mContext);
            if(!TextUtils.isEmpty(icePrefValue)) {
                iceServers.add(icePrefValue);
            }
            String predefIceServersPrefKey = mContext.getString(R.string.pref_webrtc_ice_servers_list_key);
            SnaPreferenceManager.BooleanPreference usePredefinedServersPref =
                    (SnaPreferenceManager.BooleanPreference) SnaPreferenceManager.getPreference(predefIceServersPrefKey);
            if(usePredefinedServersPref.getValue(mContext)) {
                String[] predefinedIceServers = mContext.getResources().getStringArray(R.array.ice_servers);
                iceServers.addAll(Arrays.asList(predefinedIceServers));
            }
            mIceServers = new ArrayList<>();
            for(String iceServer : iceServers) {
                mIceServers.add(new PeerConnection.IceServer(iceServer));
            }
            result = true;
        }
        return result;
    }

    protected abstract MediaStream createMediaStream();

    /** The constraints of the local audio source, the same for video and voice chats. */
    protected static MediaConstraints createAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        return audioConstraints;
    }

    protected abstract void initSdpMediaConstraints();

    @Override
    protected ChatWebSocketClient.OnSocketEventListener getEventListener() {
        return new SocketListener();
    }

    /**
     * The teardown is only posted, so it runs after any work already queued on the handler. Each
     * connection has the local stream removed before it is disposed, and the stream and factory
     * are disposed after the connections. The listeners and mContext are cleared at the end.
     */
    @Override
    public synchronized void disconnect() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Timber.v("[disconnect]");

                if (mSocketClient != null) {
                    mSocketClient.close();
                    mSocketClient = null;
                }

                mContext = null;

                for (String connection : mConnections) {
                    PeerConnection pc = mPeerConnections.get(connection);
                    if (pc != null) {
                        pc.removeStream(mMediaStream);
                        pc.dispose();
                    }
                }
                mConnections.clear();
                mPeerConnections.clear();

                if (mMediaStream != null) {
                    mMediaStream.dispose();
                    mMediaStream = null;
                }
                if (mPcFactory != null) {
                    mPcFactory.dispose();
                    mPcFactory = null;
                }

                mLogListener = null;
                mClientListener = null;
            }
        });
    }

    /**
     * A non-null listener creates the collector on first use and starts it unless it is already
     * running. A null listener sets started to false, so the pending poll does not reschedule
     * itself.
     */
    public void setLogListener(IChatLogListener l) {
        mLogListener = l;
        if (mLogListener != null) {
            if (mStatsCollector == null) {
                mStatsCollector = new RtcStatsCollector();
            }
            if (!mStatsCollector.started) {
                mStatsCollector.start();
            }
        } else if (mStatsCollector != null) {
            mStatsCollector.stop();
        }
    }

    private void addLog(List<Map<String, String>> log) {
        if (mLogListener != null) {
            mLogListener.onLog(log);
        }
    }

    /**
     * Builds a connection for each known socket id and stores it under that id; ids with a null
     * result are logged and left out of the map.
     */
    private void createPeerConnections() {
        for (String connection : mConnections) {
            PeerConnection pc = createPeerConnection(connection);
            if(pc != null) {
                mPeerConnections.put(connection, pc);
            } else {
                Timber.w("[createPeerConnections] Can not create PC: " + connection);
            }
        }
    }

    /**
     * Uses mIceServers and mMediaStream, both set by initChat, so initChat has to run first. The
     * PCObserver carries socketId so local candidates go back to this peer.
     */
    protected PeerConnection createPeerConnection(String socketId) {
        Timber.d("[createPeerConnection] " + socketId);
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));

        PeerConnection pc = mPcFactory.createPeerConnection(mIceServers, pcConstraints, new PCObserver(socketId));
        pc.addStream(mMediaStream);

        return pc;
    }

    private void sendOffers() {
        for (String connection : mConnections) {
            sendOffer(connection);
        }
    }

    /**
     * Needs a connection already stored for socketId. createOffer is asynchronous: the offer
     * arrives in SDPObserver.onCreateSuccess, and the offer flag true marks this side as the one
     * offering.
     */
    private void sendOffer(String socketId) {
        PeerConnection pc = mPeerConnections.get(socketId);
        Timber.d("[sendOffer] " + socketId + " . Waiting for onCreateSuccess()");
        pc.createOffer(new SDPObserver(socketId, true), mSdpMediaConstraints);
    }

    /**
     * True when any connection is CONNECTED, COMPLETED, NEW or CHECKING, so one failed connection
     * among others still counts as connected; no connections gives false. Example: FAILED plus
     * CHECKING gives true.
     */
    public boolean checkConnection() {
        boolean connected = false;
        for(PeerConnection pc : mPeerConnections.values()) {
            PeerConnection.IceConnectionState state = pc.iceConnectionState();
            if(state.equals(PeerConnection.IceConnectionState.CONNECTED)
                    || state.equals(PeerConnection.IceConnectionState.COMPLETED)
                    || state.equals(PeerConnection.IceConnectionState.NEW)
                    || state.equals(PeerConnection.IceConnectionState.CHECKING)) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Offers go out here only when the peer list is already known; otherwise mChatStarted lets
     * onGetPeers send them when the list arrives. If initChat fails, the flag stays false and
     * nothing is created.
     */
    public void startChat() {
        Timber.v("!!!!! startChat");
        if (initChat()) {
            if (mConnections.size() > 0) {
                createPeerConnections();
                sendOffers();
            }
            mChatStarted = true;
        }
    }

    /**
     * Posting puts the teardown behind any signalling work already queued on mHandler.
     */
    public void removeConnections() {
        Timber.v("!!!!! removeConnections mPeerConnections");
        mHandler.post(mRemoveConnectionsRunnable);
    }

    /**
     * Polls stats of the first known connection every 3 seconds while started is true and a log
     * listener is set.
     */
    private class RtcStatsCollector {
        volatile boolean started = false;

        RtcStatsCollector() {}

        void start() {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The loop re-posts itself only from inside this branch. It ends once stopped,
                    // once the listener is cleared, when no peer is known, or when the first id
                    // has no connection, and only a new start() posts it again.
                    if (started && mLogListener != null && mConnections.size() > 0) {
                        String socketId = mConnections.get(0);
                        final PeerConnection pc = mPeerConnections.get(socketId);
                        if (pc != null) {
                            pc.getStats(new StatsObserver() {
                                @Override
                                public void onComplete(final StatsReport[] reports) {
                                    // getStats answers through this observer, so the reports are
                                    // moved onto mHandler before they become a log entry.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Map<String, String>> stats = getVideoStats(reports);
                                            addLog(stats);
                                        }
                                    });
                                }
                            }, null);
                            mHandler.postDelayed(this, 3000);
                        }
                    }
                }
            };
            mHandler.post(runnable);
            started = true;
        }

        void stop() {
            started = false;
        }

        /**
         * Keeps only reports of type ssrc, one map each. It skips the ssrc and transportId values
         * and any name containing Echo, and strips goog from names: googFrameRateSent becomes
         * FrameRateSent.
         */
        private List<Map<String, String>> getVideoStats(StatsReport[] reports) {
            List<Map<String, String>> result = new ArrayList<>(4);
            for(StatsReport report : reports) {
                if(report.type.equals("ssrc")) {
                    Map<String, String> reportMap = new HashMap<>();
                    for(StatsReport.Value value : report.values) {
                        if(!"ssrc".equals(value.name) && !"transportId".equals(value.name) && !value.name.contains("Echo")) {
                            String name = value.name.replace("goog", "");
                            reportMap.put(name, value.value);
                        }
                    }
                    result.add(reportMap);
                }
            }
            return result;
        }
    }

    private class SocketListener implements ChatWebSocketClient.OnSocketEventListener {

        private Runnable pendingOfferTask = new Runnable() {
            @Override
            public void run() {
                sendOffers();
            }
        };

        /**
         * Replaces the id list with the received list object itself. Before startChat the list is
         * only stored for startChat to use.
         */
        @Override
        public void onGetPeers(final List<String> connections, final String mySocketId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Timber.v("!!!!! onGetPeers: " + connections.size());
                    mConnections = connections;
                    mMySocketId = mySocketId;
                    if (mChatStarted) {
                        createPeerConnections();
                        sendOffers();
                    }
                    if(mClientListener != null) {
                        mClientListener.onGetPeers();
                    }
                }
            });
        }

        /**
         * An existing client does not offer to a newcomer. It only prepares a connection and
         * records the id, then waits for the newcomer's offer, which onReceiveAnswerOrOffer
         * applies to this connection.
         */
        @Override
        public void onNewPeerConnected(final String socketId) {
            Timber.v("!!!!! onNewPeerConnected");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PeerConnection pc = createPeerConnection(socketId);
                    mPeerConnections.put(socketId, pc);
                    mConnections.add(socketId);
                }
            });
        }

        /**
         * The flag is true for an answer and false for an offer, and it becomes the SDPObserver's
         * offer flag. An answer completes this side's own offer, while an offer leads to creating
         * an answer once it is applied. A connection must already exist for socketId.
         */
        @Override
        public void onReceiveAnswerOrOffer(final boolean answerOrOffer, final String socketId, final SessionDescription sd) {
            Timber.v("!!!!! onReceiveAnswerOrOffer: " + (answerOrOffer ? "answer" : "offer"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(pendingOfferTask);
                    PeerConnection pc = mPeerConnections.get(socketId);
                    SdpObserver observer = new SDPObserver(socketId, answerOrOffer);
                    pc.setRemoteDescription(observer, sd);
                    if(mClientListener != null) {
                        mClientListener.onReceiveAnswerOrOffer(answerOrOffer);
                    }
                }
            });
        }

        @Override
        public void onReceiveIceCandidate(final String socketId, final IceCandidate iceCandidate) {
            Timber.v("!!!!! onReceiveIceCandidate");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Timber.d("[onReceiveIceCandidate] Add to queue: " + (queuedRemoteCandidates != null) + " -> " + iceCandidate);
                    if(queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(iceCandidate);
                    } else {
                        PeerConnection pc = mPeerConnections.get(socketId);
                        pc.addIceCandidate(iceCandidate);
                    }
                }
            });
        }

        /**
         * Disposes only this peer's connection and removes its id from both collections. A missing
         * connection is logged and the ids are removed anyway.
         */
        @Override
        public void onRemovePeerConnection(final String socketId) {
            Timber.v("!!!!! onRemovePeerConnection");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Timber.d("[onRemovePeerConnection] " + socketId);
                    PeerConnection pc = mPeerConnections.get(socketId);
                    if(pc != null) {
                        pc.removeStream(mMediaStream);
                        pc.dispose();
                    } else {
                        Timber.w("[onRemovePeerConnection] Empty peer connection: " + socketId);
                    }
                    mPeerConnections.remove(socketId);
                    mConnections.remove(socketId);
                    if(mClientListener != null) {
                        mClientListener.onRemotePeerDisconnected();
                    }
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            Timber.v("!!!!! onMessage: " + message);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClientListener.onMessage(message);
                }
            });
        }

        /**
         * The error is shown as a toast through mContext, and 2 seconds later every peer
         * connection is torn down through mRemoveConnectionsRunnable.
         */
        @Override
        public void onError(Exception ex) {
            Timber.v("!!!!! onError: " + ex);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
            });
            mHandler.postDelayed(mRemoveConnectionsRunnable, 2000);
        }
    }

    /**
     * One observer follows one description exchange with one peer. offer is true when this side
     * sent the offer, both while creating it and when the peer's answer is applied, and false when
     * answering a received offer.
     */
    private class SDPObserver implements SdpObserver {
        final String socketId;
        final boolean offer;

        private SessionDescription localSdp;

        SDPObserver(String socketId, boolean offer) {
            super();
            this.socketId = socketId;
            this.offer = offer;
        }

        /**
         * The created description is rewritten by WebRtcUtils.preferISAC before it is set locally.
         * It is kept in localSdp because the offer path sends that copy, and passing this observer
         * again routes onSetSuccess back here.
         */
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Timber.d("[onCreateSuccess]" + (" Offer=" + offer + " ") + socketId  + " sdpType: " + origSdp.type);
                    SessionDescription sdp = new SessionDescription(origSdp.type, WebRtcUtils.preferISAC(origSdp.description));
                    localSdp = sdp;
                    PeerConnection pc = mPeerConnections.get(socketId);
                    pc.setLocalDescription(SDPObserver.this, sdp);
                    Timber.d("[onCreateSuccess] Set local description. Waiting for onSetSuccess()");
                }
            });
        }

        /**
         * Runs after each set step, which it tells apart by the descriptions the connection
         * already holds. Offer side: no remote yet means the local offer is sent (flag false); a
         * remote means the answer was applied, so queued candidates are added. Answer side: no
         * local description means the offer was just applied, so an answer is created; otherwise
         * the answer is sent (flag true) and the queue drained.
         */
        @Override
        public void onSetSuccess() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Timber.d("[onSetSuccess] " + socketId + (" offer=" + offer));
                    PeerConnection pc = mPeerConnections.get(socketId);
                    if(pc != null) {
                        if (offer) {
                            if (pc.getRemoteDescription() != null) {
                            /*
                            Remote description is already set: drain the queue of remote candidates.
                            */
                                drainRemoteCandidates(pc);
                            } else {
                            /*
                            We've just set our local SDP so time to send it.
                             */
                                mSocketClient.sendAnswerOrOffer(false, socketId, localSdp);
                            }
                        } else {
                            if (pc.getLocalDescription() == null) {
                                Timber.d("[onSetSuccess] Create answer. Wait to set local description.");
                                pc.createAnswer(SDPObserver.this, mSdpMediaConstraints);
                            } else {
                                SessionDescription sdp = pc.getLocalDescription();
                                mSocketClient.sendAnswerOrOffer(true, socketId, sdp);
                                drainRemoteCandidates(pc);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Adds every queued candidate to the given connection, whatever socket it came from, then
         * drops the queue; later calls find null and do nothing.
         */
        private void drainRemoteCandidates(PeerConnection pc) {
            Timber.d("[drainRemoteCandidates] Size: " + (queuedRemoteCandidates != null ? queuedRemoteCandidates.size() : 0));
            if (queuedRemoteCandidates != null) {
                for (IceCandidate candidate : queuedRemoteCandidates) {
                    Timber.d("[drainRemoteCandidates] Drain: " + candidate);
                    pc.addIceCandidate(candidate);
                }
                queuedRemoteCandidates = null;
            }
        }

        @Override
        public void onCreateFailure(String s) {
            Timber.w("[onCreateFailure] " + socketId + " " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Timber.w("[onSetFailure] " + socketId + " " + s);
        }
    }

    /**
     * Ties the WebRTC callbacks of one connection to its socket id.
     */
    private class PCObserver extends BasicPcObserver {
        final String socketId;

        PCObserver(String socketId) {
            this.socketId = socketId;
        }

        /**
         * Each local candidate is sent to this peer through the socket from the handler's queue.
         */
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            super.onIceCandidate(iceCandidate);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSocketClient.sendIceCandidate(socketId, iceCandidate);
                }
            });
        }

        /**
         * Only FAILED has an effect here: the listener gets a text message. Other states reach the
         * base class and are otherwise ignored.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            super.onIceConnectionChange(iceConnectionState);
            switch (iceConnectionState) {
                case FAILED:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mClientListener.onMessage("Ice connection failed");
                        }
                    });

                    break;

                default:
                    break;
            }
        }

        /**
         * Called directly, not posted to mHandler, so subclass hooks run on whatever thread
         * delivers this callback.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            super.onAddStream(mediaStream);
            AbsSnaChatClient.this.onAddStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            super.onRemoveStream(mediaStream);
            AbsSnaChatClient.this.onRemoveStream(mediaStream);
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            super.onDataChannel(channel);
            Timber.d("[onDataChannel] " + channel.label());
        }
    }
}
