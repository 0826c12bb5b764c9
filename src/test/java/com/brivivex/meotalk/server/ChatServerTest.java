package com.brivivex.meotalk.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in backend, spoken to as the app speaks to it: same host names, paths, parameters and frames. */
public class ChatServerTest {

    private static final String SIGNUP = "http://hk.chatservice.example/chat/api/index.php/user/";
    private static final String CHAT = "https://chat.example/api/index.php/";
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeClass
    public static void startServer() {
        ChatServer.start();
    }

    @Test
    public void accountsAndTokens() throws Exception {
        String name = "ann" + UUID.randomUUID();
        assertEquals("RESULT_OK", get(SIGNUP + "signup", "username", name, "password", "pw").getString("resultCode"));
        assertEquals("RESULT_FALIED", get(SIGNUP + "signup", "username", name, "password", "other").getString("resultCode"));
        assertEquals("RESULT_FALIED", get(SIGNUP + "login", "username", name, "password", "wrong").getString("resultCode"));
        JSONObject login = get(SIGNUP + "login", "username", name, "password", "pw").getJSONObject("content");

        String mood = "http://api.server.example/app/api/index.php/user/setMoodMessage";
        assertEquals("RESULT_OK", get(mood, "token", login.getString("token"), "moodMessage", "happy").getString("resultCode"));
        assertEquals("RESULT_FALIED", get(mood, "token", "unknown", "moodMessage", "sad").getString("resultCode"));
        JSONObject me = get("http://api.chatserver.example/api/index.php/user/getUserInfo",
                "token", login.getString("token"), "userID", login.getString("userID")).getJSONObject("content");
        assertEquals("happy", me.getJSONObject("userInfo").getString("moodMessage"));
    }

    @Test
    public void privateMessagesReachTheBuddyOnlineOrAfterItsLogin() throws Exception {
        Account ann = new Account(), bob = new Account();
        get("http://api.chatservice.example/app/api/index.php/chat/inviteBuddy", "token", ann.token, "buddyid", "" + bob.id);
        Socket bobOnline = new Socket(bob);
        assertEquals(ann.id, bobOnline.next("PUSH_CONTACT_INVITED_ME").getInt("fromUser"));

        sendText(ann, "chat/sendMessage?buddyid=" + bob.id, "hello");
        JSONObject hello = bobOnline.next("PUSH_NEW_PRIVATE_MESSAGE");
        assertEquals("hello", hello.getString("message"));
        assertEquals(ann.id, hello.getInt("fromUser"));

        bobOnline.closeBlocking();
        sendText(ann, "chat/sendMessage?buddyid=" + bob.id, "while you were away");
        assertEquals("while you were away", new Socket(bob).next("PUSH_NEW_PRIVATE_MESSAGE").getString("message"));
    }

    @Test
    public void groupMessagesReachEveryOtherMember() throws Exception {
        Account owner = new Account(), ann = new Account(), bob = new Account();
        String base = "http://api.chatservice.example/chatapp/api/index.php/group/";
        String group = get(base + "createNew", "token", owner.token, "name", "team", "description", "d").getString("content");
        for (Account member : new Account[]{ann, bob}) {
            get(base + "addBuddyToGroup", "token", owner.token, "channelid", group, "buddyid", "" + member.id);
        }
        Socket toOwner = new Socket(owner), toAnn = new Socket(ann), toBob = new Socket(bob);
        assertEquals(group, toBob.next("PUSH_GROUP_CONTACT_INVITED_ME").getString("group"));

        sendText(ann, "group/sendMessage?channelid=" + group, "hi all");
        for (Socket other : new Socket[]{toOwner, toBob}) {
            JSONObject push = other.next("PUSH_NEW_GROUP_MESSAGE");
            assertEquals("hi all", push.getString("message"));
            assertEquals(group, push.getString("toChannel"));
        }
        assertNull(toAnn.next("PUSH_NEW_GROUP_MESSAGE"));
    }

