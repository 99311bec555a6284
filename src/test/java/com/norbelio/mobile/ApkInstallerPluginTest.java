package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {

    static final byte[] APK = "PK\u0003\u0004 a small update package".getBytes();
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private String base;
    private String sha;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, 1 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1024]);
            out.flush();
            slowStarted.countDown();
            // A trickle, so the download's reads keep returning and meet the cancel flag: on the JVM,
            // a disconnect from another thread was seen not to end a read that is blocked.
            try {
                while (!release.await(50, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    out.write(new byte[64]);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
        sha = hex.toString();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private JSObject download(WebLayer web, String version, String hash, String... urls) {
        JSArray mirrors = new JSArray();
        for (String url : urls) mirrors.put(new JSObject().put("url", url).put("via", "lan"));
        return web.call("ApkInstaller", "downloadApk", data("url", urls[0], "version", version, "sha256", hash, "mirrors", mirrors));
    }

    @Test
    public void downloadFromSecondMirrorCheckAndInstall() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        String wrong = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
        assertEquals("DOWNLOAD_FAILED", download(web, "2.1", wrong, base + "/app.apk").getString("code"));
        assertFalse(web.call("ApkInstaller", "isDownloaded", data("version", "2.1")).getBoolean("downloaded"));

        assertTrue(download(web, "2.0", sha, base + "/missing.apk", base + "/app.apk").getBoolean("success"));
        assertTrue(web.call("ApkInstaller", "isDownloaded", data("version", "2.0", "sha256", sha)).getBoolean("downloaded"));
        assertFalse(web.call("ApkInstaller", "isDownloaded", data("version", "3.0")).getBoolean("downloaded"));

        assertFalse(web.call("ApkInstaller", "canInstallUnknownApps", data()).getBoolean("granted"));
        assertEquals("PERMISSION_REQUIRED", web.call("ApkInstaller", "installDownloaded", data("version", "2.0")).getString("code"));
        web.call("ApkInstaller", "openInstallSettings", data());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        assertTrue(web.call("ApkInstaller", "installDownloaded", data("version", "2.0", "sha256", sha)).getBoolean("success"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue(web.call("ApkInstaller", "installApk", data("url", base + "/app.apk", "sha256", sha)).getBoolean("success"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.start());
        JSArray mirrors = new JSArray();
        mirrors.put(new JSObject().put("url", base + "/slow.apk").put("via", "lan"));
        String id = web.send("ApkInstaller", "downloadApk", data("url", base + "/slow.apk", "version", "4.0", "sha256", sha, "mirrors", mirrors));
        assertTrue(slowStarted.await(10, java.util.concurrent.TimeUnit.SECONDS));
        web.call("ApkInstaller", "cancelDownload", data());
        assertEquals("CANCELLED", web.await(id, 1).get(0).getString("code"));
    }
}
