/*
 * Counts the latch down when a PixelCopy request finishes, whatever its result code, so a waiting
 * thread resumes after a success and after a failure alike.
 */
package app.screenshot;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

public class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final CountDownLatch latch;

    public PixelCopyListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onPixelCopyFinished(int result) {
        latch.countDown();
    }
}
