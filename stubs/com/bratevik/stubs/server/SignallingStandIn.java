/*
 * A stand-in for the chat's signalling server (wss://<host>/rtc), for tests and the local start.
 *
 * A Java-WebSocket server on 127.0.0.1 over TLS, with the key of the HTTP stand-in (see
 * ServerStandIn: the app's JVM trusts it through javax.net.ssl.trustStore). It keeps rooms and
 * relays the protocol the chat client speaks: every message is {"eventName", "data"}; join_room
 * answers get_peers {connections, you} and tells the others new_peer_connected {socketId};
 * send_offer, send_answer and send_ice_candidate go to the socket named in data.socketId as
 * receive_offer, receive_answer and receive_ice_candidate, with socketId set to the sender; a closed
 * socket gives remove_peer_connected {socketId} to the rest of its room. The plain text "ping" is
 * the client's keep-alive and gets no answer.
 */
package com.bratevik.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;

import javax.net.ssl.SSLEngine;

public final class SignallingStandIn extends WebSocketServer {
    private static final Gson GSON = new Gson();

    private final Map<WebSocket, String> ids = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, List<String>> rooms = new HashMap<>();
    private int nextId = 1;
    /** Guards the maps; not the server itself, whose stop() holds its own lock while sockets close. */
    private final Object lock = new Object();

    private SignallingStandIn(InetSocketAddress address) throws IOException {
        super(address);
        // TLS 1.2: the TLS channel of this Java-WebSocket version stalls now and then in TLS 1.3 handshakes.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ServerStandIn.sslContext()) {
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                SSLEngine engine = sslcontext.createSSLEngine();
                engine.setUseClientMode(false);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return new SSLSocketChannel2(channel, engine, exec, key);
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1:port and returns once it listens. */
    public static SignallingStandIn start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        new ServerSocket(port, 1, loopback).close(); // throws BindException when the port is taken
        SignallingStandIn server = new SignallingStandIn(new InetSocketAddress(loopback, port));
        server.start();
        for (int i = 0; server.selector() == null; i++) {
            if (i == 200) throw new IOException("Signalling stand-in did not start on port " + port);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return server;
    }

    /** The library's selector, opened right after it binds, on its own thread. */
    private Selector selector() throws IOException {
        try {
            Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            return (Selector) selector.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Closes the sockets first, outside the library's lock on its connection set (this library
     * version's stop() deadlocks with a socket that closes meanwhile), and then the selector, which
     * it leaves open, keeping the port bound.
     */
    @Override
    public void stop(int timeout) throws IOException, InterruptedException {
        List<WebSocket> open;
        synchronized (connections()) {
            open = new ArrayList<>(connections());
        }
        for (WebSocket socket : open) socket.close(1001);
        for (int i = 0; i < 100 && !isEmpty(); i++) Thread.sleep(20);
        super.stop(timeout);
        Selector selector = selector();
        if (selector != null) selector.close();
    }

    private boolean isEmpty() {
        synchronized (connections()) {
            return connections().isEmpty();
        }
    }

    /** The socket ids in a room, in the order they joined. */
    public List<String> room(String name) {
        synchronized (lock) {
            return new ArrayList<>(rooms.getOrDefault(name, List.of()));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            if (!"/rtc".equals(handshake.getResourceDescriptor())) {
                conn.close(1008);
                return;
            }
            String id = "socket" + nextId++;
            ids.put(conn, id);
            sockets.put(id, conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (lock) {
            String from = ids.get(conn);
            if (from == null || "ping".equals(message)) return;
            JsonObject msg = GSON.fromJson(message, JsonObject.class);
            String event = msg.get("eventName").getAsString();
            JsonObject data = msg.getAsJsonObject("data");
            if (event.equals("join_room")) {
                List<String> room = rooms.computeIfAbsent(data.get("room").getAsString(), r -> new ArrayList<>());
                JsonObject peers = new JsonObject();
                JsonArray connections = new JsonArray();
                room.forEach(connections::add);
                peers.add("connections", connections);
                peers.addProperty("you", from);
                send(from, "get_peers", peers);
                for (String other : room) send(other, "new_peer_connected", socketId(from));
                room.add(from);
            } else if (event.equals("send_offer") || event.equals("send_answer") || event.equals("send_ice_candidate")) {
                String to = data.get("socketId").getAsString();
                data.addProperty("socketId", from);
                send(to, event.replace("send_", "receive_"), data);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            String id = ids.remove(conn);
            if (id == null) return;
            sockets.remove(id);
            for (List<String> room : rooms.values()) {
                if (room.remove(id)) {
                    for (String other : room) send(other, "remove_peer_connected", socketId(id));
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) System.err.println("Signalling stand-in: " + ex);
    }

    private void send(String to, String event, JsonObject data) {
        WebSocket socket = sockets.get(to);
        if (socket == null || !socket.isOpen()) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("eventName", event);
        msg.add("data", data);
        socket.send(msg.toString());
    }

    private static JsonObject socketId(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("socketId", id);
        return data;
    }

    /** Args: port (default 443). Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("Signalling stand-in at wss://127.0.0.1:" + port + "/rtc");
        Thread.currentThread().join();
    }
}
