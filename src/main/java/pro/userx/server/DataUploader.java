/*
 * Decides which upload workers to schedule and enqueues them with WorkManager. A Builder collects
 * the session to exclude, an advertising id, third-party ids and three flags, and build copies
 * them into the uploader. uploadData then picks requests from the flags, the sending-method
 * setting, the network type and the static shouldContinue switch. App-event requests do not depend
 * on the network check, while crash, icon and data requests do. The data request runs as unique
 * work under one name and is skipped while earlier such work is pending. The other requests go out
 * together as one batch.
 */
package pro.userx.server;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.screenshot.ApiSettings;
import app.screenshot.DeviceUtils;
import com.google.gson.Gson;
import app.screenshot.Logger;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.workers.UploadAppEventWorker;
import pro.userx.server.workers.UploadCrashWorker;
import pro.userx.server.workers.UploadDataWorker;
import pro.userx.server.workers.UploadIconWorker;

/*
 * Instance of this class is helper to running Workers to upload data
 */
public class DataUploader {

    public Context context;
    public String excludedSessionId = null;
    public String googleAid = "";
    public boolean crash = false;
    public boolean uploadIcon = false;
    public boolean appEvents = false;
    /**
     * The Builder's map is taken by reference, so later changes to it by the caller show up here.
     */
    public HashMap<ThirdPartyId, String> thirdPartyIds = new HashMap<>();
    /**
     * Shared by every instance and volatile, so a change from another thread is seen by the next
     * uploadData call, whose value is copied into the data worker's input at that moment.
     */
    public static volatile boolean shouldContinue = true;


