/*
 * Exercises the server over HTTP and websocket, using Peer to create accounts, send requests and
 * uploads, and read pushed frames. The server starts once for the class and keeps state across
 * tests, so names use random UUIDs and nearby results are filtered to each test's own accounts.
 * Besides logins and tokens, the tests check private messages online or after reconnect, and group
 * messages to every member but the sender. They also check byte-exact media and avatar downloads,
 * and nearby users sorted by distance. Requests go to several host names, and each test expects
 * the same answers from any of them.
 */
package com.brivivex.meotalk.server;

import static com.brivivex.meotalk.server.Peer.CHAT;
import static com.brivivex.meotalk.server.Peer.SIGNUP;
import static com.brivivex.meotalk.server.Peer.bytes;
import static com.brivivex.meotalk.server.Peer.get;
import static com.brivivex.meotalk.server.Peer.sendText;
import static com.brivivex.meotalk.server.Peer.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in backend, spoken to as the app speaks to it: same host names, paths, parameters and frames. */
public class ChatServerTest {

        /**
         * Runs once before all tests of the class.
         */
        @BeforeClass
    public static void startServer() {
        ChatServer.start();
    }

    @Test
    public void accountsAndTokens() throws Exception {
        String name = "ann" + UUID.randomUUID();
        assertEquals("RESULT_OK", get(SIGNUP + "signup", "username", name, "password", "pw").getString("resultCode"));
        // A second signup with a taken name fails whatever the password, and login with a wrong
        // password fails.
        assertEquals("RESULT_FALIED", get(SIGNUP + "signup", "username", name, "password", "other").getString("resultCode"));
        assertEquals("RESULT_FALIED", get(SIGNUP + "login", "username", name, "password", "wrong").getString("resultCode"));
        JSONObject login = get(SIGNUP + "login", "username", name, "password", "pw").getJSONObject("content");

        String mood = "https://api.server.example/app/api/index.php/user/setMoodMessage";
        assertEquals("RESULT_OK", get(mood, "token", login.getString("token"), "moodMessage", "happy").getString("resultCode"));
        // The mood call only succeeds with a token the server issued.
        assertEquals("RESULT_FALIED", get(mood, "token", "unknown", "moodMessage", "sad").getString("resultCode"));
        JSONObject me = get("https://api.chatserver.example/api/index.php/user/getUserInfo",
                "token", login.getString("token"), "userID", login.getString("userID")).getJSONObject("content");
        assertEquals("happy", me.getJSONObject("userInfo").getString("moodMessage"));
    }

    @Test
    public void privateMessagesReachTheBuddyOnlineOrAfterItsLogin() throws Exception {
        Peer ann = new Peer(), bob = new Peer();
        get("https://api.chatservice.example/app/api/index.php/chat/inviteBuddy", "token", ann.token, "buddyid", "" + bob.id);
        Peer.Socket bobOnline = new Peer.Socket(bob);
        // next waits for the first frame of the given type.
        assertEquals(ann.id, bobOnline.next("PUSH_CONTACT_INVITED_ME").getInt("fromUser"));

        sendText(ann, "chat/sendMessage?buddyid=" + bob.id, "hello");
        JSONObject hello = bobOnline.next("PUSH_NEW_PRIVATE_MESSAGE");
        assertEquals("hello", hello.getString("message"));
        assertEquals(ann.id, hello.getInt("fromUser"));

        // After bob closes, the message is kept and delivered on his next connection.
        bobOnline.closeBlocking();
        sendText(ann, "chat/sendMessage?buddyid=" + bob.id, "while you were away");
        assertEquals("while you were away", new Peer.Socket(bob).next("PUSH_NEW_PRIVATE_MESSAGE").getString("message"));
    }

