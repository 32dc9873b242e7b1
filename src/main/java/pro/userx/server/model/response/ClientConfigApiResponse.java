/*
 * The server's reply to the config download, read by Gson. It holds a status, an error code and a
 * nested Data of recording and upload settings. Fields missing from the JSON keep Java defaults,
 * so an absent flag reads false and an absent number reads zero.
 */
package pro.userx.server.model.response;

import com.google.gson.annotations.SerializedName;

/** The server's settings for this app (api/getConfigs). */
public class ClientConfigApiResponse extends BaseApiResponse {
    @SerializedName(value = "errorCode")
    public ErrorCode errorCode;
    @SerializedName(value = "data")
    public Data data;

    public static class Data {
        @SerializedName(value = "allowSaveVideo")
        public boolean allowSaveVideo;
        @SerializedName(value = "maxSessionIdleMillis")
        public long maxSessionIdleMillis;
        @SerializedName(value = "fps")
        public int fps;
        /**
         * A missing or unknown sendingMethod name leaves this field null, unlike the primitive
         * fields, which fall back to false or zero.
         */
        @SerializedName(value = "sendingMethod")
        public SendingMethod sendingMethod;
        @SerializedName(value = "crashlyticsEnabled")
        public boolean crashlyticsEnabled;
        @SerializedName(value = "googleAnalyticsEnabled")
        public boolean googleAnalyticsEnabled;
        @SerializedName(value = "needToUploadAppIcon")
        public boolean needToUploadAppIcon;
        @SerializedName(value = "allowRecordSession")
        public boolean allowRecordSession;
        @SerializedName(value = "manualVideoRecordEnabled")
        public boolean manualVideoRecordEnabled;
        @SerializedName(value = "debug")
        public boolean debug;
        @SerializedName(value = "screensCompareDisabled")
        public boolean screensCompareDisabled;
        /** How long the account stays inactive (with ErrorCode.ACCOUNT_INACTIVE). */
        @SerializedName(value = "millis")
        public long millis;
    }
}
