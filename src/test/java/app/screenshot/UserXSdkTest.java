/*
 * Drives the UserX SDK's app.screenshot classes under Robolectric. It covers key refusal, sessions
 * stored on pause, queued events, WebView masks, the crash handler, capture-thread frames and
 * clicks, the settings download and the uploads, including refused and dropped ones. The SDK keeps
 * its state in statics, so setUp and tearDown reset it around each test. Upload tests start
 * UserXServer and register the key with addApp once it should be accepted. They also swap in a
 * WorkManager that runs work in the calling thread, which runDueWork makes due. Session records
 * are files in ServerConfig's image directory named by kind plus session id, and frames are named
 * by their hash.
 */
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.SdkBase;
import pro.userx.ServerConfig;
import pro.userx.UserX;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.ScreenOrientation;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.workers.UploadAppEventWorker;
import pro.userx.server.workers.UploadCrashWorker;
import pro.userx.server.workers.UploadIconWorker;
import server.userx.UserXServer;

@RunWith(RobolectricTestRunner.class)
public class UserXSdkTest {
    /**
     * The key that init sends. The server accepts it only after a test registers it with addApp.
     */
    private static final String KEY = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final Gson json = new Gson();
    private Application app;
    private UserXSdk sdk;
    private UserXServer server;

    @After
    public void awaitFirstStart() {
        FirstStart.await();
    }

