/*
 * The body of one session upload: lists of screenshots, clicks, activities, swipes, client params
 * and screen names, plus device and library identifiers. The constructor starts every list empty
 * so the upload worker can add to them without null checks, and it passes the context to
 * BaseApiRequest.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class UploadSessionRequest extends BaseApiRequest {
    @SerializedName(value = "images")
    public List<SingleImageRequest> images;
    @SerializedName(value = "clicks")
    public List<SingleClickRequest> clicks;
    @SerializedName(value = "activities")
    public List<ActivityRequest> activities;
    @SerializedName(value = "swipes")
    public List<SwipeRequest> swipes;
    @SerializedName(value = "clientParams")
    public List<ClientParamsRequest> clientParams;
    @SerializedName(value = "screenNames")
    public List<ScreenNameRequest> screenNames;
    @SerializedName(value = "googleAid")
    public String googleAid;
    @SerializedName(value = "libVersion")
    public String libVersion;
    @SerializedName(value = "externalDeviceId")
    public String externalDeviceId;
    @SerializedName(value = "thirdPartyIds")
    public Map<ThirdPartyId, String> thirdPartyIds;

    public UploadSessionRequest(Context context, String aaid, String libVersion, String externalDeviceId,
                                Map<ThirdPartyId, String> thirdPartyIds) {
        super(context);
        this.images = new LinkedList<>();
        this.clicks = new LinkedList<>();
        this.activities = new LinkedList<>();
        this.swipes = new LinkedList<>();
        this.clientParams = new LinkedList<>();
        this.screenNames = new LinkedList<>();
        // The aaid argument is stored under the googleAid name.
        this.googleAid = aaid;
        this.libVersion = libVersion;
        this.externalDeviceId = externalDeviceId;
        // The map is stored as given and is null when no third-party ids were supplied.
        this.thirdPartyIds = thirdPartyIds;
    }
}
