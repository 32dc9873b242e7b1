/*
 * Sends an already encoded launcher icon along with the common header built from the context.
 */
package pro.userx.server.model.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class UploadAppIconRequest extends BaseApiRequest {
    /** The launcher icon, a base64 PNG. */
    @SerializedName(value = "icon")
    public String icon;

    public UploadAppIconRequest(Context context, String icon) {
        super(context);
        this.icon = icon;
    }
}
