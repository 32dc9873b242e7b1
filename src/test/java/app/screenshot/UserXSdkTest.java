package app.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import pro.userx.SdkBase;
import pro.userx.ServerConfig;
import pro.userx.UserX;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleCrashRequest;

@RunWith(RobolectricTestRunner.class)
public class UserXSdkTest {
    private final JsonMapper json = new JsonMapper();
    private Application app;
    private UserXSdk sdk;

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
        ServerConfig.init(app);
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10_000);
    }

    /** The SDK's state is static: leave it stopped for the next test. */
    @After
    public void tearDown() {
        UserXSdk.initialized.set(false);
    }

    /** What UserXSdk.initialize does once the key check has passed. */
    private void startBehindKeyCheck() {
        UserXSdk.applicationRef = new WeakReference<>(app);
        sdk.registerCallbacks(app);
        UserXSdk.initialized.set(true);
        UserXSdk.setupWithApiKey("0f8fad5b-d9cb-469f-a165-70867728950e");
    }

    /** The current session, as stored (a late write of an earlier test's worker thread may sit beside it). */
    private String onlySessionId() {
        String id = UserXSdk.activityRequest.getUniqueId();
        File stored = new File(ServerConfig.getImageDir(), "activity" + id + ".txt");
        assertTrue(Uploader.listSessionFiles(null).contains(stored));
        return json.fromJson(Uploader.readLines(stored).get(0), ActivityRequest.class).getUniqueId();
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
}
