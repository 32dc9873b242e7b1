/*
 * A named custom event with string parameters, on top of the common event fields. Every
 * constructor except the first leaves params set. urgent is transient, so Gson leaves it out of
 * the JSON.
 */
package pro.userx.server.model.request;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/** A custom event of the app: its name and its parameters. */
public class ClientParamsRequest extends BaseEventRequest {
    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "params")
    public Map<String, String> params;
    /** Kept for the next session even when it is older than the pending window. */
    public transient boolean urgent;

    public ClientParamsRequest(ScreenOrientation orientation, float density, String activityId, String name) {
        // With this constructor alone, params stays null, and Gson omits a null field by default.
        super(orientation, density, activityId);
        this.name = name;
    }

    public ClientParamsRequest(ScreenOrientation orientation, float density, String activityId, String name, HashMap<String, String> params) {
        this(orientation, density, activityId, name);
        // The given map is stored as it is, not copied, so later changes to it show up in this
        // event.
        this.params = params;
    }

    public ClientParamsRequest(ScreenOrientation orientation, float density, String activityId, String name, Map.Entry<String, String>[] entries) {
        this(orientation, density, activityId, name, new HashMap<String, String>());
        for (Map.Entry<String, String> entry : entries) {
            // When a key repeats, the last entry's value wins, because put overwrites.
            params.put(entry.getKey(), entry.getValue());
        }
    }

    public ClientParamsRequest(ScreenOrientation orientation, float density, String activityId, String name, String key, String value) {
        this(orientation, density, activityId, name, new HashMap<String, String>());
        params.put(key, value);
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }
}
