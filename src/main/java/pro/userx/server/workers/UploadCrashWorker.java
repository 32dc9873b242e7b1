/*
 * Uploads stored crash reports. Each crash file, except those of an excluded session, is read line
 * by line, each line is parsed as a crash record, and the batch is sent to the server as one JSON
 * POST. doWork reads the excluded session id from the work input, runs uploadCrashes and always
 * reports success. uploadCrashes tries each file up to five times; uploadCrash returns true when
 * the exchange finishes without exception and deletes the file only when the server answers 200
 * with an OK status.
 */
package pro.userx.server.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.screenshot.ApiSettings;
import com.google.gson.Gson;
import app.screenshot.Logger;
import app.screenshot.Uploader;

import pro.userx.ServerConfig;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.UploadCrashRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

public class UploadCrashWorker extends BaseService {
    public UploadCrashWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // EXCLUDED_SESSION_ID may be absent; in that case null is passed on to
        // Uploader.listCrashFiles.
        String excludedSessionId = getInputData().getString("EXCLUDED_SESSION_ID");

        uploadCrashes(excludedSessionId);
        // Success is reported even when every file failed; files that were not sent stay on disk
        // for the next run.
        return ListenableWorker.Result.success();
    }

    private void uploadCrashes(String excludedSessionId) {
        try {
            List<File> list = Uploader.listCrashFiles(excludedSessionId);

            for (File file : list) {
                boolean uploadOk = false;
                int count = 0;
                // Attempts stop at the first true result or after five tries; three failures
                // followed by a success use four attempts.
                while (!uploadOk && count < 5) {
                    try {
                        uploadOk = uploadCrash(file);
                    } catch (Exception e) {
                        Logger.logError("UploadService", e);
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            // A failure while listing or walking the files ends the whole pass, with only this log
            // line.
            Logger.log(">>uploadc", "crash");
        }
    }

    private boolean uploadCrash(File file) {
        Logger.log("Upload crash");
        UploadCrashRequest uploadCrashRequest = new UploadCrashRequest(getApplicationContext());
        List<String> lines = Uploader.readLines(file);
        Gson mapper = new Gson();
        // Each line of the file holds one JSON-encoded SingleCrashRequest, and every line goes
        // into the same request.
        for (String line : lines) {
            uploadCrashRequest.crashes.add(mapper.fromJson(line, SingleCrashRequest.class));
        }

        // A network, serialization or OutOfMemoryError failure is logged, the file is kept and the
        // retry loop in uploadCrashes makes its next attempt.
        try {
            URL url = new URL(ServerConfig.baseUrl() + "api/uploadCrash");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(consoleSslContext.getSocketFactory());
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(30_000);
            urlConnection.setReadTimeout(30_000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Api-Key", ApiSettings.getApiKey());
            urlConnection.setRequestProperty("Sdk-Version", "163");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(mapper.toJson(uploadCrashRequest).getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                BaseApiResponse baseApiResponse = mapper.fromJson(httpResponseReader, BaseApiResponse.class);
                // The file is removed only when the parsed status matches Status.OK. Any other
                // status, or a code other than 200, keeps the file, but this method still returns
                // true, so the retry loop stops for it until a later run.
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    file.delete();
                }
            }

            Log.i("UserX", "Upload crash success");
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError("uploadData", e);
            return false;
        }
        return true;
    }
}