    @Before
    public void setUp() {
        // The SDK reads its server address from this property. Every test starts from this
        // loopback address, and the dropped-connection test points it at its own socket.
        System.setProperty("userx.baseUrl", "http://127.0.0.1:9/");
        app = RuntimeEnvironment.getApplication();
        sdk = (UserXSdk) UserXSdk.getInstance();
        // the SDK's state is static: each test starts from a stopped SDK on its own application
        UserXSdk.initialized.set(false);
        UserXSdk.applicationRef = null;
        UserXSdk.activityRequest = null;
        UserXSdk.pendingRequests.clear();
        sdk.lifecycleTracker.lastPauseTime = 0;
        ApiSettings.init(app);
        // The SDK starts active. The refused-key and settings tests check that init and the
        // downloaded settings switch it off again.
        ApiSettings.setActive(true);
        ServerConfig.init(app);
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10_000);
    }

    /** The SDK's state is static: leave it stopped, with no session for the capture threads, for the next test. */
    @After
    public void tearDown() {
        UserXSdk.initialized.set(false);
        UserXSdk.activityRequest = null;
        // Drops the synchronous WorkManager, so the next test starts from the app's own.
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
        // Runnable::run for both executors makes workers and WorkManager's own tasks run in the
        // thread that triggers them. enqueue and rescheduleEligibleWork therefore return with the
        // work done. The rest of BaseApplication's configuration is kept.
        Configuration config = new Configuration.Builder(((BaseApplication) app).getWorkManagerConfiguration())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** Runs the queued work as if its 5 s delay were over (WorkManager reads the wall clock). */
    private static void runDueWork() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        // Every stored spec, finished ones included, gets a period start 5 000 ms back, which
        // makes a 5 s delay due at once. rescheduleEligibleWork then hands the due ones to the
        // schedulers.
        for (String id : specs.getAllWorkSpecIds()) specs.setPeriodStartTime(id, System.currentTimeMillis() - 5_000);
        workManager.rescheduleEligibleWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UserX.init with a key the server replacement registers, once its start in the background has run. */
    private void init() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount() + 2;   // ConfigTimer.start's fetch and the ApiKeyTask
        // With 7 tasks completed beforehand, the wait lasts until 9 have completed and none is
        // active. Tasks finished earlier don't count, and a task still running holds the return.
        UserX.init(KEY);
        while (pool.getCompletedTaskCount() < done || pool.getActiveCount() > 0) Thread.sleep(10);
    }

    /** The current session, as stored (a late write of an earlier test's worker thread may sit beside it). */
    private String onlySessionId() {
        // The session the SDK holds in memory. The stored file named after its id must be listed
        // and must parse back to the same id, which is what the method returns.
        String id = UserXSdk.activityRequest.getUniqueId();
        File stored = new File(ServerConfig.getImageDir(), "activity" + id + ".txt");
        assertTrue(Uploader.listSessionFiles(null).contains(stored));
        return json.fromJson(Uploader.readLines(stored).get(0), ActivityRequest.class).getUniqueId();
    }

    /** The session uploads the server received (a capture thread may have stored other sessions beside). */
    private List<JSONObject> uploadsOf(String sessionId) throws Exception {
        List<JSONObject> uploads = new ArrayList<>();
        // received maps an endpoint path to the JSON bodies posted to it. An upload counts for the
        // session when its activities array mentions the id.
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
        // Even a full activity start and pause then leaves no session object.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertNull(UserXSdk.activityRequest);
    }

    @Test
    public void resumedAndPausedActivityIsStoredAsASessionWithItsScreenName() throws Exception {
        init();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();

        String sessionId = onlySessionId();
        // The screen name is stored under screen_name plus the session id. Its first entry names
        // the activity class and links back to the session.
        ScreenNameRequest screen = json.fromJson(Uploader.readFiles("screen_name" + sessionId).get(0), ScreenNameRequest.class);
        assertEquals("android.app.Activity", screen.className);
        assertEquals(sessionId, screen.activityId);

        // a short pause keeps the session, a pause of more than 3 s starts a new one
        controller.resume().pause();
        assertEquals(sessionId, UserXSdk.activityRequest.getUniqueId());
        // The clock is moved to 4 000 ms past uptime, over the 3 s the rule allows, so the next
        // resume opens a new id.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 4_000);
        controller.resume();
        assertNotEquals(sessionId, UserXSdk.activityRequest.getUniqueId());
    }

    @Test
    public void eventBeforeAnySessionIsQueuedAndStoredWhenTheSessionStarts() throws Exception {
        init();
        // No activity has resumed yet, so the event waits in pendingRequests instead of going to a
        // session file.
        sdk.trackEventWithParams("level_start", "level", "3");
        assertEquals(1, UserXSdk.pendingRequests.size());
        assertNull(UserXSdk.activityRequest);

        // The first resume opens the session, writes the queued event into its client_params file
        // and empties the queue.
        Robolectric.buildActivity(Activity.class).setup();

        String sessionId = onlySessionId();
        ClientParamsRequest event = json.fromJson(Uploader.readFiles("client_params" + sessionId).get(0), ClientParamsRequest.class);
        assertEquals("level_start", event.name);
        assertEquals("3", event.params.get("level"));
        assertTrue(UserXSdk.pendingRequests.isEmpty());
    }

    @Test
    public void stoppingManualRecordingClearsTheFlagOfTheCurrentSession() throws Exception {
        init();
        Robolectric.buildActivity(Activity.class).setup();
        sdk.startManualRecording();
        // The flag lives on the current session object, so a session must exist first.
        assertTrue(UserXSdk.activityRequest.manualScreenRecording);
        sdk.stopManualRecording();
        assertFalse(UserXSdk.activityRequest.manualScreenRecording);
    }

    @Test
    public void webViewMasksTakeAllSelectorsAndSitAtTheElementsViewportRectFollowingTheZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(activity);
        try {
            // install's selectors come first and setWebViewDomains' second, in the order the
            // injected script joins them.
            ViewHider.install(web, "input", "#pin");
            sdk.setWebViewDomains(".card", "textarea");
            ViewHider.injectHideScript(web);
            // The shadow keeps the last script passed to evaluateJavascript. The selectors appear
            // there as one comma-joined string literal.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'input,#pin,.card,textarea'"));

            // the page answers an element at 0,0 in its positioned parent, at 30,200 in the viewport;
            // then the same after a zoom to twice the page scale (the WebView here has no scale of its own)
            ViewHider.JsBridge page = (ViewHider.JsBridge) shadowOf(web).getJavascriptInterface("UserX");
            String element = "{'left':0,'top':0,'width':100,'height':20,'rectLeft':30,'rectTop':200,'rectWidth':100,'rectHeight':20}";
            ViewHider.latch = new CountDownLatch(2);
            ViewHider.pendingRects.clear();
            // Only pageScale changes between the two calls, from 1.5 to 3, a ratio of 2.
            ViewHider.baseScale = 0;
            ViewHider.pageScale = 1.5f;
            page.hideViews(new String[] {element});
            PendingRect atFirst = ViewHider.pendingRects.values().iterator().next();
            ViewHider.pendingRects.clear();
            ViewHider.pageScale = 3f;
            page.hideViews(new String[] {element});
            PendingRect zoomed = ViewHider.pendingRects.values().iterator().next();

            float density = activity.getResources().getDisplayMetrics().density;
            // The rect fields are used, not left and top: 30 and 200 CSS px times the density,
            // truncated. With density 2 that gives 60 and 400, and a width of 200.
            assertArrayEquals(new int[] {(int) (30 * density), (int) (200 * density)}, atFirst.location);
            assertEquals((int) (100 * density), atFirst.width);
            // The zoomed rect is compared with the truncated first values doubled, so rounding
            // can't make the two differ.
            assertArrayEquals(new int[] {atFirst.location[0] * 2, atFirst.location[1] * 2}, zoomed.location);
            assertEquals(atFirst.width * 2, zoomed.width);
        } finally {
            // These statics outlive the test, so they return to their starting values whatever the
            // outcome.
            ViewHider.webView = null;
            ViewHider.extraSelectors = null;
            ViewHider.pendingRects.clear();
            ViewHider.baseScale = 0;
            ViewHider.pageScale = 1.0f;
        }
    }

    @Test
    public void uncaughtExceptionIsStoredAsACrashAndThePreviousHandlerStillRuns() throws Exception {
        init();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            // This recording handler plays the previous handler, which the SDK's handler must pass
            // the throwable on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, th) -> handedOn[0] = th);
            sdk.installExceptionHandler();
            RuntimeException crash = new IllegalStateException("level has no images");
            // Invoking the handler directly keeps the test thread alive. The SDK's handler stores
            // the crash and then calls the recording one.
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // frames with real pixels
    public void captureThreadStoresFramesWithTheTrackedViewMaskedAndATapAsAClickWithItsViewPath() throws Exception {
        init();
        // The activity is only created, so the content and the tracked view are in place before
        // start and resume open the session.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LinearLayout row = new LinearLayout(controller.get());
        View[] halves = {new View(controller.get()), new View(controller.get())};
        for (View half : halves) {
            half.setBackgroundColor(Color.GREEN);
            row.addView(half, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        controller.get().setContentView(row);
        // The left half is the one the frames must mask.
        sdk.trackView(halves[0]);
        controller.start().resume().visible();
        String sessionId = UserXSdk.activityRequest.getUniqueId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));   // the window's callback is hooked 700 ms after the resume
        View decor = controller.get().getWindow().getDecorView();
        int[] at = new int[2];
        // The tap lands 10 px inside the top-left corner of the right half. Down and up at the
        // same point and time make a single tap.
        halves[1].getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + 10, 0));
        }
        // the capture thread draws on the main thread: run it until frames and the click are stored
        for (int i = 0; i < 500 && (Uploader.readFiles("image" + sessionId).size() < 2 || Uploader.readFiles("click" + sessionId).isEmpty()); i++) {
            // Up to 500 rounds, each moving the looper on 20 ms and sleeping 10 ms, wait for at
            // least two frames and one click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }

        List<String> images = Uploader.readFiles("image" + sessionId);
        // The newest frame's uniqueId is the hash that names its JPEG in the image directory.
        String hash = json.fromJson(images.get(images.size() - 1), SingleImageRequest.class).uniqueId;
        byte[] jpeg = Files.readAllBytes(new File(ServerConfig.getImageDir(), hash + ".jpg").toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The frame may be smaller than the window. scale maps window coordinates to frame pixels.
        float scale = frame.getWidth() / (float) decor.getWidth();
        int y = (int) ((at[1] + halves[1].getHeight() / 2) * scale);
        // at[0] is where the right half begins. Half a width back lands in the middle of the left
        // half, and half a width on lands in the middle of the right half. With halves 160 px wide
        // starting at 160, x is 80 and 240 before scaling.
        int masked = frame.getPixel((int) ((at[0] - halves[0].getWidth() / 2) * scale), y);
        int shown = frame.getPixel((int) ((at[0] + halves[1].getWidth() / 2) * scale), y);
        // Masked means the green is nearly gone. Shown means the pixel is still plainly green,
        // with margins for JPEG error.
        assertTrue(Integer.toHexString(masked), Color.green(masked) < 50);
        assertTrue(Integer.toHexString(shown), Color.green(shown) > 200 && Color.red(shown) < 50);
        SingleClickRequest click = json.fromJson(Uploader.readFiles("click" + sessionId).get(0), SingleClickRequest.class);
        // The path ends at the content row, child 0 of its parent, and then at the row's second
        // child, index 1, where the tap landed.
        assertTrue(click.viewTreePath, click.viewTreePath.endsWith("/LinearLayout[0]/View[1]"));
        assertEquals(sessionId, click.activityId);
    }

    @Test
    public void configDownloadStoresTheServersSettingsAndTurnsTheSdkOnForAKeyItKnows() throws Exception {
        startServerAndWorkManager();
        init();   // its ConfigTimer.start(true) asks for the settings
        runDueWork();
        assertFalse(SdkBase.isActive());   // the server refuses an unknown key

        server.addApp(KEY, new JSONObject().put("fps", 5).put("sendingMethod", "WIFI").put("allowRecordSession", true));
        // Runs the fetch again directly, now that the server knows the key. runDueWork then
        // completes the download.
        new ConfigTimer.ConfigFetchTask(true).run();
        runDueWork();
        assertTrue(SdkBase.isActive());
        // 3 is only the default when FPS is absent, so 5 proves that the server's value was
        // stored.
        assertEquals(5, ApiSettings.storage.preferences.getInt("FPS", 3));
        assertEquals(SendingMethod.WIFI, ApiSettings.getSendingMethod());
    }

    @Test
    public void storedSessionIsUploadedWithItsEventsAndFramesAndDeletedOnlyOnTheServersOk() throws Exception {
        startServerAndWorkManager();
        init();
        sdk.trackEventWithParams("level_start", "level", "3");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String sessionId = UserXSdk.activityRequest.getUniqueId();
        // A blank 40 × 60 bitmap becomes a JPEG named by its hash, and sendImage records it for
        // the session.
        Uploader.FrameResult frame = Uploader.processFrame(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), false, "", "");
        Uploader.sendImage(sessionId, new SingleImageRequest(ScreenOrientation.PORTRAIT, 0, sessionId, frame.hash, 0, frame.size));
        controller.pause();
        File dir = new File(ServerConfig.getImageDir());
        File jpeg = new File(dir, frame.hash + ".jpg");
        byte[] jpegBytes = Files.readAllBytes(jpeg.toPath());
        // Each kind of record is stored as kind plus session id plus .txt.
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
        // Index 1 is the second upload for this session, the accepted one.
        JSONObject upload = uploadsOf(sessionId).get(1);
        JSONArray images = upload.getJSONArray("images");   // with the frames the capture thread took
        JSONObject image = images.getJSONObject(0);
        // Walks the images until it finds this frame's hash. getJSONObject throws if the walk runs
        // past the end.
        for (int i = 1; !image.getString("uniqueId").equals(frame.hash); i++) image = images.getJSONObject(i);
        // The uploaded base64 decodes to the bytes read from disk before the upload.
        assertArrayEquals(jpegBytes, Base64.decode(image.getString("base64"), Base64.DEFAULT));
        assertEquals("level_start", upload.getJSONArray("clientParams").getJSONObject(0).getString("name"));
        assertEquals(sessionId, upload.getJSONArray("screenNames").getJSONObject(0).getString("activityId"));
        // The files are gone only after the accepted upload, while the refused one left them all
        // in place.
        for (String entry : entries) assertFalse(entry, new File(dir, entry + sessionId + ".txt").exists());
        assertFalse(jpeg.exists());
    }

    @Test
    public void appEventAndTheIconTheServerAsksForAreUploaded() throws Exception {
        startServerAndWorkManager();
        // Registered before init, so the first settings download already asks for the icon.
        server.addApp(KEY, new JSONObject().put("sendingMethod", "ANY").put("needToUploadAppIcon", true));
        // as on a phone, the package's icon is the manifest's android:icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        init();
        runDueWork();   // the settings download
        Robolectric.buildActivity(Activity.class).setup();   // the first resume sends the app event
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);   // backgrounded: the icon the server asked for
        runDueWork();

        assertEquals(app.getPackageName(), server.received.get("/api/appevent").get(0).getString("packageName"));
        byte[] png = Base64.decode(server.received.get("/api/uploadAppIcon").get(0).getString("icon"), Base64.DEFAULT);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(app.getDrawable(app.getApplicationInfo().icon).getIntrinsicWidth(), icon.getWidth());
    }

    @Test
    public void storedCrashIsUploadedAndDeleted() throws Exception {
        startServerAndWorkManager();
        server.addApp(KEY, new JSONObject().put("sendingMethod", "ANY"));
        // Stored before init, as a crash from an earlier run would be.
        Uploader.sendCrash("c1", new SingleCrashRequest("java.lang.IllegalStateException: level has no images", "device-1"));

        init();   // the start uploads the crashes of earlier runs
        runDueWork();

        JSONArray crashes = server.received.get("/api/uploadCrash").get(0).getJSONArray("crashes");
        assertEquals("device-1", crashes.getJSONObject(0).getString("externalId"));
        // The crash file is deleted once the upload is accepted.
        assertTrue(Uploader.listCrashFiles(null).isEmpty());
    }

    /** The work's end state, run in this thread. */
    private WorkInfo.State run(Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        // The request has no constraints or delay. With the synchronous executors the worker runs
        // inside enqueue, and idle drains the main-thread posts before the state is read.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(app).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void uploadsTheServerRefusesOrThatFailReportFailureAndACrashUploadIsTriedAgain() throws Exception {
        startServerAndWorkManager();   // it knows no key: it refuses the icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        // The server refuses the unknown key, and the worker ends FAILED rather than retrying.
        assertEquals(WorkInfo.State.FAILED, run(UploadIconWorker.class));
        assertEquals(1, server.received.get("/api/uploadAppIcon").size());

        // a server that drops each connection: the network fails
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger connections = new AtomicInteger();
            Thread acceptor = new Thread(() -> {
                try {
                    // Each connection is counted and closed at once. The loop ends when closing
                    // dropping makes accept throw.
                    while (true) try (Socket socket = dropping.accept()) { connections.incrementAndGet(); }
                } catch (Exception closed) {
                }
            });
            acceptor.start();
            // Later requests in this test go to the dropping socket, and setUp resets the address
            // for the next test.
            System.setProperty("userx.baseUrl", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
            assertEquals(WorkInfo.State.FAILED, run(UploadAppEventWorker.class));
            assertEquals(WorkInfo.State.FAILED, run(UploadIconWorker.class));

            Uploader.sendCrash("c1", new SingleCrashRequest("java.lang.IllegalStateException: level has no images", "device-1"));
            int before = connections.get();
            run(UploadCrashWorker.class);
            // At least 5 connections in one run means the crash upload tried again at least four
            // times after the first failure.
            assertTrue(String.valueOf(connections.get() - before), connections.get() - before >= 5);
            // No attempt succeeded, so the crash file stays for a later run.
            assertEquals(1, Uploader.listCrashFiles(null).size());
        }
    }
}
