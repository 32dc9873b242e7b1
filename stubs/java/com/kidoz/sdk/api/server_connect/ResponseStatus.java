// Stand-in for Kidoz's server reply status (an ad SDK, not served): the members EventBulk calls.
package com.kidoz.sdk.api.server_connect;

public class ResponseStatus {
    private boolean successful;
    private String errorCode;

    public void setIsSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
