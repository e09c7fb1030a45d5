package cloud.melvono.page.entity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.amap.api.location.APSService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cloud.melvono.api.app.BaseApplication;
import cloud.melvono.page.R;
import cloud.melvono.page.page.*;

@RunWith(RobolectricTestRunner.class)
public class AppInterfaceTest {
    VuePage page;
    WebView webView;
    AppInterface bridge;
    HttpServer server;
    String request;

    @Before
    public void start() {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider's static roots outlive each test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        page = Robolectric.buildActivity(VuePage.class).setup().get();
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AppInterface) shadowOf(webView).getJavascriptInterface("AppInterface");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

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
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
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
        webView.loadUrl("about:blank");
        return new JSONObject(url.substring(22, url.length() - 2));
    }

    static byte[] jpeg(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < size * size; i++) image.setRGB(i % size, i / size, (int) (Math.random() * 0xffffff));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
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
        assertEquals("{\"os\":\"Android\",\"sdk\":35,\"pushid\":\"" + BaseApplication.App.getPushid() + "\",\"version\":\"1.0\"}", nativeBack().getString("data"));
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
    public void fileDownloadsIntoAppFolderOrToastsWithoutUrl() throws Exception {
        String url = serve("file body");
        call("FILE", "Download", "a.txt", ",\"url\":\"" + url + "\"");
        File file = new File(Environment.getExternalStorageDirectory(), "cloudapps/a.txt");
        await(() -> file.length() == 9);
        assertEquals("file body", new String(Files.readAllBytes(file.toPath())));

        call("FILE", "Download", "b.txt", "");
        assertEquals("文件地址为空", ShadowToast.getTextOfLatestToast());
        assertEquals(301, nativeBack().getInt("code"));
    }

    @Test
    public void unknownTypeAnswers301() throws Exception {
        call("MAIL", "Send", "x", "");
        assertEquals("未知操作：Send", nativeBack().getString("remark"));
        bridge.nativeCall("not json");
        assertEquals(301, nativeBack().getInt("code"));
    }

    @Test
    public void pickedImageIsCompressedAndUploaded() throws Exception {
        String url = serve("{\"code\":200,\"remark\":\"\",\"data\":{\"id\":9}}");
        for (byte[] image : new byte[][]{jpeg(600), jpeg(20)}) {
            call("APP", "Picker", "IMAGE", ",\"url\":\"" + url + "\",\"params\":{\"album\":\"a1\"}");
            Intent pick = shadowOf(page).getNextStartedActivity();
            Uri uri = Uri.parse("content://media/external/images/media/" + image.length);
            shadowOf(page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
            shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            JSONObject back = nativeBack();
            JSONObject data = back.getJSONObject("data");
            assertEquals(9, data.getInt("id"));
            assertEquals(image.length > 50 * 1024, data.getLong("length") < image.length);
            assertTrue(request.contains("a1") && request.contains(data.getString("file_name")));
        }
    }

    @Test
    public void capturedPhotoIsUploaded() throws Exception {
        call("APP", "Picker", "IMAGE", ",\"url\":\"" + serve("{\"code\":200}") + "\",\"params\":{\"capture\":\"true\"}");
        Intent capture = shadowOf(page).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Environment.getExternalStorageDirectory(), output.getPath().substring(10)).toPath(), jpeg(20));
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(output.getLastPathSegment(), nativeBack().getJSONObject("data").getString("file_name"));
    }

    @Test
    public void pickedFileIsUploadedAsItIsAndOtherCodesComeBack() throws Exception {
        call("APP", "Picker", "FILE", ",\"url\":\"" + serve("{\"code\":403,\"remark\":\"denied\"}") + "\"");
        Intent pick = shadowOf(page).getNextStartedActivity();
        File file = new File(page.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "hello".getBytes());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject back = nativeBack();
        assertEquals(403, back.getInt("code"));
        assertEquals("denied", back.getString("remark"));
        assertTrue(request.contains("filename=\"notes.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nhello\r\n"));
    }

    @Test
    public void recordedVideoGoesToCompression() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        call("APP", "Picker", "AUDIO", "");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(page).getNextStartedActivity().getAction());
        call("APP", "Picker", "VIDEO", ",\"params\":{\"capture\":\"true\"}");
        Intent record = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        shadowOf(page).receiveResult(record, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        call("APP", "Picker", "VIDEO", "");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing()); // no media codecs here: the compression fails
    }

    @Test
    public void pickedContactComesBackWithPhones() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(List.of(Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts._ID));
        contact.setResults(new Object[][]{{"Ann", "1", "4"}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(List.of(Phone.NUMBER));
        phones.setResults(new Object[][]{{"123"}, {"456"}});
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "4");
        shadowOf(page.getContentResolver()).setCursor(uri, contact);
        shadowOf(page.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
        call("APP", "Picker", "CONTACT", "");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        call("APP", "Picker", "CONTACT", "");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("{\"key_name\":\"Ann\",\"phones\":[{\"number\":\"123\"},{\"number\":\"456\"}]}", nativeBack().getString("data"));
    }

    @Test
    public void scanReturnsCodeOrCancel() throws Exception {
        for (String text : new String[]{"hello", null}) {
            call("APP", "Scan", "", "");
            Intent scan = shadowOf(page).getNextStartedActivity();
            ScanPage scanPage = Robolectric.buildActivity(ScanPage.class, scan).setup().get();
            scanPage.surfaceCreated(null);
            if (text == null) {
                scanPage.onBackPressed();
            } else {
                Camera camera = ReflectionHelpers.getField(scanPage, "camera");
                Camera.Size size = camera.getParameters().getPreviewSize();
                BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                for (int i = 0; i < size.width * size.height; i++) frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
                shadowOf(camera).invokePreviewCallback(frame);
            }
            shadowOf(page).receiveResult(scan, shadowOf(scanPage).getResultCode(), shadowOf(scanPage).getResultIntent());
            JSONObject back = nativeBack();
            assertEquals(text == null ? 100 : 200, back.getInt("code"));
            assertEquals(text == null ? "{}" : "{\"code\":\"hello\"}", back.getString("data"));
        }
    }

    @Test
    public void callNeedsPermission() {
        call("APP", "Call", "10086", "");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());
        assertNull(shadowOf(page).getNextStartedActivity());
        grant(Manifest.permission.CALL_PHONE);
        call("APP", "Call", "10086", "");
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    @Test
    public void badgeGoesToLauncher() {
        ResolveInfo launcher = page.getPackageManager().resolveActivity(page.getIntent(), 0);
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        call("APP", "Badge", "5", "");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(5, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
    }

    @Test
    public void navigateStartsGeoIntent() {
        call("LBS", "Navigate", "Home", ",\"params\":{\"latitude\":\"39.9\",\"longitude\":\"116.4\"}");
        assertEquals("geo:39.9,116.4?q=39.9,116.4(Home)", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationAnswersThroughAMap() throws Exception {
        IBinder binder = Robolectric.setupService(APSService.class).onBind(new Intent(page, APSService.class));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(page, APSService.class), binder);
        call("LBS", "Location", "", "");
        JSONObject back = nativeBack();
        assertEquals(7, back.getInt("result_id"));
        assertTrue(back.getJSONObject("data").getString("address").startsWith("定位失败："));
    }

    @Test
    public void savingUserStartsPush() throws Exception {
        String broker = page.getString(R.string.mqtt_broker);
        Properties config = new Properties();
        config.setProperty("port", "" + URI.create(broker).getPort());
        config.setProperty("persistence_enabled", "false");
        Server server = new Server();
        server.startServer(config);
        try {
            MqttClient sender = new MqttClient(broker, "sender", new MemoryPersistence());
            sender.connect();
            sender.publish(BaseApplication.App.getPushid(), "hello".getBytes(), 1, true);
            call("APP", "Save", "USER", ",\"params\":{\"id\":\"1\"}");
            NotificationManager manager = page.getSystemService(NotificationManager.class);
            await(() -> shadowOf(manager).size() == 1);
            assertEquals("hello", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stopServer();
        }
    }
}
