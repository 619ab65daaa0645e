/*
 * Signaling channel over a WebSocket. Once the socket opens, it sends a join_room request for the
 * configured room and starts a ping timer. Each incoming text frame is parsed as a JSON envelope
 * with eventName and data. processEvent routes it by name to a handler that re-parses data and
 * hands peers, session descriptions or ICE candidates to OnSocketEventListener. Outgoing offers,
 * answers and candidates use the same envelope and go through the logging send override. All
 * handlers share mListener, which close clears, after which parsed events are dropped. mTimer is
 * cancelled when the socket closes or fails.
 */
package com.bratevik.chatlib.webrtc;

import java.net.ConnectException;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import timber.log.Timber;

class ChatWebSocketClient extends WebSocketClient {
    private static final String KEY_EVENT_NAME = "eventName";
    private static final String KEY_DATA = "data";

    /**
     * The candidate's m-line index travels under the wire key "label" and its SDP line under
     * "candidate". Sending and receiving use the same keys, so both ends must agree on them.
     */
    private static final String KEY_CANDIDATE_MLINEINDEX = "label";
    private static final String KEY_CANDIDATE_SDP = "candidate";
    private static final String KEY_CANDIDATE_MID = "mid";
    private static final String KEY_SOCKET_ID = "socketId";

    //=============================================================================================
    // Interface
    //=============================================================================================
    interface OnSocketEventListener {
        /**
         * Receives the ids listed under "connections" in a get_peers event, in array order, plus
         * this client's own id taken from "you".
         */
        void onGetPeers(List<String> connections, String myId);
        void onNewPeerConnected(String socketId);
        void onRemovePeerConnection(String socketId);
        /**
         * answer is true for a receive_answer event and false for receive_offer.
         */
        void onReceiveAnswerOrOffer(final boolean answer, final String socketId, SessionDescription sdp);
        void onReceiveIceCandidate(String socketId, IceCandidate iceCandidate);
        void onMessage(String message);
        void onError(Exception ex);
    }

    //=============================================================================================
    // FIELDS
    //=============================================================================================
    final String mRoom;
    /**
     * Package-visible and cleared by close(). Every handler checks it for null before calling it.
     */
    OnSocketEventListener mListener;
    /**
     * Daemon timer, so it does not keep the process alive. It is created once per instance and
     * cancelled on close or error. A cancelled Timer rejects new tasks, so the ping schedule can
     * run for only one connection of this instance.
     */
    private Timer mTimer = new Timer(true);

    //=============================================================================================
    // CONSTRUCTOR
    //=============================================================================================
    ChatWebSocketClient(String server, String room, OnSocketEventListener listener) {
        // URI.create throws IllegalArgumentException if the server string is not a valid URI, so
        // construction fails before any connection attempt.
        super(URI.create(server));
        mRoom = room;
        mListener = listener;
    }

