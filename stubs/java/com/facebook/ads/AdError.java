// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members FacebookProvider calls.
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    /**
     * Takes only a message, whereas the SDK's AdError also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
