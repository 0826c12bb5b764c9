/*
 * Tests NetManager's requests against a local HttpServer, started before each test on a free port
 * and stopped after it. The server echoes back the request method, raw query and body. GET and
 * POST results arrive through INetCallBack into a blocking queue. The upload and the download
 * report to a Handler on the main looper, so those tests idle that looper while they poll. A
 * failed request must still reach the callback, with a null result.
 */
package com.brivivex.meotalk.Net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.brivivex.meotalk.MeoTalkTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(MeoTalkTestRunner.class)
public class NetManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Results are wrapped in Optional because LinkedBlockingQueue rejects null elements, and a
     * null result is exactly what one test checks.
     */
    private final BlockingQueue<Optional<Object>> results = new LinkedBlockingQueue<Optional<Object>>();
    private final INetCallBack callback = new INetCallBack() {
        @Override
        public void onComplete(Object result, String errString) {
            results.add(Optional.ofNullable(result));
        }
    };
    private HttpServer server;
    private String base;

    /** Replies "METHOD query body"; the path /fail answers 500. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is the method, the raw query and the body, separated by spaces. A URL with
            // no query yields the literal text null. For example, a GET with q=a b gives "GET
            // q=a+b ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            // Only the path /fail answers 500; every other path answers 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Waits up to ten seconds. If nothing arrives, poll gives null and orElse then throws a
     * NullPointerException, which fails the test.
     */
    private Object result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS).orElse(null);
    }

    @Test
    public void getPostAndUploadDeliverTheReply() throws Exception {
        // The space in the parameter is form-encoded as +, and a GET carries no body, so the echo
        // ends in a space.
        new NetManager(context).startGet(context, base + "/user/getUserInfo", Collections.singletonMap("q", "a b"), callback);
        assertEquals("GET q=a+b ", result());

        // The first map goes into the query and the second into the form body, which gives "POST
        // token=t1 fullName=Ann+Lee".
        new NetManager(context).startPost(context, base + "/user/updateMyInfo", Collections.singletonMap("token", "t1"),
                Collections.singletonMap("fullName", "Ann Lee"), callback);
        assertEquals("POST token=t1 fullName=Ann+Lee", result());

        File voice = File.createTempFile("voice", ".mp4");
        Files.write(voice.toPath(), "VOICE-DATA".getBytes(StandardCharsets.UTF_8));
        BlockingQueue<Message> uploads = new LinkedBlockingQueue<Message>();
        // The handler copies each message with Message.obtain, since the looper recycles the
        // original after dispatch. The loop below idles the main looper up to 100 times, polling
        // 100 ms each time.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uploads.add(Message.obtain(msg));
            }
        };
        new NetManager(context).startUpload(base + "/chat/sendMessage?type=voice", "voice", voice.getPath(), handler);
        Message reply = null;
        for (int i = 0; i < 100 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = uploads.poll(100, TimeUnit.MILLISECONDS);
        }
        // The test expects arg1 to be 905 and obj to hold the server's reply. That reply must be a
        // multipart body with a part named voice that contains the file's bytes.
        assertEquals(905, reply.arg1);
        String body = (String) reply.obj;
        assertTrue(body.startsWith("POST type=voice "));
        assertTrue(body.contains("name=\"voice\"") && body.contains("VOICE-DATA"));
    }

    @Test
    public void aCancelledDownloadReleasesItsWakeLock() throws Exception {
        NetManager net = new NetManager(context);
        // The wake lock is taken from the latest one created. After closeDownload, the test idles
        // the looper until the lock is released, for at most 100 rounds of 100 ms.
        net.startDownloading(base + "/media/download", File.createTempFile("voice", ".mp4").getPath(), "0", new Handler(Looper.getMainLooper()));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        net.closeDownload();
        for (int i = 0; i < 100 && lock.isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(lock.isHeld());
    }

    @Test
    public void failedRequestsGiveNull() throws Exception {
        // A 500 answer gives null, and a null parameter map is accepted.
        new NetManager(context).startGet(context, base + "/fail", null, callback);
        assertNull(result());

        // With the server stopped, the connection fails, and the callback must still be called,
        // with null.
        server.stop(0);
        new NetManager(context).startPost(context, base + "/user/login", Collections.<String, String>emptyMap(), null, callback);
        assertNull(result());
    }
}
