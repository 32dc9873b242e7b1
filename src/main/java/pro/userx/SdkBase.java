/*
 * Combines the SDK's initialised flag with the server's enable setting into one check.
 */
package pro.userx;

import app.screenshot.ApiSettings;
import app.screenshot.UserXSdk;

public class SdkBase {
    /** Recording runs once the SDK is initialised and while the server has not turned it off. */
    public static boolean isActive() {
        return UserXSdk.initialized.get() && ApiSettings.isSdkEnabled();
    }
}
