/*
 * Uploads recorded session data to the server in batches. doWork reads the excluded session id, a
 * continue flag, an advertising id and a JSON map of third-party ids from the work input, then
 * walks the session files from Uploader. uploadFile takes the session id from the file's first
 * line or, failing that, from its name. uploadSession gathers the clicks, swipes, client params,
 * screen names, screenshots and activity stored under that id into one UploadSessionRequest, posts
 * it and deletes what the server accepted. uploadSession returns 0 when the session is finished, 1
 * when screenshots remain for another round and -1 on a transport error.
 */
package pro.userx.server.workers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.screenshot.ApiSettings;
import com.google.gson.Gson;
import app.screenshot.Logger;
import app.screenshot.Uploader;

import pro.userx.ServerConfig;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ActivityStats;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.request.UploadSessionRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

public class UploadDataWorker extends BaseService {
    /**
     * Gson needs this TypeToken to rebuild the generic Map<ThirdPartyId, String> from the
     * THIRD_PARTY_IDS input; Map.class alone would lose the key and value types.
     */
    public Type thirdPartyIdsType = new TypeToken<Map<ThirdPartyId, String>>() {
    }.getType();

    public UploadDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String excludedSessionId = getInputData().getString("EXCLUDED_SESSION_ID");
        // SHOULD_CONTINUE defaults to true; when it is false the loop below never runs and the job
        // reports success without uploading.
        boolean shouldContinue = getInputData().getBoolean("SHOULD_CONTINUE", true);
        String googleAid = getInputData().getString("GOOGLE_AID");
        String thirdPartyIdsJson = getInputData().getString("THIRD_PARTY_IDS");
        // A missing THIRD_PARTY_IDS string yields a null map, which is passed unchanged into every
        // request.
        Map<ThirdPartyId, String> thirdPartyIds = json.fromJson(thirdPartyIdsJson, thirdPartyIdsType);

        String externalDeviceId = ApiSettings.getExternalDeviceId();
        List<File> list = Uploader.listSessionFiles(excludedSessionId);