    @Test
    public void uploadedPicturesComeBackByteForByte() throws Exception {
        Account ann = new Account(), bob = new Account();
        byte[] photo = new byte[50000];
        new Random(1).nextBytes(photo);
        upload(CHAT + "chat/sendMessage?token=" + ann.token + "&buddyid=" + bob.id + "&type=photo", photo);
        String mediaId = new Socket(bob).next("PUSH_NEW_PRIVATE_MESSAGE").getString("message");
        assertArrayEquals(photo, bytes("http://chat.example/app/api/index.php/media/download?token=" + bob.token + "&mediaid=" + mediaId));

        upload("http://api.server.example/app/api/index.php/user/updateAvatar?token=" + ann.token + "&type=photo", photo);
        String avatar = get(CHAT + "user/getUserInfo", "token", bob.token, "userID", "" + ann.id)
                .getJSONObject("content").getJSONObject("userInfo").getString("avatarID");
        assertTrue(avatar.startsWith("http://"));
        assertArrayEquals(photo, bytes(avatar));
    }

    @Test
    public void nearbyUsersComeNearestFirst() throws Exception {
        Account me = new Account(), far = new Account(), near = new Account();
        String[][] places = {{"22.30", "114.17"}, {"22.60", "114.17"}, {"22.31", "114.17"}};
        Account[] accounts = {me, far, near};
        for (int i = 0; i < 3; i++) {
            get("http://api.chatserver.example/api/index.php/user/setCoordinate",
                    "token", accounts[i].token, "lat", places[i][0], "lng", places[i][1]);
        }
        JSONArray rows = get(CHAT + "explore/searchNearby", "token", me.token, "lat", "22.30", "lng", "114.17", "from", "1", "count", "10")
                .getJSONObject("content").getJSONArray("nearbyUsers");
        List<Integer> mine = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (i > 0) assertTrue(row.getDouble("distance_in_km") >= rows.getJSONObject(i - 1).getDouble("distance_in_km"));
            if (row.getInt("userID") == near.id || row.getInt("userID") == far.id) mine.add(row.getInt("userID"));
        }
        assertEquals(List.of(near.id, far.id), mine);
    }

    private static JSONObject get(String url, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "utf-8"));
        }
        return new JSONObject(new String(bytes(url + query), StandardCharsets.UTF_8));
    }

    private static byte[] bytes(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** ChatMainActivity.sendMessage: token, target and type in the query string, the text in the form body. */
    private static void sendText(Account from, String pathAndTarget, String text) throws Exception {
        HttpRequest post = HttpRequest.newBuilder(URI.create(CHAT + pathAndTarget + "&type=chat&token=" + from.token))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("message=" + URLEncoder.encode(text, "utf-8"))).build();
        assertEquals("RESULT_OK", new JSONObject(HTTP.send(post, HttpResponse.BodyHandlers.ofString()).body()).getString("resultCode"));
    }

    /** NetManager.startUpload: one binary part named photo. */
    private static void upload(String url, byte[] data) throws Exception {
        HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("photo", data, ContentType.DEFAULT_BINARY, "1700000000000.jpg").build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        HttpRequest post = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", entity.getContentType().getValue())
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        assertTrue(HTTP.send(post, HttpResponse.BodyHandlers.ofString()).body().contains("RESULT_OK"));
    }

    private static final class Account {
        final String token;
        final int id;

        Account() throws Exception {
            String name = "user" + UUID.randomUUID();
            get(SIGNUP + "signup", "username", name, "password", "pw");
            JSONObject login = get(SIGNUP + "login", "username", name, "password", "pw").getJSONObject("content");
            token = login.getString("token");
            id = login.getInt("userID");
        }
    }

    /** WebSocketService's connection: the login frame on open, then the pushes. */
    private static final class Socket extends WebSocketClient {
        private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        private final String token;

        Socket(Account account) throws Exception {
            super(new URI("http://ws.chat-server.example:9300"));
            token = account.token;
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        /** The content of the next push of that name, skipping others; null when none comes within a second. */
        JSONObject next(String push) throws Exception {
            for (JSONObject frame; (frame = frames.poll(1, TimeUnit.SECONDS)) != null; ) {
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
}
