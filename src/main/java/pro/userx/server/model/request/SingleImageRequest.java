/*
 * Describes one screenshot for upload: its unique id, time and size, and its base64 content once
 * the uploader has filled it in.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

public class SingleImageRequest extends BaseEventRequest {

    @SerializedName(value = "base64")
    public String base64;
    @SerializedName(value = "uniqueId")
    public String uniqueId;
    @SerializedName(value = "size")
    public long size;

    /**
     * The constructor does not set base64; it stays null until the upload worker reads the image
     * file.
     */
    public SingleImageRequest(ScreenOrientation orientation, float density, String activityId, String uniqueId, long timestamp, long size) {
        super(orientation, density, activityId);
        this.uniqueId = uniqueId;
        this.timestamp = timestamp;
        this.size = size;
    }

    public int base64Length() {
        // Returns 0 while base64 is unset; the upload worker adds this to its running batch size.
        return base64 == null ? 0 : base64.length();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        // Equality and hash use uniqueId alone; the exact class test keeps subclasses from
        // comparing equal.
        if (obj == null || obj.getClass() != SingleImageRequest.class)
            return false;

        SingleImageRequest result = (SingleImageRequest) obj;

        return uniqueId.equals(result.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    public class Builder {

    }
}
