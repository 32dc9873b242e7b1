package pro.userx.server.model.request;

import android.content.Context;
import android.os.Build;

import app.screenshot.BatteryReceiver;
import app.screenshot.DeviceUtils;
import app.screenshot.JsonField;

/** The device and app header of every request to the server. */
public class BaseApiRequest {
    @JsonField(value = "packageName")
    public String packageName;
    @JsonField(value = "appVersionCode")
    public long appVersionCode;
    @JsonField(value = "osVersion")
    public String osVersion = Build.VERSION.RELEASE;
    @JsonField(value = "deviceModel")
    public String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
    @JsonField(value = "batteryLevel")
    public int batteryLevel = BatteryReceiver.level;

    public BaseApiRequest(Context context) {
        packageName = context.getPackageName();
        appVersionCode = DeviceUtils.getVersionCode(context);
    }
}