    @Test
    public void groupMessagesReachEveryOtherMember() throws Exception {
        Peer owner = new Peer(), ann = new Peer(), bob = new Peer();
        String base = "https://api.chatservice.example/chatapp/api/index.php/group/";
        // createNew answers with the group id as the content string.
        String group = get(base + "createNew", "token", owner.token, "name", "team", "description", "d").getString("content");
        for (Peer member : new Peer[]{ann, bob}) {
            get(base + "addBuddyToGroup", "token", owner.token, "channelid", group, "buddyid", "" + member.id);
        }
        Peer.Socket toOwner = new Peer.Socket(owner), toAnn = new Peer.Socket(ann), toBob = new Peer.Socket(bob);
        assertEquals(group, toBob.next("PUSH_GROUP_CONTACT_INVITED_ME").getString("group"));

        sendText(ann, "group/sendMessage?channelid=" + group, "hi all");
        // Owner and bob each get the message, tagged with the group in toChannel.
        for (Peer.Socket other : new Peer.Socket[]{toOwner, toBob}) {
            JSONObject push = other.next("PUSH_NEW_GROUP_MESSAGE");
            assertEquals("hi all", push.getString("message"));
            assertEquals(group, push.getString("toChannel"));
        }
        // The sender gets no copy; next returns null once 1000 ms pass without such a frame.
        assertNull(toAnn.next("PUSH_NEW_GROUP_MESSAGE", 1000));
    }

    @Test
    public void uploadedPicturesComeBackByteForByte() throws Exception {
        Peer ann = new Peer(), bob = new Peer();
        // 50000 bytes from a fixed seed make the same data on every run.
        byte[] photo = new byte[50000];
        new Random(1).nextBytes(photo);
        upload(CHAT + "chat/sendMessage?token=" + ann.token + "&buddyid=" + bob.id + "&type=photo", photo);
        // For a photo, the pushed message is the media id, used below to download it.
        String mediaId = new Peer.Socket(bob).next("PUSH_NEW_PRIVATE_MESSAGE").getString("message");
        assertArrayEquals(photo, bytes("https://chat.example/app/api/index.php/media/download?token=" + bob.token + "&mediaid=" + mediaId));

        upload("https://api.server.example/app/api/index.php/user/updateAvatar?token=" + ann.token + "&type=photo", photo);
        String avatar = get(CHAT + "user/getUserInfo", "token", bob.token, "userID", "" + ann.id)
                .getJSONObject("content").getJSONObject("userInfo").getString("avatarID");
        assertTrue(avatar.startsWith("http://"));
        // The avatar is an absolute http URL fetched directly, and its bytes must match the
        // upload.
        assertArrayEquals(photo, bytes(avatar));
    }

    @Test
    public void nearbyUsersComeNearestFirst() throws Exception {
        Peer me = new Peer(), far = new Peer(), near = new Peer();
        // me at 22.30, near 0.01 degrees north and far 0.30 degrees north, at one longitude.
        String[][] places = {{"22.30", "114.17"}, {"22.60", "114.17"}, {"22.31", "114.17"}};
        Peer[] accounts = {me, far, near};
        for (int i = 0; i < 3; i++) {
            get("https://api.chatserver.example/api/index.php/user/setCoordinate",
                    "token", accounts[i].token, "lat", places[i][0], "lng", places[i][1]);
        }
        JSONArray rows = get(CHAT + "explore/searchNearby", "token", me.token, "lat", "22.30", "lng", "114.17", "from", "1", "count", "10")
                .getJSONObject("content").getJSONArray("nearbyUsers");
        List<Integer> mine = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each distance is at least the previous one, so rows come nearest first.
            if (i > 0) assertTrue(row.getDouble("distance_in_km") >= rows.getJSONObject(i - 1).getDouble("distance_in_km"));
            // Rows from other tests' accounts are skipped; only near and far are collected, in
            // list order.
            if (row.getInt("userID") == near.id || row.getInt("userID") == far.id) mine.add(row.getInt("userID"));
        }
        assertEquals(List.of(near.id, far.id), mine);
    }
}