        // A file keeps being uploaded while uploadFile returns 1, meaning more images remain. Only
        // -1 results count toward the five-failure limit. An exception stops the whole run with
        // Result.failure() and leaves the later files for another run.
        for (File file : list) {
            int needUpload = 1;
            // 0 - all uploaded, 1 - need upload more, -1 - error
            int count = 0;
            // Results 1, -1, 1, 0 make four calls: the -1 raises count to 1 and the final 0 ends
            // the loop for this file.
            while (needUpload != 0 && count < 5 && shouldContinue) {
                try {
                    needUpload = uploadFile(file, googleAid, externalDeviceId, thirdPartyIds);
                } catch (Exception e) {
                    Logger.logError("UploadService", e);
                    return ListenableWorker.Result.failure();
                }

                if (needUpload < 0) {
                    count++;
                }
            }
        }
        return ListenableWorker.Result.success();
    }

    private int uploadFile(File file, String googleAid, String externalDeviceId, Map<ThirdPartyId, String> thirdPartyIds) {
        List<String> lines = Uploader.readLines(file);
        StringBuilder activity = new StringBuilder();
        // An empty file leaves the builder empty; Gson parses the empty string to null, and the
        // file-name fallback below takes over.
        if (lines.size() > 0) {
            activity.append(lines.get(0));
        }
        Gson mapper = new Gson();
        ActivityRequest activityRequest = mapper.fromJson(activity.toString(), ActivityRequest.class);
        String uniqueId;

        if (activityRequest == null) {
            // A leading activity and a trailing .txt are stripped from the name, so
            // activityabc123.txt gives abc123.
            uniqueId = file.getName().replaceAll("^activity|.txt$", "");
        } else {
            uniqueId = activityRequest.getUniqueId();
        }

        // A null or empty id makes uploadSession return 0, so such a file is treated as finished.
        return uploadSession(uniqueId, googleAid, externalDeviceId, thirdPartyIds);
    }

    private int uploadSession(String uniqueId, String googleAid, String externalDeviceId, Map<ThirdPartyId, String> thirdPartyIds) {
        Logger.log("Upload session");
        // Returning 0 here skips all reading and sending for this id.
        if (TextUtils.isEmpty(uniqueId)) {
            return 0;
        }
        Gson mapper = new Gson();

        Context context = getApplicationContext();
        UploadSessionRequest uploadSessionRequest = new UploadSessionRequest(context, googleAid, "2.8.3", externalDeviceId, thirdPartyIds);

        // Clicks come from readEvents, while images, swipes, client params and screen names come
        // from readFiles with the id prefixed by the kind of entry; each returned string is parsed
        // as one JSON record.
        List<String> eventsList = Uploader.readEvents(uniqueId);
        List<String> fileNamesCut = Uploader.readFiles("image" + uniqueId);
        List<String> swipeList = Uploader.readFiles("swipe" + uniqueId);
        List<String> fileNamesLeft = new LinkedList<>();

        for (String event : eventsList) {
            SingleClickRequest singleClickRequest = mapper.fromJson(event, SingleClickRequest.class);
            uploadSessionRequest.clicks.add(singleClickRequest);
        }
        for (String swipe : swipeList) {
            SwipeRequest swipeRequest = mapper.fromJson(swipe, SwipeRequest.class);
            uploadSessionRequest.swipes.add(swipeRequest);
        }

        List<String> clientParams = Uploader.readFiles("client_params" + uniqueId);

        for (String clientParam : clientParams) {
            uploadSessionRequest.clientParams.add(mapper.fromJson(clientParam, ClientParamsRequest.class));
        }

        List<String> screenNames = Uploader.readFiles("screen_name" + uniqueId);

        for (String screenName : screenNames) {
            uploadSessionRequest.screenNames.add(mapper.fromJson(screenName, ScreenNameRequest.class));
        }

        int size = 0;
        // Images are packed until the running base64 length reaches 1048576 characters. The check
        // comes before an image is added, so a batch can go over: with three images of 600000
        // characters, the first two are sent (total 1200000) and the third goes to fileNamesLeft.
        for (int i = 0; i < fileNamesCut.size(); i++) {
            String screenShot = fileNamesCut.get(i);
            int maxUpload = 1048576;
            if (size < maxUpload) {
                try {
                    SingleImageRequest singleImageRequest = mapper.fromJson(screenShot, SingleImageRequest.class);
                    String base64 = "";

                    String path = ServerConfig.getImageDir() + "/" + singleImageRequest.uniqueId + ".jpg";
                    // The screenshot bytes are read from the image directory under the record's
                    // unique id, in 8192-byte chunks, and then base64-encoded.
                    try (InputStream inputStream = new FileInputStream(path)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        base64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
                    } catch (Exception ignore) {
                    }
                    // If the .jpg could not be read, the image is still sent, with an empty base64
                    // string, and adds nothing to size.
                    singleImageRequest.base64 = base64;
                    uploadSessionRequest.images.add(singleImageRequest);
                    size = size + singleImageRequest.base64Length();
                } catch (Exception ignore) {

                }
            } else {
                fileNamesLeft.add(screenShot);
            }
        }

        Logger.log("uploadData size", size + "<");

        List<String> activityList = Uploader.readFiles("activity" + uniqueId);
        StringBuilder activity = new StringBuilder();
        if (activityList.size() > 0) {
            activity.append(activityList.get(0));
        }
        // The activity entry is read again under its own name, separately from the first line
        // uploadFile parsed.
        ActivityRequest activityRequest = mapper.fromJson(activity.toString(), ActivityRequest.class);
        // A placeholder activity saved with null start times, as done below when images remain, is
        // not sent again.
        if (activityRequest != null && activityRequest.getStartTimes() != null) {
            // The stats count every stored entry of each kind, including images held back for a
            // later round, not only those in this batch.
            ActivityStats activityStats = new ActivityStats(fileNamesCut.size(), eventsList.size(), swipeList.size(), clientParams.size());
            activityRequest.setStats(activityStats);
            uploadSessionRequest.activities.add(activityRequest);
        }

        boolean noData = (uploadSessionRequest.images == null || uploadSessionRequest.images.isEmpty()) &&
                (uploadSessionRequest.clicks == null || uploadSessionRequest.clicks.isEmpty()) &&
                (uploadSessionRequest.swipes == null || uploadSessionRequest.swipes.isEmpty()) &&
                (uploadSessionRequest.clientParams == null || uploadSessionRequest.clientParams.isEmpty()) &&
                (uploadSessionRequest.screenNames == null || uploadSessionRequest.screenNames.isEmpty());

        // A session without data counts as quick when it has no activity or its activity lasted under 100 ms
        boolean quick = false;
        if (noData) {
            if (uploadSessionRequest.activities != null && !uploadSessionRequest.activities.isEmpty()) {
                ActivityRequest requestActivity = uploadSessionRequest.activities.get(0);
                long startTick = requestActivity.getStartTimes().getTick();
                long endTick = requestActivity.getEndTimes().getTick();
                // Start tick 5000 and end tick 5060 differ by 60, so a session with no data and
                // that activity is quick and is dropped.
                if (Math.abs(startTick - endTick) < 100) {
                    quick = true;
                }
            } else {
                quick = true;
            }
        }
        if (quick) {
            // A quick session is discarded locally: its image and activity entries are deleted and
            // nothing is sent.
            Uploader.deleteEntries("image" + uniqueId);
            Uploader.deleteEntries("activity" + uniqueId);
            Log.i("UserX", "Upload session success (zero data)");
            return 0;
        }

        int result = 0;
        try {
            URL url = new URL(ServerConfig.baseUrl() + "api/uploadSession");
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
            outputStream.write(mapper.toJson(uploadSessionRequest).getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            int code = urlConnection.getResponseCode();
            // A code other than 200, or a status other than OK, deletes nothing and leaves result
            // at 0, which ends doWork's loop for this file with the data still stored.
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                BaseApiResponse baseApiResponse = mapper.fromJson(httpResponseReader, BaseApiResponse.class);
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    result = 0;
                    // Only screenshots in this batch are deleted by id; held-back ones stay on
                    // disk for the next round.
                    for (SingleImageRequest image : uploadSessionRequest.images) {
                        Uploader.deleteImage(image.uniqueId);
                    }
                    Uploader.deleteEntries("click" + uniqueId);
                    Uploader.deleteEntries("swipe" + uniqueId);
                    Uploader.deleteEntries("client_params" + uniqueId);
                    Uploader.deleteEntries("screen_name" + uniqueId);
                    if (fileNamesLeft.size() == 0) {
                        Uploader.deleteEntries("image" + uniqueId);
                        Uploader.deleteEntries("activity" + uniqueId);
                    } else {
                        // Held-back image records are saved for the next round, and the activity
                        // entry is replaced by one with only the id, so uploadFile can still find
                        // the id while the next batch skips the activity; returning 1 makes doWork
                        // call again.
                        Uploader.saveRemaining(uniqueId, fileNamesLeft);
                        activityRequest = new ActivityRequest(uniqueId, null, null, null);
                        Uploader.saveActivity("activity" + uniqueId, activityRequest);
                        result = 1;
                    }
                } else {
                    Log.e("UserX", mapper.toJson(baseApiResponse));
                }
            } else {
                Log.e("UserX", "Upload error " + code);
            }

            Log.i("UserX", "Upload session success");
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError("uploadData", e);
            // -1 is the only result counted toward doWork's limit of five failures per file.
            result = -1;
        }

        Logger.log("folder size", Uploader.folderSize() + "<");

        return result;
    }
}
