// Stand-in for Kidoz's server client (an ad SDK's event server, not rebuilt): the end of the event
// logger's line. It keeps each events bulk it is sent and answers as a server would: code "1000" for a
// bulk with device params and at least one entry, an error message otherwise, read through
// EventBulk.parseResponseStatus.
package com.kidoz.sdk.api.server_connect;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.events.EventBulk;

public final class SdkAPIManager {
    private static SdkAPIManager instance;

    /** The bulks accepted, in the order they came. */
    public final List<String> receivedBulks = new CopyOnWriteArrayList<>();

    public static synchronized SdkAPIManager getSdkApiInstance(Context context) {
        if (instance == null) {
            instance = new SdkAPIManager();
        }
        return instance;
    }

    public ResultData<Boolean> sendKidozEventsToServerNotAsync(String bulk) {
        String reply;
        try {
            JSONObject json = new JSONObject(bulk);
            json.getJSONObject("DeviceParams");
            if (json.getJSONArray("Entries").length() == 0) {
                throw new JSONException("Entries is empty");
            }
            receivedBulks.add(bulk);
            reply = "[{\"success\":true,\"messageCode\":\"1000\"}]";
        } catch (JSONException e) {
            reply = "[{\"success\":false,\"errorMessage\":" + JSONObject.quote(e.getMessage()) + "}]";
        }
        return EventBulk.parseResponseStatus(reply);
    }
}
