package app.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mivotor.hiddenobjects.BaseApplication;
import com.mivotor.hiddenobjects.FirstStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pro.userx.SdkBase;
import pro.userx.ServerConfig;
import pro.userx.UserX;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.ScreenOrientation;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.response.SendingMethod;
import server.userx.UserXServer;

@RunWith(RobolectricTestRunner.class)
public class UserXSdkTest {
    private static final String KEY = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final JsonMapper json = new JsonMapper();
    private Application app;
    private UserXSdk sdk;
    private UserXServer server;

    @After
    public void awaitFirstStart() {
        FirstStart.await();
    }

    @Before
    public void setUp() {
        System.setProperty("userx.baseUrl", "http://127.0.0.1:9/");
        app = RuntimeEnvironment.getApplication();
        sdk = (UserXSdk) UserXSdk.getInstance();
        // the SDK's state is static: each test starts from a stopped SDK on its own application
        UserXSdk.initialized.set(false);
        UserXSdk.activityRequest = null;
        UserXSdk.pendingRequests.clear();
        sdk.lifecycleTracker.lastPauseTime = 0;
        ApiSettings.init(app);
        ApiSettings.setActive(true);
        ServerConfig.init(app);
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10_000);
    }

    /** The SDK's state is static: leave it stopped, with no session for the capture threads, for the next test. */
    @After
    public void tearDown() {
        UserXSdk.initialized.set(false);
        UserXSdk.activityRequest = null;
        WorkManagerImpl.setDelegate(null);
        if (server != null) server.stop();
    }

    /** Starts the UserX server and, as ReschedulePushTest does, a WorkManager that runs work in the caller's thread. */
    private void startServerAndWorkManager() throws Exception {
        server = UserXServer.start();
        // online: WorkManager wants a validated network for the config download
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Configuration config = new Configuration.Builder(((BaseApplication) app).getWorkManagerConfiguration())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** Runs the queued work as if its 5 s delay were over (WorkManager reads the wall clock). */
    private static void runDueWork() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        for (String id : specs.getAllWorkSpecIds()) specs.setPeriodStartTime(id, System.currentTimeMillis() - 5_000);
        workManager.rescheduleEligibleWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What UserXSdk.initialize does once the key check has passed. */
    private void startBehindKeyCheck() {
        UserXSdk.applicationRef = new WeakReference<>(app);
        sdk.registerCallbacks(app);
        UserXSdk.initialized.set(true);
        UserXSdk.setupWithApiKey(KEY);
    }

    /** The current session, as stored (a late write of an earlier test's worker thread may sit beside it). */
    private String onlySessionId() {
        String id = UserXSdk.activityRequest.getUniqueId();
        File stored = new File(ServerConfig.getImageDir(), "activity" + id + ".txt");
        assertTrue(Uploader.listSessionFiles(null).contains(stored));
        return json.fromJson(Uploader.readLines(stored).get(0), ActivityRequest.class).getUniqueId();
    }

    /** The session uploads the server received (a capture thread may have stored other sessions beside). */
    private List<JSONObject> uploadsOf(String sessionId) throws Exception {
        List<JSONObject> uploads = new ArrayList<>();
        for (JSONObject upload : server.received.get("/api/uploadSession")) {
            if (upload.getJSONArray("activities").toString().contains(sessionId)) uploads.add(upload);
        }
        return uploads;
    }

    @Test
    public void refusedKeyLeavesTheSdkOff() {
        UserX.init("YOUR_USERX_API_KEY");

        assertFalse(UserXSdk.initialized.get());
        assertFalse(SdkBase.isActive());
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertNull(UserXSdk.activityRequest);
    }

    @Test
    public void resumedAndPausedActivityIsStoredAsASessionWithItsScreenName() {
        startBehindKeyCheck();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();

        String sessionId = onlySessionId();
        ScreenNameRequest screen = json.fromJson(Uploader.readFiles("screen_name" + sessionId).get(0), ScreenNameRequest.class);
        assertEquals("android.app.Activity", screen.className);
        assertEquals(sessionId, screen.activityId);

        // a short pause keeps the session, a pause of more than 3 s starts a new one
        controller.resume().pause();
        assertEquals(sessionId, UserXSdk.activityRequest.getUniqueId());
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 4_000);
        controller.resume();
        assertNotEquals(sessionId, UserXSdk.activityRequest.getUniqueId());
    }

    @Test
    public void eventBeforeAnySessionIsQueuedAndStoredWhenTheSessionStarts() {
        startBehindKeyCheck();
        sdk.trackEventWithParams("level_start", "level", "3");
        assertEquals(1, UserXSdk.pendingRequests.size());
        assertNull(UserXSdk.activityRequest);

        Robolectric.buildActivity(Activity.class).setup();

        String sessionId = onlySessionId();
        ClientParamsRequest event = json.fromJson(Uploader.readFiles("client_params" + sessionId).get(0), ClientParamsRequest.class);
        assertEquals("level_start", event.name);
        assertEquals("3", event.params.get("level"));
        assertTrue(UserXSdk.pendingRequests.isEmpty());
    }

    @Test
    public void uncaughtExceptionIsStoredAsACrashAndThePreviousHandlerStillRuns() {
        startBehindKeyCheck();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, th) -> handedOn[0] = th);
            sdk.installExceptionHandler();
            RuntimeException crash = new IllegalStateException("level has no images");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            List<File> crashes = Uploader.listCrashFiles(null);
            assertEquals(1, crashes.size());
            SingleCrashRequest stored = json.fromJson(Uploader.readLines(crashes.get(0)).get(0), SingleCrashRequest.class);
            assertTrue(stored.crashLog.contains("IllegalStateException: level has no images"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void configDownloadStoresTheServersSettingsAndTurnsTheSdkOnForAKeyItKnows() throws Exception {
        startServerAndWorkManager();
        startBehindKeyCheck();
        new ConfigTimer.ConfigFetchTask(true).run();   // as initialize's ConfigTimer.start(true)
        runDueWork();
        assertFalse(SdkBase.isActive());   // the server refuses an unknown key

        server.addApp(KEY, new JSONObject().put("fps", 5).put("sendingMethod", "WIFI").put("allowRecordSession", true));
        new ConfigTimer.ConfigFetchTask(true).run();
        runDueWork();
        assertTrue(SdkBase.isActive());
        assertEquals(5, ApiSettings.storage.preferences.getInt("FPS", 3));
        assertEquals(SendingMethod.WIFI, ApiSettings.getSendingMethod());
    }

    @Test
    public void storedSessionIsUploadedWithItsEventsAndFramesAndDeletedOnlyOnTheServersOk() throws Exception {
        startServerAndWorkManager();
        startBehindKeyCheck();
        sdk.trackEventWithParams("level_start", "level", "3");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String sessionId = UserXSdk.activityRequest.getUniqueId();
        Uploader.FrameResult frame = Uploader.processFrame(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), false, "", "");
        Uploader.sendImage(sessionId, new SingleImageRequest(ScreenOrientation.PORTRAIT, 0, sessionId, frame.hash, 0, frame.size));
        controller.pause();
        File dir = new File(ServerConfig.getImageDir());
        File jpeg = new File(dir, frame.hash + ".jpg");
        byte[] jpegBytes = Files.readAllBytes(jpeg.toPath());
        String[] entries = {"activity", "image", "client_params", "screen_name"};

        // backgrounded: the server doesn't know the key yet and refuses the upload, so everything stays
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runDueWork();
        assertEquals(1, uploadsOf(sessionId).size());
        for (String entry : entries) assertTrue(entry, new File(dir, entry + sessionId + ".txt").exists());
        assertTrue(jpeg.exists());

        server.addApp(KEY, new JSONObject().put("sendingMethod", "ANY"));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runDueWork();
        JSONObject upload = uploadsOf(sessionId).get(1);
        JSONArray images = upload.getJSONArray("images");   // with the frames the capture thread took
        JSONObject image = images.getJSONObject(0);
        for (int i = 1; !image.getString("uniqueId").equals(frame.hash); i++) image = images.getJSONObject(i);
        assertArrayEquals(jpegBytes, Base64.decode(image.getString("base64"), Base64.DEFAULT));
        assertEquals("level_start", upload.getJSONArray("clientParams").getJSONObject(0).getString("name"));
        assertEquals(sessionId, upload.getJSONArray("screenNames").getJSONObject(0).getString("activityId"));
        for (String entry : entries) assertFalse(entry, new File(dir, entry + sessionId + ".txt").exists());
        assertFalse(jpeg.exists());
    }

    @Test
    public void storedCrashIsUploadedAndDeleted() throws Exception {
        startServerAndWorkManager();
        server.addApp(KEY, new JSONObject().put("sendingMethod", "ANY"));
        Uploader.sendCrash("c1", new SingleCrashRequest("java.lang.IllegalStateException: level has no images", "device-1"));

        startBehindKeyCheck();   // the start uploads the crashes of earlier runs
        runDueWork();

        JSONArray crashes = server.received.get("/api/uploadCrash").get(0).getJSONArray("crashes");
        assertEquals("device-1", crashes.getJSONObject(0).getString("externalId"));
        assertTrue(Uploader.listCrashFiles(null).isEmpty());
    }
}
