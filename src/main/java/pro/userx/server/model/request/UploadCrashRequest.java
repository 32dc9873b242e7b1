/*
 * A batch upload body of crash reports; its list starts empty and the crash worker fills it one
 * line of a crash file at a time.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class UploadCrashRequest extends BaseApiRequest {
    @SerializedName(value = "crashes")
    public List<SingleCrashRequest> crashes;

    public UploadCrashRequest(Context context) {
        super(context);
        this.crashes = new LinkedList<>();
    }
}
