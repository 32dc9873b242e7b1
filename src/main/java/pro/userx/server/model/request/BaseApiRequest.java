/*
 * Collects the device and app fields shared by every server request. The OS release, manufacturer
 * and model come from Build. The constructor reads the package name and version code from the
 * context. batteryLevel copies BatteryReceiver.level when the object is created, so it is a
 * snapshot, not a live value.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.os.Build;

import app.screenshot.BatteryReceiver;
import app.screenshot.DeviceUtils;
import com.google.gson.annotations.SerializedName;

/** The device and app header of every request to the server. */
public class BaseApiRequest {
    @SerializedName(value = "packageName")
    public String packageName;
    @SerializedName(value = "appVersionCode")
    public long appVersionCode;
    @SerializedName(value = "osVersion")
    public String osVersion = Build.VERSION.RELEASE;
    @SerializedName(value = "deviceModel")
    public String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
    @SerializedName(value = "batteryLevel")
    public int batteryLevel = BatteryReceiver.level;

    public BaseApiRequest(Context context) {
        packageName = context.getPackageName();
        appVersionCode = DeviceUtils.getVersionCode(context);
    }
}
