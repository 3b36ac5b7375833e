/*
 * Part of the small working replacement for the warehouse server: the push-to-talk WebSocket
 * at <apiUrl>/ptt/ws?token=... . A device is keyed by the deviceId of its subscribe message and
 * may hold several sockets; its latest subscribed socket is the one that hears talk and task
 * events, so nothing arrives twice. Idle sockets are never closed. Each subscribe first gets
 * task:reprioritized with the user's open tasks, from which the app loads its queue.
 */
package com.zalnezo.stubs;

import static com.zalnezo.stubs.WarehouseData.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

final class PttHub {

    private static final class Device {
        final String id;
        String name, userName;
        /** channel id -> {listen, broadcast} */
        final Map<String, boolean[]> channels = new LinkedHashMap<>();
        /** While talking: the socket that sent ptt_start, and each listener with the channel it hears on. */
        Conn talkingOn;
        Map<Device, String> audience;

        Device(String id) { this.id = id; }
    }

    private final class Conn extends WebSocketListener {
        final String userId;
        WebSocket socket;
        Device device;

        Conn(String userId) { this.userId = userId; }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (PttHub.this) {
                socket = webSocket;
                conns.add(this);
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            // Read before the hub's lock: task events hold the data's lock while they take the hub's.
            JsonObject tasks = text.contains("\"subscribe\"") ? openTasks.apply(userId) : null;
            synchronized (PttHub.this) {
                try {
                    handleText(this, text, tasks);
                } catch (RuntimeException e) {
                    send(this, obj("type", "error", "message", "Bad message: " + e.getMessage()));
                }
            }
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            synchronized (PttHub.this) {
                // Only audio frames (type byte 1) of a device talking on this socket, unchanged.
                if (device == null || device.talkingOn != this || bytes.size() < 2 || bytes.getByte(0) != 1) return;
                device.audience.keySet().forEach(d -> {
                    if (primary(d) != null) primary(d).socket.send(bytes);
                });
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(this);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(this);
        }
    }

    /** Open sockets, oldest first; a socket moves to the end when it subscribes. */
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** userId -> its task:reprioritized message with the user's open tasks. */
    private final Function<String, JsonObject> openTasks;

    PttHub(Function<String, JsonObject> openTasks) {
        this.openTasks = openTasks;
    }

    WebSocketListener newListener(String userId) {
        return new Conn(userId);
    }

    private static void send(Conn c, JsonObject msg) {
        if (c != null) c.socket.send(msg.toString());
    }

    /** The device's latest subscribed open socket, or null. */
    private Conn primary(Device d) {
        for (int i = conns.size() - 1; i >= 0; i--) {
            if (conns.get(i).device == d) return conns.get(i);
        }
        return null;
    }

    private void handleText(Conn c, String text, JsonObject tasks) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String type = str(msg, "type");
        Device d = c.device;
        if ("ping".equals(type)) {
            send(c, obj("type", "pong"));
        } else if ("subscribe".equals(type)) {
            subscribe(c, msg, tasks);
        } else if (d == null) {
            send(c, obj("type", "error", "message", "Send subscribe first"));
        } else if ("channel_update".equals(type)) {
            boolean listen = bool(msg, "listen"), broadcast = bool(msg, "broadcast");
            if (listen || broadcast) d.channels.put(str(msg, "channel"), new boolean[] {listen, broadcast});
            else d.channels.remove(str(msg, "channel"));
            send(c, obj("type", "channel_updated", "channel", str(msg, "channel"),
                    "listen", listen, "broadcast", broadcast));
        } else if ("ptt_start".equals(type)) {
            endTalk(d);
            d.talkingOn = c;
            d.audience = new LinkedHashMap<>();
            d.channels.forEach((channel, flags) -> devices.values().forEach(other -> {
                boolean[] o = other.channels.get(channel);
                if (flags[1] && other != d && o != null && o[0]) d.audience.putIfAbsent(other, channel);
            }));
            String name = msg.has("deviceName") ? str(msg, "deviceName") : d.name;
            String user = msg.has("userName") ? str(msg, "userName") : d.userName;
            d.audience.forEach((other, channel) -> send(primary(other), obj("type", "ptt_start",
                    "deviceId", d.id, "deviceName", name, "userName", user, "channel", channel)));
        } else if ("ptt_end".equals(type)) {
            endTalk(d);
        } else if (!"status_update".equals(type)) {
            // status_update carries battery and volume for a dashboard this replacement has not got.
            send(c, obj("type", "error", "message", "Unknown message type " + type));
        }
    }

    private void subscribe(Conn c, JsonObject msg, JsonObject tasks) {
        if (str(msg, "deviceId") == null) throw new IllegalArgumentException("deviceId is required");
        Device d = devices.computeIfAbsent(str(msg, "deviceId"), Device::new);
        boolean joining = primary(d) == null;
        d.name = str(msg, "deviceName");
        d.userName = str(msg, "userName");
        d.channels.clear();
        for (JsonElement e : msg.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            boolean listen = bool(ch, "listen"), broadcast = bool(ch, "broadcast");
            if (listen || broadcast) d.channels.put(str(ch, "id"), new boolean[] {listen, broadcast});
        }
        c.device = d;
        conns.remove(c);
        conns.add(c);
        send(c, tasks);
        send(c, obj("type", "subscribed", "deviceId", d.id, "channels", msg.getAsJsonArray("channels")));
        // Devices sharing a channel refresh their channel list when a new device joins.
        for (Device other : devices.values()) {
            if (joining && other != d && other.channels.keySet().stream().anyMatch(d.channels::containsKey)) {
                send(primary(other), obj("type", "join",
                        "deviceId", d.id, "deviceName", d.name, "userName", d.userName));
            }
        }
    }

    private void endTalk(Device d) {
        if (d.talkingOn == null) return;
        d.audience.forEach((other, channel) -> send(primary(other),
                obj("type", "ptt_end", "deviceId", d.id, "deviceName", d.name, "channel", channel)));
        d.talkingOn = null;
        d.audience = null;
    }

    private synchronized void closed(Conn c) {
        if (conns.remove(c) && c.device != null && c.device.talkingOn == c) endTalk(c.device);
    }

    /** To each of the user's devices once (its latest socket), and to the user's sockets not yet subscribed. */
    synchronized void sendToUser(String userId, JsonObject msg) {
        Map<Device, Conn> latest = new LinkedHashMap<>();
        for (Conn c : conns) {
            if (!userId.equals(c.userId)) continue;
            if (c.device == null) send(c, msg);
            else latest.put(c.device, c);
        }
        latest.values().forEach(c -> send(c, msg));
    }

    synchronized void closeAll() {
        new ArrayList<>(conns).forEach(c -> c.socket.close(1001, "Server shutting down"));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
