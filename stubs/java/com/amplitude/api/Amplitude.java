// Stand-in for Amplitude's Android SDK (com.amplitude:android-sdk). The served 2.23.2 jar fits the
// calls, but it uploads each batch of events to the vendor's public host, which no run here may
// reach, and the code sets no other server. This keeps what would be uploaded, in the process.
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
