/*
 * Carries the API key to a background thread, where run passes it to the SDK's setupWithApiKey.
 */
package app.screenshot;

/** Finishes the start with the accepted API key, off the main thread. */
public class ApiKeyTask implements Runnable {
    public final String apiKey;

    public ApiKeyTask(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        UserXSdk.setupWithApiKey(apiKey);
    }
}