    /*
     * Tells whether the work under the given unique name is running or enqueued,
     * judged by the last status in the list
     */
    private boolean hasPendingWork(String uniqueWorkName) {
        WorkManager workManager = WorkManager.getInstance(context);
        Future<List<WorkInfo>> statuses = workManager.getWorkInfosForUniqueWork(uniqueWorkName);
        boolean running = false;
        try {
            // get blocks the calling thread until WorkManager answers.
            List<WorkInfo> workStatus = statuses.get();
            // An empty list, meaning nothing was ever enqueued under the name, leaves running
            // false.
            for (WorkInfo status : workStatus) {
                running = status.getState() == WorkInfo.State.RUNNING |
                        status.getState() == WorkInfo.State.ENQUEUED;
            }
            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A failed or interrupted lookup counts as nothing pending, so the caller goes on to
        // enqueue.
        return false;
    }

    private DataUploader(Builder builder) {
        this.context = builder.context;
        this.excludedSessionId = builder.sessionId;
        this.googleAid = builder.googleAid;
        this.crash = builder.crash;
        this.uploadIcon = builder.uploadIcon;
        this.appEvents = builder.appEvents;
        this.thirdPartyIds = builder.thirdPartyIds;
    }

    /**
     * Setters return this for chaining; unset fields keep a null session id, an empty advertising
     * id, false flags and an empty map.
     */
    public static class Builder {
        public String sessionId = null;
        public String googleAid = "";
        public boolean crash = false;
        public boolean uploadIcon = false;
        public boolean appEvents = false;
        public HashMap<ThirdPartyId, String> thirdPartyIds = new HashMap<>();
        public Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setGoogleAid(String googleAid) {
            this.googleAid = googleAid;
            return this;
        }

        public Builder setCrash(boolean crash) {
            this.crash = crash;
            return this;
        }

        public Builder setUploadIcon(boolean uploadIcon) {
            this.uploadIcon = uploadIcon;
            return this;
        }

        public Builder setAppEvents(boolean appEvents) {
            this.appEvents = appEvents;
            return this;
        }

        public Builder setThirdPartyIds(HashMap<ThirdPartyId, String> thirdPartyIds) {
            this.thirdPartyIds = thirdPartyIds;
            return this;
        }

        public DataUploader build() {
            return new DataUploader(this);
        }
    }

    /**
     * Static, so it affects every instance and any data request built afterwards.
     */
    public static void setShouldContinue(boolean shouldContinue) {
        DataUploader.shouldContinue = shouldContinue;
        Logger.log("shouldContinue", shouldContinue + "");
    }

    private Data createDataInput(String excludedSessionId, String googleAid, HashMap<ThirdPartyId, String> thirdPartyIds) {
        Map<String, Object> inputDataMap = new HashMap<>();
        inputDataMap.put("EXCLUDED_SESSION_ID", excludedSessionId);
        inputDataMap.put("SHOULD_CONTINUE", shouldContinue);
        inputDataMap.put("GOOGLE_AID", googleAid);
        // Data holds only primitives, strings and their arrays, so the id map is stored as a JSON
        // string.
        inputDataMap.put("THIRD_PARTY_IDS", new Gson().toJson(thirdPartyIds));
        Data inputData = new Data(inputDataMap);
        // The serialized bytes are discarded; the call throws when the payload exceeds
        // WorkManager's size limit, so an oversized input fails here, inside uploadData's catch,
        // instead of at enqueue time.
        Data.toByteArrayInternal(inputData);
        
        return inputData;
    }

    /**
     * App-event and icon requests carry no input data, only the 5000 ms initial delay.
     */
    private OneTimeWorkRequest buildAppEventRequest() {
        return new OneTimeWorkRequest
                .Builder(UploadAppEventWorker.class)
                .setInitialDelay(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    private OneTimeWorkRequest buildIconRequest() {
        return new OneTimeWorkRequest
                .Builder(UploadIconWorker.class)
                .setInitialDelay(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    private OneTimeWorkRequest buildDataRequest(String excludedSessionId, String googleAid, HashMap<ThirdPartyId, String> thirdPartyIds) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UploadDataWorker.class);
        Data inputData = createDataInput(excludedSessionId, googleAid, thirdPartyIds);
        builder.setInputData(inputData);
        builder.setInitialDelay(5000, TimeUnit.MILLISECONDS);
        // The tag is the same string that uploadData uses as the unique work name.
        builder.addTag("DATA_SERVICE_ID");
        return builder.build();
    }

    /**
     * The crash worker receives only the excluded session id, also checked against the size limit
     * before the request is built.
     */
    private OneTimeWorkRequest buildCrashRequest(String excludedSessionId) {
        Map<String, Object> inputDataMap = new HashMap<>();
        inputDataMap.put("EXCLUDED_SESSION_ID", excludedSessionId);
        Data inputData = new Data(inputDataMap);
        Data.toByteArrayInternal(inputData);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UploadCrashWorker.class);
        builder.setInitialDelay(5000, TimeUnit.MILLISECONDS);
        builder.setInputData(inputData);
        return builder.build();
    }

    /**
     * Synchronized per instance only; two separate uploaders can still run this at the same time.
     */
    public synchronized void uploadData() {
        List<OneTimeWorkRequest> requests = new ArrayList<>();
        try {
            // Added before the network check, so an app-event upload is scheduled even when every
            // other upload is blocked.
            if (this.appEvents) {
                OneTimeWorkRequest appEventRequest = buildAppEventRequest();
                requests.add(appEventRequest);
            }

            // Passes when the setting allows any network or the device is on an unmetered one, and
            // shouldContinue is true; for example a metered network without ANY logs below and
            // leaves at most the app-event request.
            if ((ApiSettings.getSendingMethod() == SendingMethod.ANY || DeviceUtils.isUnmeteredNetwork(context)) && shouldContinue) {
                // The branches are exclusive, in priority order: crash, then icon, then the
                // default; with appEvents true and both other flags false, nothing beyond the
                // app-event request is scheduled.
                if (crash) {
                    OneTimeWorkRequest crashRequest = buildCrashRequest(excludedSessionId);
                    requests.add(crashRequest);
                } else if (uploadIcon) {
                    OneTimeWorkRequest iconRequest = buildIconRequest();
                    requests.add(iconRequest);
                } else if (!this.appEvents) {
                    OneTimeWorkRequest crashRequest = buildCrashRequest(excludedSessionId);
                    requests.add(crashRequest);
                    // Because of this guard, REPLACE only takes effect when nothing is running or
                    // enqueued, so an active data upload is never cancelled; this request is
                    // enqueued at once, apart from the batch below.
                    if (!hasPendingWork("DATA_SERVICE_ID")) {
                        WorkManager
                                .getInstance(context)
                                .enqueueUniqueWork("DATA_SERVICE_ID", ExistingWorkPolicy.REPLACE, buildDataRequest(excludedSessionId, googleAid, thirdPartyIds));
                    }
                }
            } else {
                Logger.log("Uploading prohibited by settings or impossible at the moment");
            }
            // The batch holds independent requests, not a chain, so each runs after its own delay.
            if (requests.size() != 0) {
                WorkManager.getInstance(context).enqueue(requests);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError("uploadData onHandleIntent", e);
        }
    }
}
