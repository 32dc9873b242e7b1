// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public class AwesomeAds {
    /**
     * This does nothing here, whereas the SDK sets itself up in init.
     */
    public static void init(Application application, boolean loggingEnabled) {
    }
}
