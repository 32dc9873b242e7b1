/*
 * Forwards the key to the shared UserXSdk instance, together with the application object that
 * UserXSdk holds.
 */
package pro.userx;

import app.screenshot.UserXSdk;

/**
 * The SDK's entry point for the app: {@code UserX.init(apiKey)} starts the session recording of
 * the running application (the key check of UserXSdk.initialize decides whether it starts).
 */
public class UserX {
    public static void init(String apiKey) {
        ((UserXSdk) UserXSdk.getInstance()).initialize(UserXSdk.getApplication(), apiKey);
    }
}
