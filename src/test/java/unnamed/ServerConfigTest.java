package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.elderix.intandroid.ElderixApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The config download from a loopback server named by the "config.server" setting, signed as
 * RequestSigner expects (HMAC-SHA256 of the payload under "request.signing.key", then the payload).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
    private static final String KEY = "test-signing-key";

    private final AtomicInteger fetches = new AtomicInteger();
    private volatile byte[] body;
    private volatile String path;
    private HttpServer server;
    private ServerConfig config;

    @Before
    public void setUp() throws Exception {
        System.setProperty("request.signing.key", KEY);
        body = signed(gzip(""));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetches.incrementAndGet();
                path = exchange.getRequestURI().getPath();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("config.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // the download runs on the calling thread, its result is applied when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", app);
        config = ServerConfig.INSTANCE;
        config.init(app);
        // the singleton outlives each test's application: give it this test's preferences
        config.prefs = app.getSharedPreferences("server", Context.MODE_PRIVATE);
        config.moduleTags = null;
        config.lastConfig = null;
        shadowOf(Looper.getMainLooper()).idle();
        fetches.set(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("config.server");
        System.clearProperty("request.signing.key");
    }

    @Test
    public void signedConfigIsVerifiedAppliedAndKept() throws Exception {
        String text = "sip.reg.url=https://127.0.0.1:8443/sipreg\nevent.tracker.url=http://127.0.0.1:8080/log/\n";
        body = signed(gzip(text));

        config.checkRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, fetches.get());
        assertTrue(path.startsWith("/dialpoint-config_android_"));
        assertEquals("https://127.0.0.1:8443/sipreg", config.getHttpSipRegUrl());
        assertEquals("http://127.0.0.1:8080/log/", config.getEventTrackingURL());
        assertTrue(config.didLoadFromServer());
        assertEquals(text, config.prefs.getString("srv.cfg.last", null));
    }

    @Test
    public void tamperedConfigIsRefused() throws Exception {
        String before = config.getHttpSipRegUrl();
        byte[] tampered = signed(gzip("sip.reg.url=https://127.0.0.1:9999/other\n"));
        tampered[40] ^= 1;
        body = tampered;

        config.checkRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, fetches.get());
        assertEquals(before, config.getHttpSipRegUrl());
        assertNull(config.prefs.getString("srv.cfg.last", null));
    }

    @Test
    public void refetchesOnlyAfterRefreshIntervalOrNewVersion() throws Exception {
        body = signed(gzip("refresh.interval=3600\n"));
        config.checkRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches.get());

        config.checkRefresh();
        assertEquals(1, fetches.get());

        config.lastRefresh = System.currentTimeMillis() - 3601 * 1000L;
        config.checkRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fetches.get());

        config.prefs.edit().putString("srv.cfg.ver", "0.0").commit();
        config.checkRefresh();
        assertEquals(3, fetches.get());
    }

    @Test
    public void modulePushIsAppliedAndStopsFetching() throws Exception {
        // command -110: module name and tag as UTF strings, then the gzipped module
        ByteArrayOutputStream push = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(push);
        out.writeUTF("ads");
        out.writeUTF("etag-1");
        out.write(gzip("q15.http=http://127.0.0.1:8080/ad\n"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(push.toByteArray()));
        String module = in.readUTF();
        String tag = in.readUTF();

        config.handleModulePush(module, tag, in);

        assertEquals("http://127.0.0.1:8080/ad", config.getHttpAdUrl());
        assertEquals("etag-1", config.getModuleTags().get("ads"));
        assertEquals("ads", config.prefs.getString("s.c.m", null));
        config.checkRefresh();
        assertEquals(0, fetches.get());
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] signed(byte[] payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(mac.doFinal(payload));
        bytes.write(payload);
        return bytes.toByteArray();
    }
}
