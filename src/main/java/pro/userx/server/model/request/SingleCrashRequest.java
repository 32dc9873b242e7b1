/*
 * One crash report as stored and uploaded: the log text, an external id, and a timestamp from
 * DeviceUtils.now() taken when the object is made.
 */
package pro.userx.server.model.request;

import app.screenshot.DeviceUtils;

import com.google.gson.annotations.SerializedName;

public class SingleCrashRequest {
    @SerializedName(value = "crashLog")
    public String crashLog;
    @SerializedName(value = "externalId")
    public String externalId;
    @SerializedName(value = "timestamp")
    public long timestamp;

    public SingleCrashRequest(String crashLog, String externalId) {
        this.crashLog = crashLog;
        this.externalId = externalId;
        timestamp = DeviceUtils.now();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        if (obj == null || obj.getClass() != SingleCrashRequest.class)
            return false;

        SingleCrashRequest result = (SingleCrashRequest) obj;

        // Equality and hash use only crashLog, so two reports with the same log but different ids
        // or times are equal; crashLog must be non-null.
        return crashLog.equals(result.crashLog);
    }

    @Override
    public int hashCode() {
        return crashLog.hashCode();
    }

    public class Builder {

    }
}
