/*
 * Runs on every connectivity broadcast whose no-connectivity extra is absent or false, so it can
 * fire more than once per reconnection. The running session's id is read at that moment and handed
 * to the uploader; when no session is running, an empty id is passed.
 */
package app.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import pro.userx.server.DataUploader;

/** When the device is back online, uploads the stored sessions other than the running one. */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            String running = UserXSdk.activityRequest == null ? "" : UserXSdk.activityRequest.getUniqueId();
            new DataUploader.Builder(context).setSessionId(running).build().uploadData();
        }
    }
}
