package pro.userx.server.model.response;

import app.screenshot.JsonField;

/** The server's settings for this app (api/getConfigs). */
public class ClientConfigApiResponse extends BaseApiResponse {
    @JsonField(value = "errorCode")
    public ErrorCode errorCode;
    @JsonField(value = "data")
    public Data data;

    public static class Data {
        @JsonField(value = "allowSaveVideo")
        public boolean allowSaveVideo;
        @JsonField(value = "maxSessionIdleMillis")
        public long maxSessionIdleMillis;
        @JsonField(value = "fps")
        public int fps;
        @JsonField(value = "sendingMethod")
        public SendingMethod sendingMethod;
        @JsonField(value = "crashlyticsEnabled")
        public boolean crashlyticsEnabled;
        @JsonField(value = "googleAnalyticsEnabled")
        public boolean googleAnalyticsEnabled;
        @JsonField(value = "needToUploadAppIcon")
        public boolean needToUploadAppIcon;
        @JsonField(value = "allowRecordSession")
        public boolean allowRecordSession;
        @JsonField(value = "manualVideoRecordEnabled")
        public boolean manualVideoRecordEnabled;
        @JsonField(value = "debug")
        public boolean debug;
        @JsonField(value = "screensCompareDisabled")
        public boolean screensCompareDisabled;
        /** How long the account stays inactive (with ErrorCode.ACCOUNT_INACTIVE). */
        @JsonField(value = "millis")
        public long millis;
    }
}
