package analytics.events;

import com.kidoz.sdk.api.general.EventMessage;
import com.kidoz.sdk.api.interfaces.SDKEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class SdkInitListener {

    public SDKEventListener listener;

    public void setListener(SDKEventListener listener) {
        this.listener = listener;
    }


    /**
     * Handler for EventMessage; the listener is called only when one is set.
     */
    @Subscribe
    public void onHandleEvent(EventMessage message) {
        if (listener != null) {
            // Branches on the enum's ordinal, so reordering the message type constants changes
            // which callback fires.
            switch (message.getMessageType().ordinal()) {
                case 1:
                    listener.onInitSuccess();
                    break;
                case 2:
                    listener.onInitError("SDK init failed: No server result.");
                    break;
                case 3:
                    listener.onInitError("SDK init failed: Validation exception.");
                    break;
                default:
                    break;
            }
        }
        // Runs after every message, whether or not a listener is set or the type matched.
        EventBus.getDefault().unregister(this);
    }


}
