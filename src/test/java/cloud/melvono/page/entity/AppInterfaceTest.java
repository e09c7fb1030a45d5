package cloud.melvono.page.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cloud.melvono.api.app.BaseApplication;
import cloud.melvono.page.R;
import cloud.melvono.page.page.VuePage;
import cloud.melvono.page.page.WebPage;

@RunWith(RobolectricTestRunner.class)
public class AppInterfaceTest {
    VuePage page;
    WebView webView;
    AppInterface bridge;
    HttpServer server;
    String request;

    @Before
    public void start() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        page = Robolectric.buildActivity(VuePage.class).setup().get();
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AppInterface) shadowOf(webView).getJavascriptInterface("AppInterface");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** A local HTTP server answering every request with reply, keeping the last request body. */
    String serve(String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    String lastUrl() {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    JSONObject nativeBack() throws Exception {
        await(() -> lastUrl().startsWith("javascript:nativeBack("));
        String url = lastUrl();
        return new JSONObject(url.substring(22, url.length() - 2));
    }

    void call(String type, String op, String keyName, String more) {
        bridge.nativeCall("{\"type\":\"" + type + "\",\"op\":\"" + op + "\",\"key_name\":\"" + keyName + "\",\"result_id\":7" + more + "}");
    }

    @Test
    public void startLoadsWebAppAndBackKeyCallsWeb() {
        assertEquals(page.getString(R.string.web_url), lastUrl());
        page.onBackPressed();
        assertEquals("javascript:webCall({\"type\":\"APP\",\"op\":\"Back\"});", lastUrl());
    }

    @Test
    public void loadClient() throws Exception {
        call("APP", "Load", "CLIENT", "");
        JSONObject back = nativeBack();
        assertEquals(7, back.getInt("result_id"));
        JSONObject data = back.getJSONObject("data");
        assertEquals("Android", data.getString("os"));
        assertEquals(35, data.getInt("sdk"));
        assertEquals(BaseApplication.App.getPushid(), data.getString("pushid"));
        assertEquals("1.0", data.getString("version"));
    }

    @Test
    public void saveThenLoad() throws Exception {
        call("APP", "Save", "PROFILE", ",\"params\":{\"name\":\"Ann\",\"age\":3}");
        call("APP", "Load", "PROFILE", "");
        JSONObject data = nativeBack().getJSONObject("data");
        assertEquals("Ann", data.getString("name"));
        assertEquals("3", data.getString("age"));
    }

    @Test
    public void openWebPageOrAction() {
        call("APP", "Open", "Help", ",\"url\":\"http://localhost/help\"");
        Intent intent = shadowOf(page).getNextStartedActivity();
        WebPage webPage = Robolectric.buildActivity(WebPage.class, intent).setup().get();
        assertEquals("Help", webPage.getTitle());
        WebView shown = (WebView) ((ViewGroup) webPage.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/help", shadowOf(shown).getLastLoadedUrl());

        call("APP", "Open", "android.settings.SETTINGS", "");
        assertEquals("android.settings.SETTINGS", shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesPage() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call("APP", "Exit", "", "");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void fileDownloadsIntoAppFolder() throws Exception {
        String url = serve("file body");
        call("FILE", "Download", "a.txt", ",\"url\":\"" + url + "\"");
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "cloudapps/a.txt");
        await(() -> file.length() == 9);
        assertEquals("file body", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void fileWithoutUrlOnlyToasts() {
        call("FILE", "Download", "b.txt", "");
        assertEquals("文件地址为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(page.getString(R.string.web_url), lastUrl());
    }

    @Test
    public void unknownTypeIsIgnored() {
        call("MAIL", "Send", "x", "");
        bridge.nativeCall("not json");
        assertEquals(page.getString(R.string.web_url), lastUrl());
    }
}
