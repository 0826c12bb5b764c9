package com.brivivex.meotalk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** A user of the chat server, played through its HTTP and websocket API as the app speaks it: same host names, paths, parameters and frames. */
public final class Peer {

    public static final String SIGNUP = "https://hk.chatservice.example/chat/api/index.php/user/";
    public static final String CHAT = "https://chat.example/api/index.php/";
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public final String name;
    public final String token;
    public final int id;

    /** Signs up a new user with password pw and logs it in. */
    public Peer() throws Exception {
        name = "user" + UUID.randomUUID().toString().substring(0, 8);
        get(SIGNUP + "signup", "username", name, "password", "pw");
        JSONObject login = get(SIGNUP + "login", "username", name, "password", "pw").getJSONObject("content");
        token = login.getString("token");
        id = login.getInt("userID");
    }

    public static JSONObject get(String url, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "utf-8"));
        }
        return new JSONObject(new String(bytes(url + query), StandardCharsets.UTF_8));
    }

    public static byte[] bytes(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** ChatMainActivity.sendMessage: token, target and type in the query string, the text in the form body. */
    public static void sendText(Peer from, String pathAndTarget, String text) throws Exception {
        send(from, pathAndTarget, "chat", text, null);
    }

    /** NetManager.startUpload: one binary part named photo. */
    public static void upload(String url, byte[] data) throws Exception {
        HttpRequest post = multipart(HttpRequest.newBuilder(URI.create(url)), "photo", data, "1700000000000.jpg").build();
        assertTrue(HTTP.send(post, HttpResponse.BodyHandlers.ofString()).body().contains("RESULT_OK"));
    }

    /** Posts one binary part of that name, as NetManager.startUpload does. */
    private static HttpRequest.Builder multipart(HttpRequest.Builder post, String part, byte[] data, String fileName) throws Exception {
        HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody(part, data, ContentType.DEFAULT_BINARY, fileName).build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        return post.header("Content-Type", entity.getContentType().getValue()).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    /** WebSocketService's connection: the login frame on open, then the pushes. */
    public static final class Socket extends WebSocketClient {
        private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        private final String token;

        public Socket(Peer account) throws Exception {
            super(new URI("wss://ws.chat-server.example:9300"));
            token = account.token;
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        /** The content of the next push of that name, skipping others; null when none comes within 15 s. */
        public JSONObject next(String push) throws Exception {
            return next(push, 15000);
        }

        /** The content of the next push of that name, skipping others; null when none comes within the time given. */
        public JSONObject next(String push, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            for (JSONObject frame; (frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (frame.getString("message").equals(push)) return frame.getJSONObject("content");
            }
            return null;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            send("{\"type\":\"login\",\"message\":\"" + token + "\"}");
        }

        @Override
        public void onMessage(String message) {
            try {
                frames.add(new JSONObject(message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /** Makes this user and the other buddies, as the app's chat/inviteBuddy does. */
    public void invite(Peer buddy) throws Exception {
        assertEquals("RESULT_OK", get(CHAT + "chat/inviteBuddy", "token", token, "buddyid", String.valueOf(buddy.id)).getString("resultCode"));
    }

    /** ChatMainActivity's other sends: a text of that type (location, contact) in the form body, or a file (photo, voice, video) in a part named after the type. */
    public static void send(Peer from, String pathAndTarget, String type, String text, byte[] file) throws Exception {
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(CHAT + pathAndTarget + "&type=" + type + "&token=" + from.token));
        if (file == null) {
            post.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString("message=" + URLEncoder.encode(text, "utf-8")));
        } else {
            multipart(post, type, file, "1700000000000.mp4");
        }
        assertEquals("RESULT_OK", new JSONObject(HTTP.send(post.build(), HttpResponse.BodyHandlers.ofString()).body()).getString("resultCode"));
    }

    /** Creates a group owned by this user with the members added, as CreateGroupActivity's requests do; gives its id. */
    public int createGroup(String name, Peer... members) throws Exception {
        int group = get(CHAT + "group/createNew", "token", token, "name", name, "description", "about " + name).getInt("content");
        for (Peer m : members) get(CHAT + "group/addBuddyToGroup", "token", token, "channelid", String.valueOf(group), "buddyid", String.valueOf(m.id));
        return group;
    }
}
