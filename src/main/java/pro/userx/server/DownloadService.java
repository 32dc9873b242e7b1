/*
 * Fetches client configuration from the server and stores it in the shared settings. doWork runs
 * downloadConfigs once and maps its boolean to success or failure. downloadConfigs posts a JSON
 * request built from the application context, using the console TLS context on HTTPS. On a 200
 * response it parses the reply and, by status and error code, writes values into ApiSettings'
 * shared preferences and sets the active flag.
 */
package pro.userx.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.screenshot.ApiSettings;
import app.screenshot.DeviceUtils;
import com.google.gson.Gson;
import app.screenshot.Logger;

import pro.userx.ServerConfig;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.Status;

public class DownloadService extends BaseService {

    public DownloadService(Context context, WorkerParameters params) {
        super(context, params);
    }


    /**
     * Returns false only for a non-200 status or a thrown exception or error; every parsed reply,
     * whatever its status or error code, returns true.
     */
    private boolean downloadConfigs() {
        Logger.log("Download configs");
        Gson json = new Gson();
        try {
            // The Api-Key header reads ApiSettings, which the BaseService constructor initialises.
            URL urlConnector = new URL(ServerConfig.baseUrl() + "api/getConfigs");
            HttpURLConnection connection = (HttpURLConnection) urlConnector.openConnection();
            // If consoleSslContext stayed null after a failed init, this throws and the catch
            // below returns false.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(consoleSslContext.getSocketFactory());
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Api-Key", ApiSettings.getApiKey());
            connection.setRequestProperty("Sdk-Version", "163");
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Close");
            connection.setDoInput(true);
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            ClientConfigsRequest configsRequest = new ClientConfigsRequest(getApplicationContext());
            // The body is the JSON form of the request, encoded as UTF-8.
            out.write(json.toJson(configsRequest).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Reading the response code completes the exchange after the body has been written and
            // closed.
            if (connection.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                ClientConfigApiResponse response = json.fromJson(in, ClientConfigApiResponse.class);
                // Statuses are compared by their numeric values.
                if (response.status.getValue() == Status.OK.getValue()) {
                    // Each key gets its own editor and synchronous commit, so an exception partway
                    // leaves the earlier keys already saved.
                    SharedPreferences.Editor editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("ALLOW_SAVE_VIDEO", response.data.allowSaveVideo);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putLong("MAX_IDLE_TIME", response.data.maxSessionIdleMillis);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putInt("FPS", response.data.fps);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putString("SENDING_METHOD", response.data.sendingMethod.name());
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("CRASHLYTICS_ENABLED", response.data.crashlyticsEnabled);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("GA_ENABLED", response.data.googleAnalyticsEnabled);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("NEED_TO_UPLOAD_APP_ICON", response.data.needToUploadAppIcon);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("ALLOW_RECORD_SESSION", response.data.allowRecordSession);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("MANUAL_VIDEO_RECORD_ENABLED", response.data.manualVideoRecordEnabled);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("DEBUG", response.data.debug);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putBoolean("SCREENS_COMPARE_DISABLED", response.data.screensCompareDisabled);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    // Clearing the inactive period to 0 together with setActive(true) undoes any
                    // earlier inactive state.
                    editor.putLong("ACCOUNT_INACTIVE_TIME", 0L);
                    editor.commit();
                    ApiSettings.setActive(true);
                } else if (response.errorCode == ErrorCode.ACCOUNT_INACTIVE) {
                    Log.e("UserX", json.toJson(response));
                    SharedPreferences.Editor editor = ApiSettings.storage.preferences.edit();
                    // Stores the server-given inactive length and the local start time, both in
                    // milliseconds, plus the app's version code.
                    editor.putLong("ACCOUNT_INACTIVE_TIME", response.data.millis);
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putLong("ACCOUNT_INACTIVE_START_TIME", System.currentTimeMillis());
                    editor.commit();
                    editor = ApiSettings.storage.preferences.edit();
                    editor.putLong("VERSION_CODE", DeviceUtils.getVersionCode(getApplicationContext()));
                    editor.commit();
                    ApiSettings.setActive(false);
                } else if (response.errorCode == ErrorCode.OTHER_ERROR) {
                    // Returns at once without changing any stored value or the active flag.
                    return true;
                } else {
                    // Any other error logs the reply and marks the account inactive, keeping the
                    // stored configuration.
                    Log.e("UserX", json.toJson(response));
                    ApiSettings.setActive(false);
                }
            } else {
                Log.i("UserX", "Download configs success");
                // A status such as 500 returns false without touching any setting.
                return false;
            }
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so a failed download becomes a false result
            // rather than an uncaught error.
            Logger.logError("downloadData", e);
            return false;
        }

        return true;
    }

    @Override
    public Result doWork() {
        if (downloadConfigs()) {
            return Result.success();
        }
        // failure marks this one-time request as finished without retrying it.
        return Result.failure();
    }
}
