package analytics.events;

import com.kidoz.sdk.api.general.EventMessage;
import com.kidoz.sdk.api.interfaces.SDKEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Forwards EventBus SDK-init messages to an SDKEventListener, one time only. After the first
 * message of any type it unregisters itself, even when no listener is set or the type is not one
 * of the three handled.
 */
public final class SdkInitListener {

    public SDKEventListener listener;

    public void setListener(SDKEventListener listener) {
        this.listener = listener;
    }


    @Subscribe
    public void onHandleEvent(EventMessage message) {
        if (listener != null) {
            // Success and each of the two failure types map to callbacks; other types do nothing.
            switch (message.getMessageType()) {
                case INIT_SDK:
                    listener.onInitSuccess();
                    break;
                case INIT_SDK_NO_SERVER_RESULT:
                    listener.onInitError("SDK init failed: No server result.");
                    break;
                case INIT_SDK_VALIDATION_FAILED:
                    listener.onInitError("SDK init failed: Validation exception.");
                    break;
                default:
                    break;
            }
        }
        // After this, no further messages reach this object unless it is registered again.
        EventBus.getDefault().unregister(this);
    }


}
