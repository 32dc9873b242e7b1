package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.screenshot.JsonField;

public class UploadSessionRequest extends BaseApiRequest {
    @JsonField(value = "images")
    public List<SingleImageRequest> images;
    @JsonField(value = "clicks")
    public List<SingleClickRequest> clicks;
    @JsonField(value = "activities")
    public List<ActivityRequest> activities;
    @JsonField(value = "swipes")
    public List<SwipeRequest> swipes;
    @JsonField(value = "clientParams")
    public List<ClientParamsRequest> clientParams;
    @JsonField(value = "screenNames")
    public List<ScreenNameRequest> screenNames;
    @JsonField(value = "googleAid")
    public String googleAid;
    @JsonField(value = "libVersion")
    public String libVersion;
    @JsonField(value = "externalDeviceId")
    public String externalDeviceId;
    @JsonField(value = "thirdPartyIds")
    public Map<ThirdPartyId, String> thirdPartyIds;

    /**
     * All six event lists start empty, and the caller fills them. aaid is sent as googleAid.
     * thirdPartyIds is stored as given and may be null.
     */
    public UploadSessionRequest(Context context, String aaid, String libVersion, String externalDeviceId,
                                Map<ThirdPartyId, String> thirdPartyIds) {
        super(context);
        this.images = new LinkedList<>();
        this.clicks = new LinkedList<>();
        this.activities = new LinkedList<>();
        this.swipes = new LinkedList<>();
        this.clientParams = new LinkedList<>();
        this.screenNames = new LinkedList<>();
        this.googleAid = aaid;
        this.libVersion = libVersion;
        this.externalDeviceId = externalDeviceId;
        this.thirdPartyIds = thirdPartyIds;
    }
}
