/*
 * Wraps a window's callback so that touches pass through here first. Every Window.Callback method
 * forwards to delegate unchanged. dispatchTouchEvent also remembers the down point, time and
 * touched view, and on the matching up turns the gesture into a request on the SDK's eventQueue.
 * Recording never changes dispatch: any error in it is logged, and the event still reaches
 * delegate. The fields hold one gesture at a time, so each new down overwrites the previous one.
 * The window calls all of these methods on its UI thread.
 */
package app.screenshot;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import pro.userx.SdkBase;
import pro.userx.TouchEventInfo;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SwipeRequest;

/**
 * Stands in a recorded window's callback: hands every call on to the original one and queues each
 * finished touch of the window, a click or a swipe, for the EventSender.
 */
public class DrawCallback implements Window.Callback {
    /**
     * The window's original callback. Every method ends in a call to it, so its return values are
     * what the window sees.
     */
    public final Window.Callback delegate;
    /**
     * The window's decor view as of the last down. queueTouch reads its density and context.
     */
    private View root;
    /**
     * Null when the last down found no window, and a null target makes queueTouch drop the
     * gesture.
     */
    private TouchEventInfo target;
    /**
     * Raw screen coordinates of the last down, and with downTick its elapsedRealtime; a swipe
     * reports them as its start.
     */
    private float downX;
    private float downY;
    private long downTick;

    public DrawCallback(Window.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // getActionMasked strips the pointer index, so a second finger's ACTION_POINTER_DOWN
            // is neither a new gesture nor an up.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // One timestamp serves both as the session's last interaction and as the swipe's
                // start time.
                SessionState.lastInteraction = downTick = SystemClock.elapsedRealtime();
                // Raw coordinates are relative to the screen, so they compare directly with
                // getRawX and getRawY at the up, wherever the window sits.
                downX = event.getRawX();
                downY = event.getRawY();
                // Window.Callback has no getWindow, so the method is called reflectively on the
                // delegate. If the result is not a Window, root and target stay null for this
                // gesture.
                Object window = ReflectUtils.invokeMethod(delegate, "getWindow");
                root = window instanceof Window ? ((Window) window).getDecorView() : null;
                target = root == null ? null : new TouchEventInfo(root, downX, downY);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                queueTouch(event.getRawX(), event.getRawY());
            }
        } catch (Throwable th) {
            Logger.logError("touch", th);
        }
        // This call sits outside the try, so the app's own handling always happens, and its return
        // value decides whether the touch counts as consumed.
        return delegate.dispatchTouchEvent(event);
    }

    /**
     * Runs on the up of a gesture. The gesture is dropped when the down found no window, no
     * session is running, gestures are off in the config, or the SDK is inactive. Otherwise the
     * straight-line distance between down and up, in pixels, is compared with the scaled touch
     * slop. With a slop of 24 px, a 10 px move becomes a click at the up point, and a 30 px move
     * becomes a swipe from the down point to the up point.
     */
    private void queueTouch(float upX, float upY) {
        UserXSdk sdk = UserXSdk.instance;
        ActivityRequest session = UserXSdk.activityRequest;
        if (target == null || session == null || !sdk.config.gesturesEnabled || !SdkBase.isActive()) {
            return;
        }
        float density = root.getResources().getDisplayMetrics().density;
        // Both kinds of request are stamped with elapsedRealtime, the same clock as downTick, so a
        // swipe's duration is now minus downTick.
        long now = SystemClock.elapsedRealtime();
        // offer never blocks the UI thread. If the queue is bounded and full, offer returns false
        // and the touch is lost. A click also carries the screenshot worker's lastHash at the
        // moment of the up.
        sdk.eventQueue.offer(Math.hypot(upX - downX, upY - downY) < ViewConfiguration.get(root.getContext()).getScaledTouchSlop()
                ? new SingleClickRequest(DeviceUtils.getOrientation(root.getContext()), density, session.getUniqueId(), upX, upY, sdk.screenshotWorker.lastHash, now, target)
                : new SwipeRequest(DeviceUtils.getOrientation(root.getContext()), density, session.getUniqueId(), downX, downY, upX, upY, downTick, now, target));
    }

    /**
     * From here on every method only forwards, so keys, menus, focus, panels and action modes
     * behave exactly as the app handles them without the wrapper.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }
}
