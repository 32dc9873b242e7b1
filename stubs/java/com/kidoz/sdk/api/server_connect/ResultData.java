// Stand-in for Kidoz's server result (an ad SDK, not served): a reply status and its data.
package com.kidoz.sdk.api.server_connect;

public class ResultData<T> {
    private ResponseStatus responseStatus;
    private T data;

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setData(T data) {
        this.data = data;
    }
}
