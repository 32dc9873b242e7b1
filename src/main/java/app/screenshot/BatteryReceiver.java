/*
 * Turns each battery broadcast into a percentage with integer division, level * 100 / scale: level
 * 45 of scale 50 gives 90, and level 1 of scale 3 gives 33. A missing scale counts as 100, and a
 * scale of zero or less stores -1 instead of dividing.
 */
package app.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Keeps the battery level (percent, -1 while unknown) that the requests' header reports. */
public class BatteryReceiver extends BroadcastReceiver {
    public static volatile int level = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        level = scale <= 0 ? -1 : intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale;
    }
}
