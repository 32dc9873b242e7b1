/*
 * Robolectric tests of the Kidoz event pipeline. The first test sets up EventManager with a JSON
 * config, logs events at different levels, lets the main looper run the sync tasks, and checks the
 * bulks recorded by the API manager for this application. The second posts two init messages on
 * the EventBus and checks that SdkInitListener reports only the first. After each test, the app's
 * first start is awaited, so the next test starts from a settled app.
 */
package analytics.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.general.EventMessage;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.server_connect.SdkAPIManager;
import com.mivotor.hiddenobjects.FirstStart;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @After
    public void awaitFirstStart() {
        FirstStart.await();
    }

    @Test
    public void eventsUpToTheLogLevelAreSyncedThroughTheKidozApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the sync tasks run as the main looper idles
        EventManager manager = EventManager.getInstance(app);
        // log_level 1 is the threshold that decides which of the events below are sent.
        // DeveloperID and SessionID must come back in the bulks.
        manager.init(app, new JSONObject().put("log_level", 1).put("DeveloperID", "dev7")
                .put("SessionID", 1600000000123L));

        // Level 2 is above log_level 1, so this event is dropped. That is why only two bulks
        // arrive, with the Shown event first.
        manager.logEvent(app, "Banner", "s1", 2, "Game", "Hidden", null);
        manager.logEventWithIntField(app, "Banner", "s1", 1, "Game", "Shown", "level", 42);
        // The impression call takes no level argument and is still sent, as the second bulk.
        manager.logImpressionEvent(app, "Banner", "s1", "level", "adv3", "item9", 0);

        shadowOf(Looper.getMainLooper()).idle();

        // The bulks are read in the order they were synced, which the index checks below rely on.
        List<String> received = SdkAPIManager.getSdkApiInstance(app).receivedBulks;
        assertEquals(2, received.size());
        JSONObject bulk = new JSONObject(received.get(0));
        assertEquals("dev7", bulk.getJSONObject("DeviceParams").getString("DeveloperID"));
        // the Kidoz app id once the SDK started (the ad adapter starts it), else the package
        String appId = KidozSDK.getAppId();
        assertEquals(appId != null ? appId : app.getPackageName(), bulk.getJSONObject("DeviceParams").getString("PackageID"));
        JSONObject event = bulk.getJSONArray("Entries").getJSONObject(0).getJSONObject("EventParams");
        assertEquals("Shown", event.getString("Action"));
        assertEquals(42, event.getInt("intField"));
        // The session id given to init is copied into each event's parameters.
        assertEquals(1600000000123L, event.getLong("SessionID"));
        JSONObject impression = new JSONObject(received.get(1)).getJSONArray("Entries").getJSONObject(0).getJSONObject("EventParams");
        assertEquals("Impression", impression.getString("Action"));
        // the settings are kept for a start without file info
        assertEquals(1, app.getSharedPreferences("events_shared_preferences", 0).getInt("log_level", 0));
    }

    @Test
    public void theInitListenerMapsOneInitMessageThenUnregisters() {
        List<String> calls = new ArrayList<>();
        SdkInitListener initListener = new SdkInitListener();
        initListener.setListener(new SDKEventListener() {
            @Override
            public void onInitSuccess() {
                calls.add("success");
            }

            @Override
            public void onInitError(String error) {
                calls.add(error);
            }
        });
        EventBus.getDefault().register(initListener);

        // Only this validation failure reaches the callback. The INIT_SDK message posted after it
        // adds nothing, so the single-element list shows the listener acts once.
        EventBus.getDefault().post(new EventMessage(EventMessage.MessageType.INIT_SDK_VALIDATION_FAILED));
        EventBus.getDefault().post(new EventMessage(EventMessage.MessageType.INIT_SDK));

        assertEquals(Collections.singletonList("SDK init failed: Validation exception."), calls);
    }
}
