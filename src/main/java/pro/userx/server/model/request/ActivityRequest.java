/*
 * Holds one recorded activity as the JSON record that the upload worker reads from storage and
 * sends. It carries a unique id, stats, and start and end times, each a Times snapshot.
 */
package pro.userx.server.model.request;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

public class ActivityRequest {
    @SerializedName(value = "uniqueId")
    public String uniqueId;
    @SerializedName(value = "stats")
    public ActivityStats stats;
    @SerializedName(value = "startTimes")
    public Times startTimes;
    @SerializedName(value = "endTimes")
    public Times endTimes;

    @SerializedName(value = "manualScreenRecording")
    public boolean manualScreenRecording;

    /**
     * Gives a random UUID and takes the start and end snapshots at almost the same moment, so
     * their ticks match until resetEndTimes records a new end.
     */
    public static ActivityRequest create() {
        return new ActivityRequest(UUID.randomUUID().toString(),
                new ActivityStats(), new Times(), new Times());
    }

    /**
     * The no-argument constructor leaves every field null or false; Gson uses it when it parses a
     * stored activity line.
     */
    public ActivityRequest() {
    }

    public ActivityRequest(String uniqueId, ActivityStats stats, Times startTimes, Times endTimes) {
        this.uniqueId = uniqueId;
        this.stats = stats;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
    }

    public void setStats(ActivityStats stats) {
        this.stats = stats;
    }

    public void setManualScreenRecording(boolean manualScreenRecording) {
        this.manualScreenRecording = manualScreenRecording;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Replaces the end snapshot with the current moment, so the gap between the start and end
     * ticks grows with the activity's length.
     */
    public void resetEndTimes() {
        endTimes = new Times();
    }

    public Times getStartTimes() {
        return startTimes;
    }

    public Times getEndTimes() {
        return endTimes;
    }
}
