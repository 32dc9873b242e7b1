package pro.userx.server.model.response;

import app.screenshot.JsonField;

public class BaseApiResponse {
    @JsonField(value = "status")
    public Status status;
}
