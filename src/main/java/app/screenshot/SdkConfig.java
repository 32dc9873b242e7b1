/*
 * Holds the SDK settings in public mutable fields, reached through the static instance, which
 * stays null until assigned. By default gestures, recording, tracking, masking, crash reporting,
 * auto start and view-tree drawing are on, and network tracking, Wi-Fi-only uploads and analytics
 * are off.
 */
package app.screenshot;

import pro.userx.server.model.response.VideoQuality;

/** The app's settings of the SDK (SdkApi setters); a frame rate of 0 takes the server's FPS. */
public class SdkConfig {
    public static SdkConfig instance;

    public int frameRate;
    public boolean gesturesEnabled = true;
    public boolean recordingEnabled = true;
    public boolean trackingEnabled = true;
    public boolean networkTracking;
    public boolean maskingEnabled = true;
    public String baseUrl;
    public boolean wifiOnlyUploads;
    public boolean analyticsEnabled;
    /** Bytes the stored recordings may take before capture pauses. */
    public long maxSpaceSize = 50L * 1024 * 1024;
    public VideoQuality videoQuality = VideoQuality.MEDIUM;
    public boolean crashReportingEnabled = true;
    public boolean autoStartEnabled = true;
    /** Frames are drawn from the view tree (View.draw) instead of PixelCopy. */
    public boolean drawViewTree = true;
}
