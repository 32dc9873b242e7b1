/*
 * The common part of every reply: the status that Gson fills in.
 */
package pro.userx.server.model.response;

import com.google.gson.annotations.SerializedName;

public class BaseApiResponse {
    @SerializedName(value = "status")
    public Status status;
}
