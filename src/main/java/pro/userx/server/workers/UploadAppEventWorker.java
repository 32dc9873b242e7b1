/*
 * A background job that sends one app-event report to the server as a JSON POST and tells the work
 * scheduler whether it worked. doWork delegates to uploadAppEvent, which builds the body from the
 * application context, opens an HTTP or HTTPS connection with fixed timeouts and headers, writes
 * the body and reads the status code; only 200 counts as success.
 */
package pro.userx.server.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.screenshot.ApiSettings;
import com.google.gson.Gson;
import app.screenshot.Logger;

import pro.userx.ServerConfig;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.AppEventRequest;

public class UploadAppEventWorker extends BaseService {

    public UploadAppEventWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Result.failure() marks this work item as failed; it is not retried.
        return uploadAppEvent() ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    /**
     * Posts one AppEventRequest, built from the application context, as JSON. Any exception or
     * OutOfMemoryError is logged and the upload reports failure.
     */
    private boolean uploadAppEvent() {
        Context context = getApplicationContext();
        AppEventRequest request = new AppEventRequest(context);
        Gson mapper = new Gson();
        try {
            URL url = new URL(ServerConfig.baseUrl() + "api/appevent");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // On HTTPS connections the socket factory from consoleSslContext, inherited from
            // BaseService, replaces the default one; a plain HTTP base URL skips this step.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(consoleSslContext.getSocketFactory());
            }
            urlConnection.setRequestMethod("POST");
            // Connecting and waiting for data each give up after 30 seconds with an exception,
            // which the catch below turns into a failure.
            urlConnection.setConnectTimeout(30_000);
            urlConnection.setReadTimeout(30_000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Api-Key", ApiSettings.getApiKey());
            urlConnection.setRequestProperty("Sdk-Version", "163");
            urlConnection.setDoOutput(true);
            // Connection: Close asks the server to end the connection after this single exchange.
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setDoInput(true);
            // Every request property must be set before connect(); setting one afterwards throws
            // IllegalStateException.
            urlConnection.connect();

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            // Gson turns the whole request into one UTF-8 byte array held in memory, and that is
            // why OutOfMemoryError is caught together with exceptions below.
            outputStream.write(mapper.toJson(request).getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            // Reading the response code waits for the server's reply. A code other than 200 is a
            // failure.
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                Logger.logInfo(UploadAppEventWorker.class.getSimpleName(), "uploadAppEvent success");
            } else {
                return false;
            }
            // This line and the log before it run only after a 200 reply.
            Logger.log("Upload app event success");
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError("uploadData", e);
            return false;
        }
        return true;
    }
}
