/*
 * Runs a background loop that captures screenshots of the current activity at a limited frame rate
 * and hands them on for upload. On each pass, pollRequest supplies either a queued request from
 * frameQueue or a periodic redraw once enough time has passed since lastCaptureTime. The request
 * is skipped when the storage folder is over its size limit or the activity is excluded. A
 * captured bitmap goes to Uploader.processFrame with the previous hash and signature. An image
 * request is sent only when the result reports a positive size, and the activity request is saved
 * after every pass that produced a bitmap.
 */
package app.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.ViewRequest;
import pro.userx.ViewRequestType;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.SingleImageRequest;

public class ScreenshotWorker implements Runnable {

    /**
     * pollRequest subtracts pendingDelay from the time elapsed since lastCaptureTime, on the
     * elapsedRealtime clock, before comparing it with the frame interval.
     */
    public AtomicLong lastCaptureTime = new AtomicLong(0);
    public AtomicLong pendingDelay = new AtomicLong(0);
    public AtomicBoolean capturing = new AtomicBoolean(false);

    public BlockingQueue<ViewRequest> frameQueue;

    public String lastHash = "";
    public String lastSignature = "";
    public long cachedFolderSize = 0;
    public long folderSizeCheckedAt = 0;

    @Override
    public void run() {
        try {
            while (true) {
                Activity currentActivity = ActivityTracker.getCurrentActivity();

                if (currentActivity == null) {
                    // No activity is in the foreground; the 10 ms sleep keeps the loop from
                    // spinning.
                    Thread.sleep(10);
                    continue;
                }

                try {
                    long now = SystemClock.elapsedRealtime();
                    ViewRequest request = pollRequest(now);
                    if (request == null || !withinSpaceLimit() || SessionState.isExcluded(currentActivity)) {
                        Thread.sleep(10);
                        continue;
                    }

                    // The capture time is recorded before the screenshot is taken, so the next
                    // periodic redraw is timed from this attempt even when capture returns no
                    // bitmap.
                    lastCaptureTime = new AtomicLong(now);
                    pendingDelay.set(0);
                    Bitmap bitmap = ScreenshotUtils.takeScreenshot(currentActivity,
                            UserXSdk.instance.config.maskingEnabled,
                            false,
                            UserXSdk.instance.config.videoQuality,
                            false,
                            UserXSdk.instance.config.maskingEnabled);

                    if (bitmap == null) {
                        Thread.sleep(10);
                        continue;
                    }

                    // Frames are compared only for periodic redraws and only when the stored flag
                    // is false; a missing key reads as true, which leaves comparison off.
                    boolean compareScreens = request.getType() == ViewRequestType.REDRAW &&
                            !PreferenceStore.instance.preferences.getBoolean("SCREENS_COMPARE_DISABLED", true);

                    Uploader.FrameResult info = Uploader.processFrame(bitmap, compareScreens, lastHash, lastSignature);
                    // The bitmap is recycled right after processing, so it must not be used past
                    // this line.
                    bitmap.recycle();

                    if (info != null) {
                        lastHash = info.hash;
                        lastSignature = info.signature;
                        // A size of zero or less sends no image, while the hash and signature
                        // above are still updated for the next comparison.
                        if (info.size > 0) {
                            Uploader.sendImage(request.getRequest().getUniqueId(), new SingleImageRequest(
                                    DeviceUtils.getOrientation(currentActivity),
                                    UserXSdk.sdkVersion,
                                    request.getRequest().getUniqueId(),
                                    info.hash,
                                    now,
                                    info.size));
                        }
                    }
                    Uploader.saveActivity(request.getRequest());

                    Thread.sleep(10);
                } catch (Throwable e) {
                    // A failure in one pass is logged and the loop continues. An error outside
                    // this inner block, such as an interrupt during the idle sleep at the top,
                    // reaches the outer catch and ends the worker.
                    Logger.logError("save task", e);
                }
            }
        } catch (Throwable e) {
            Logger.logError("save task", e);
        }
    }

    /**
     * Queued requests come first. Otherwise the default 3 fps gives an interval of 1000 / 3 = 333
     * ms, but below Android O any rate above 2 is capped at 2, giving 500 ms. A redraw is returned
     * only when more than that interval has passed since lastCaptureTime, less pendingDelay.
     */
    public final ViewRequest pollRequest(long now) throws InterruptedException {
        if (frameQueue.size() > 0) {
            // size() was positive, so take() blocks only if the queue was emptied in between.
            ViewRequest request = frameQueue.take();
            pendingDelay.set(0);
            return request;
        } else {
            ActivityRequest activityRequest = UserXSdk.activityRequest;
            if (activityRequest == null) {
                // Without a current activity request there is nothing to attach a redraw to.
                return null;
            }

            long delay;
            long fps = UserXSdk.instance.config.frameRate;
            // A non-positive configured rate falls back to the stored "FPS" preference, and to 3
            // when that is also zero or less.
            if (fps <= 0) {
                int configureFps = PreferenceStore.instance.preferences.getInt("FPS", 3);
                fps =  configureFps <= 0 ? 3 : configureFps;
            }
            delay = 1000 / (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && fps > 2 ? 2 : fps);
            long offset = now - lastCaptureTime.get();
            long passed = offset - pendingDelay.get();
            if (passed > delay) {
                return new ViewRequest(
                        activityRequest,
                        ViewRequestType.REDRAW,
                        SystemClock.elapsedRealtime(),
                        UserXSdk.instance.lifecycleTracker.isRedrawEnabled());
            } else {
                return null;
            }
        }
    }

    public final boolean withinSpaceLimit() {
        long now = System.currentTimeMillis();
        // The folder size is recomputed at most every 10 seconds of wall-clock time, and also
        // whenever the cached size is 0, so an empty folder is measured on every call.
        if (cachedFolderSize == 0 || now - folderSizeCheckedAt > 10000) {
            cachedFolderSize = Uploader.folderSize();
            folderSizeCheckedAt = now;
        }
        return cachedFolderSize < UserXSdk.instance.config.maxSpaceSize;
    }

    public ScreenshotWorker(BlockingQueue frameQueue) {
        this.frameQueue = frameQueue;
    }
}
