/*
 * Loops forever on the queue that DrawCallback fills, blocking in take until a touch arrives. Each
 * touch is appended to the Uploader under its kind followed by its activityId, so an activity's
 * clicks and swipes go to separate keys. An interrupt ends the thread; any other error is logged,
 * and the loop moves on to the next event.
 */
package app.screenshot;

import java.util.concurrent.BlockingQueue;

import pro.userx.server.model.request.BaseEventRequest;
import pro.userx.server.model.request.SwipeRequest;

/** The SDK's thread that stores the queued touches (DrawCallback) in their session's entries. */
public class EventSender implements Runnable {
    public final BlockingQueue queue;

    public EventSender(BlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            try {
                BaseEventRequest event = (BaseEventRequest) queue.take();
                Uploader.append((event instanceof SwipeRequest ? "swipe" : "click") + event.activityId, event);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable th) {
                Logger.logError("EventSender", th);
            }
        }
    }
}
