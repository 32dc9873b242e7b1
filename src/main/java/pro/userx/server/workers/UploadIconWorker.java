package pro.userx.server.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import pro.userx.server.BaseService;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

public class UploadIconWorker extends BaseService {

    public UploadIconWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return uploadIcon() ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    /**
     * Encodes the app's launcher icon as a base64 PNG and POSTs it as JSON to the server's
     * api/uploadAppIcon endpoint. Any Exception or OutOfMemoryError is logged here rather than
     * thrown, and the upload reports failure.
     */
    private boolean uploadIcon() {
        Logger.log("Upload icon");
        Gson gson = new Gson();
        try {
            Drawable drawable = getApplicationContext().getPackageManager().getApplicationIcon(getApplicationContext().getPackageName());
            Bitmap icon = DeviceUtils.drawableToBitmap(drawable);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect for this format.
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // Base64.DEFAULT wraps lines at 76 characters, so the string sent holds newline
            // characters.
            String b64icon = Base64.encodeToString(byteArray, Base64.DEFAULT);
            UploadAppIconRequest requestDto = new UploadAppIconRequest(getApplicationContext(), b64icon);

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(ServerConfig.baseUrl() + "api/uploadAppIcon").openConnection();
            // Only HTTPS connections get the shared socket factory; an http server URL keeps the
            // default.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(allSslContext.getSocketFactory());
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Api-Key", ApiSettings.getApiKey());
            urlConnection.setRequestProperty("Sdk-Version", "163");
            urlConnection.setDoOutput(true);
            // Asks the server to close the socket after this single exchange.
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            // The body is sent as UTF-8 to match the JSON content type.
            out.write(gson.toJson(requestDto).getBytes("UTF-8"));
            out.flush();
            out.close();

            int response = urlConnection.getResponseCode();
            // The response body is parsed only on 200; other status codes, or a status other than
            // OK in the body, are a failure.
            if (response == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                BaseApiResponse baseApiResponse = gson.fromJson(reader, BaseApiResponse.class);
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    Log.i("UserX", "Upload icon success");
                    return true;
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            Logger.logError("uploadData", e);
        }
        return false;
    }
}