    //=============================================================================================
    // EXTEND CLIENT
    //=============================================================================================
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Timber.v("[onOpen] " + handshakedata.getHttpStatus() + " " + handshakedata.getHttpStatusMessage());
        // The join request goes out first, so the server sees the room before the first ping. That
        // ping is scheduled 1000 ms later and repeated every 60000 ms.
        joinRoom(mRoom);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Failures such as sending on a socket that is no longer open are caught here.
                    // An exception escaping a TimerTask would end the timer's thread and stop all
                    // later pings.
                    send("ping");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Timber.d("ChatWebSocketClient ping");
            }
        }, 1000, 60000);
    }

    @Override
    public void onMessage(String message) {
        Timber.v("[onMessage] " + message);
        try {
            // A frame that is not JSON, or that lacks either key, throws JSONException. It is then
            // logged and skipped, and nothing reaches the listener.
            JSONObject msgJson = new JSONObject(message);
            String event = msgJson.getString(KEY_EVENT_NAME);
            String data = msgJson.getString(KEY_DATA);
            processEvent(event, data);
        } catch (JSONException ex) {
            Timber.w("[onMessage] Can not parse message. Skip it");
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Timber.d("[onClose] code=" + code + ", reason=" + reason + ", remote=" + remote);
        // Only code 1006 gets an extra log line; no code changes how the close is handled.
        switch (code) {
            case 1006:
                Timber.d("[onClose] CLOSE_ABNORMAL (Used to indicate that a connection was closed abnormally (that is, with no close frame being sent) when a status code is expected)");
                break;
            default:
                break;
        }
        // Stops the ping task, since the socket it would send on is closed.
        mTimer.cancel();
    }

    @Override
    public void onError(Exception ex) {
        Timber.e("[onError] " + ex);
        // A ConnectException is reported to the listener as a text message rather than through
        // onError. Any other exception is passed on unchanged. In both cases pinging stops.
        if (ex instanceof ConnectException) {
            // Internet issue
            if (mListener != null) {
                mListener.onMessage("Can not connect signaling server");
            }

        } else {
            if (mListener != null) {
                mListener.onError(ex);
            }
        }
        mTimer.cancel();
    }

    @Override
    public void close() {
        // Cleared before the socket closes, so events handled from now on are parsed but not
        // forwarded.
        mListener = null;
        super.close();
    }

    @Override
    public void send(String data) throws NotYetConnectedException, WebsocketNotConnectedException {
        // Logs the ready state before delegating. The superclass throws
        // WebsocketNotConnectedException when the socket is not open, and the public senders do
        // not catch it.
        Timber.d("[send] State=" + getReadyState() + " Data=" + data);
        super.send(data);
    }

    //=============================================================================================
    // PUBLIC
    //=============================================================================================
    public void sendIceCandidate(String socketId, IceCandidate iceCandidate) {
        // Builds {"eventName":"send_ice_candidate","data":{"label","candidate","mid","socketId"}},
        // where socketId names the peer that should receive the candidate. Only JSONException is
        // caught here.
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(KEY_EVENT_NAME, "send_ice_candidate");
            // Data
            JSONObject jData = new JSONObject();
            jData.put(KEY_CANDIDATE_MLINEINDEX, iceCandidate.sdpMLineIndex);
            jData.put(KEY_CANDIDATE_SDP, iceCandidate.sdp);
            jData.put(KEY_CANDIDATE_MID, iceCandidate.sdpMid);
            jData.put(KEY_SOCKET_ID, socketId);
            jObj.put(KEY_DATA, jData);
            send(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAnswerOrOffer(boolean answerOrOffer, String socketId, SessionDescription sdp) {
        // With answerOrOffer true the event is send_answer, otherwise send_offer. The SDP is
        // nested under data.sdp as its text and type.
        Timber.d("[sendAnswerOrOffer] " + answerOrOffer + " " + socketId);
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(KEY_EVENT_NAME, answerOrOffer ? "send_answer" : "send_offer");
            // Data
            JSONObject jData = new JSONObject();
            jData.put(KEY_SOCKET_ID, socketId);
            // SDP
            JSONObject jSdp = new JSONObject();
            jSdp.put("sdp", sdp.description);
            // canonicalForm gives the lowercase type name, which receiveAnswerOrOffer turns back
            // into a Type with fromCanonicalForm.
            jSdp.put("type", sdp.type.canonicalForm());
            jData.put("sdp", jSdp);
            jObj.put(KEY_DATA, jData);
            send(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    // PRIVATE
    //=============================================================================================
    private void processEvent(String event, String data) {
        // receive_offer passes false and receive_answer passes true to the shared handler. An
        // unknown event name is only logged.
        switch (event) {
            case "get_peers":
                getPeers(data);
                break;
            case "new_peer_connected":
                newPeerConnected(data);
                break;
            case "remove_peer_connected":
                removePeerConnected(data);
                break;
            case "receive_ice_candidate":
                receiveIceCandidate(data);
                break;
            case "receive_offer":
                receiveAnswerOrOffer(data, false);
                break;
            case "receive_answer":
                receiveAnswerOrOffer(data, true);
                break;
            default:
                Timber.w("Unknown event: " + event + " with data " + data);
        }
    }

    //=============================================================================================
    // EVENT get_peers
    //=============================================================================================
    private void getPeers(String dataJson) {
        Timber.d("[getPeers] " + dataJson);
        try {
            // Connections
            JSONObject jObj = new JSONObject(dataJson);
            JSONArray jsonArray = jObj.getJSONArray("connections");
            List<String> connections = new ArrayList<>(2);
            // Copies the "connections" array into a list in index order. The initial capacity of 2
            // only sizes the list and sets no limit.
            for (int i = 0; i < jsonArray.length(); i++) {
                connections.add(i, jsonArray.getString(i));
            }
            // My id
            String mySocketId = jObj.getString("you");
            // Notify listener
            OnSocketEventListener listener = mListener;
            // The listener is read once into a local, so a close() between the null check and the
            // call cannot leave a null reference.
            if (listener != null) {
                listener.onGetPeers(connections, mySocketId);
            }
        } catch (JSONException e) {
            Timber.w(e, "[getPeers] Can not parse peers data");
        }
    }

    //=============================================================================================
    // METHOD join_room
    //=============================================================================================
    private void joinRoom(String room) {
        Timber.d("[joinRoom] " + room);
        // Filter null
        String roomArg = (room == null) ? "" : room;

        // Sends {"eventName":"join_room","data":{"room"}}, with a null room replaced by an empty
        // string.
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(KEY_EVENT_NAME, "join_room");
            JSONObject dataObj = new JSONObject();
            dataObj.put("room", roomArg);
            jObj.put(KEY_DATA, dataObj);
            send(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    // EVENT new_peer_connected
    //=============================================================================================
    private void newPeerConnected(String dataJson) {
        Timber.d("[newPeerConnected] " + dataJson);
        try {
            // A missing or non-string socketId throws JSONException, which is printed, and the
            // listener is not called. The same holds in removePeerConnected.
            String socketId = new JSONObject(dataJson).getString(KEY_SOCKET_ID);
            // Notify listener
            if (mListener != null) {
                mListener.onNewPeerConnected(socketId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    // EVENT remove_peer_connected
    //=============================================================================================
    private void removePeerConnected(String data) {
        try {
            String socketId = new JSONObject(data).getString(KEY_SOCKET_ID);
            // Notify listener
            if (mListener != null) {
                mListener.onRemovePeerConnection(socketId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    // EVENT receive_offer, receive_answer
    //=============================================================================================
    private void receiveAnswerOrOffer(String data, boolean answerOrOffer) {
        Timber.d("[receiveAnswerOrOffer] " + data);
        try {
            // Socket Id
            JSONObject jObj = new JSONObject(data);
            String socketId = jObj.getString(KEY_SOCKET_ID);
            // SDP
            JSONObject jSdp = jObj.getJSONObject("sdp");

            // The type string must name a SessionDescription.Type in canonical form, such as
            // "offer" or "answer".
            SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(jSdp.getString("type"));
            // The SDP text is passed through WebRtcUtils.preferISAC before the SessionDescription
            // is built, so the listener receives the processed text rather than the raw text.
            String sdp = WebRtcUtils.preferISAC(jSdp.getString("sdp"));
            SessionDescription sd = new SessionDescription(sdpType, sdp);

            // Notify listener
            if (mListener != null) {
                mListener.onReceiveAnswerOrOffer(answerOrOffer, socketId, sd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    // EVENT receive_ice_candidate
    //=============================================================================================
    private void receiveIceCandidate(String data) {
        try {
            JSONObject jObj = new JSONObject(data);
            String socketId = jObj.getString(KEY_SOCKET_ID);

            String candidate = jObj.getString(KEY_CANDIDATE_SDP);
            // label must be an int, while mid and candidate are strings. These mirror the keys
            // written by sendIceCandidate.
            int label = jObj.getInt(KEY_CANDIDATE_MLINEINDEX);
            String mid = jObj.getString(KEY_CANDIDATE_MID);
            // The constructor takes the mid, then the m-line index, then the SDP line.
            IceCandidate iceCandidate = new IceCandidate(mid, label, candidate);
            // Notify listener
            if (mListener != null) {
                mListener.onReceiveIceCandidate(socketId, iceCandidate);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
