/*
 * Captures a downscaled bitmap of an activity's visible windows for screenshots and video frames.
 * getVisibleWindowRoots reads the window manager's internal root lists by reflection and orders
 * them. drawWindowsToBitmap paints each root onto one ARGB bitmap, using a Flutter renderer
 * bitmap, PixelCopy or a view-tree draw, then masks secure windows and tracked views, overlays
 * cached map snapshots, and can add keyboard and timestamp bands. captureBitmap runs that drawing
 * on the main thread and blocks a background caller until it finishes. Map snapshots are shared
 * through static fields and refreshed at most once per configured interval.
 */
package app.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.model.response.VideoQuality;

public class ScreenshotUtils {
    /**
     * Last Yandex map snapshot, replaced in drawWindowsToBitmap when its interval has passed and
     * drawn by drawYandexMapOverlay; it stays null until a snapshot call succeeds.
     */
    public static Bitmap mapScreenshot;
    /**
     * Bitmap handed to the Google map snapshot call by captureGoogleMap; drawGoogleMapOverlay
     * draws it only while it is non-null.
     */
    public static Bitmap googleMapScreenshot;
    /**
     * Wall-clock millis of the last snapshot attempt for each map; starting at 0 lets the first
     * eligible frame request a snapshot.
     */
    public static long lastYandexMapTime;
    public static long lastGoogleMapTime;
    /**
     * Dynamic proxy implementing the map library's SnapshotReadyCallback interface through
     * SnapshotReadyHandler, built once when the class loads.
     */
    public static Object googleSnapshotCallback;
    static {
        try {
            // Class.forName throws when the map library is not on the classpath, which lands in
            // the catch and leaves the callback null.
            Class callback = Class.forName("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            googleSnapshotCallback = Proxy.newProxyInstance(callback.getClassLoader(), new Class[] { callback }, new SnapshotReadyHandler());
        } catch (Throwable e){
            Logger.log("initgooglemap", e);
            googleSnapshotCallback = null;
        }
    }

    /**
     * Reads WindowManagerGlobal's parallel mRoots and mParams lists through reflection, so entry i
     * of one belongs to entry i of the other. Keeps only roots whose view is shown and pairs each
     * with its screen bounds and layout params. Returns an empty list for a null activity or when
     * no root is shown.
     */
    public static List<WindowHolder> getVisibleWindowRoots(Activity activity) {
        if (activity != null && activity.getWindowManager() != null) {
            Object windowManagerGlobal = ReflectUtils.getField("mGlobal", activity.getWindowManager());
            List views = (List) ReflectUtils.getField("mRoots", windowManagerGlobal);
            List windowLayoutParams = (List) ReflectUtils.getField("mParams", windowManagerGlobal);
            // Both lists are copied to arrays up front, and params[windowIter] relies on the two
            // copies having the same order and length.
            Object[] windows = views.toArray();
            WindowManager.LayoutParams[] params = (WindowManager.LayoutParams[]) windowLayoutParams.toArray(new WindowManager.LayoutParams[windowLayoutParams.size()]);
            List<WindowHolder> roots = new ArrayList<>();
            for (int windowIter = 0; windowIter < windows.length; windowIter++) {
                View view = (View) ReflectUtils.getField("mView", windows[windowIter]);
                if (view == null) {
                    Logger.log("ScreenshotUtils", "null View stored as root in Global window manager, skipping");
                } else if (view.isShown()) {
                    Object attachInfo = ReflectUtils.getField("mAttachInfo", windows[windowIter]);
                    Object mWindowTop = ReflectUtils.getField("mWindowTop", attachInfo);
                    // Prefers the attach info's mWindowTop and mWindowLeft, and falls back to the
                    // view's own top and left when a field is absent.
                    int windowTop = mWindowTop == null ? view.getTop() : ((Integer) mWindowTop).intValue();
                    Object mWindowLeft = ReflectUtils.getField("mWindowLeft", attachInfo);
                    int windowLeft = mWindowLeft == null ? view.getLeft() : ((Integer) mWindowLeft).intValue();
                    Rect mWinFrame = (Rect) ReflectUtils.getField("mWinFrame", windows[windowIter]);
                    // The size comes from the root's mWinFrame when that field exists, otherwise
                    // from the view.
                    int width = mWinFrame == null ? view.getWidth() : mWinFrame.width();
                    int height = mWinFrame == null ? view.getHeight() : mWinFrame.height();
                    Rect bounds = new Rect(windowLeft, windowTop, windowLeft + width, windowTop + height);
                    // When the window-position fields were not found, the bounds are rebuilt from
                    // the view's on-screen location and size. For example, a 1080x2000 view at (0,
                    // 63) gives Rect(0, 63, 1080, 2063).
                    if (mWindowTop == null) {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                    }
                    WindowManager.LayoutParams param = params[windowIter];
                    roots.add(new WindowHolder(view, bounds, param));
                }
            }
            if (roots.isEmpty()) {
                return Collections.emptyList();
            }
            if (roots.size() > 1) {
                // move an activity's base window in front of its other application windows
                for (int topIndex = 0; topIndex < roots.size() - 1; topIndex++) {
                    WindowHolder top = roots.get(topIndex);
                    // For each TYPE_APPLICATION window, such as a dialog, the first later base
                    // window of the same activity is moved to that index, so the dialog is drawn
                    // after it. For example, [dialogA, baseA] becomes [baseA, dialogA].
                    if (top.params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                        Activity topActivity = ActivityTracker.findActivity(top.getContext());
                        // If the application window's context resolves to no activity, the list is
                        // returned as it stands and later entries are not reordered.
                        if (topActivity == null) {
                            return roots;
                        }
                        for (int belowIndex = topIndex + 1; belowIndex < roots.size(); belowIndex++) {
                            WindowHolder less = roots.get(belowIndex);
                            if (less.params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && ActivityTracker.findActivity(less.getContext()) == topActivity) {
                                roots.remove(less);
                                roots.add(topIndex, less);
                                break;
                            }
                        }
                    }
                }
            }
            return roots;
        }
        return Collections.emptyList();
    }

    /**
     * Falls back to the tracked current activity when none is given and returns null if there is
     * none. On the main thread, or when drawInline is set, it draws directly. Otherwise it posts
     * the drawing to the main looper and blocks on a latch until it has run. Throwables from
     * drawing are swallowed, so the result is whatever bitmap was created before a failure, or
     * null.
     */
    public static Bitmap captureBitmap(Activity activity, boolean captureKeyboard, boolean isVideo, VideoQuality videoQuality, boolean drawInline, boolean maskSecure) throws InterruptedException {
        if (activity == null) {
            activity = ActivityTracker.getCurrentActivity();
            if (activity == null)
                return null;
        }
        // One-element array so the drawing code, possibly running in a posted runnable, can hand
        // its bitmap back to this frame.
        final Bitmap[] result = {null};
        final Activity finalActivity = activity;
        if (Looper.myLooper() == Looper.getMainLooper() || drawInline) {
            try {
                drawWindowsToBitmap(activity, result, videoQuality, captureKeyboard, isVideo, maskSecure);
            } catch (Throwable ignored) {
            }
        } else {
            View webView = ViewHider.getWebView(activity);

            // When the activity has a web view, LatchCountdownRunnable is first posted to the main
            // thread, and this thread waits on ViewHider.latch, freshly set to a count of one,
            // before the capture itself is posted.
            if (webView != null) {
                try {
                    ViewHider.latch = new CountDownLatch(1);
                    new Handler(UserXSdk.getApplication().getMainLooper()).post(new LatchCountdownRunnable(activity));

                    ViewHider.latch.await();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            final CountDownLatch done = new CountDownLatch(1);
            new Handler(UserXSdk.getApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawWindowsToBitmap(finalActivity, result, videoQuality, captureKeyboard, isVideo, maskSecure);
                    } catch (Throwable ignored) {
                    }
                    // countDown sits outside the try so the waiting thread is released even when
                    // drawing throws.
                    done.countDown();
                }
            });
            done.await();
        }
        return result[0];
    }

    /**
     * Pixel height the content area must lose before the keyboard counts as visible. It is
     * computed on first use as 100 dp (densityDpi / 160 * 100) and then kept for the process; at
     * 480 dpi it is 300 px.
     */
    public static int keyboardHeightThreshold = 0;

    /**
     * The secure flag turns on the FLAG_SECURE check. Windows are painted in list order, so later
     * ones cover earlier ones, each on a fresh canvas translated to its bounds and scaled down. A
     * throwable in one window is logged and the next window still draws.
     */
    public static void drawWindowsToBitmap(Activity activity, Bitmap[] result, VideoQuality videoQuality, boolean captureKeyboard, boolean isVideo, boolean secure) {
        if (activity == null)
            return;
        List<WindowHolder> roots = getVisibleWindowRoots(activity);
        // The output size spans the largest right and bottom edges over all roots.
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (WindowHolder rr : roots) {
            if (rr.bounds.right > maxX)
                maxX = rr.bounds.right;
            if (rr.bounds.bottom > maxY)
                maxY = rr.bounds.bottom;
        }
        // Scale is a divisor, the smaller of width/250 and the quality value, so the output is
        // never much narrower than 250 px. For example, maxX 1080, maxY 2340 and quality 2 give
        // min(4.32, 2) = 2 and a 540x1170 bitmap; quality 5 gives 4.32 and 250x541.
        float scale = Math.min(maxX * 1f / 250, videoQuality.getValue());
        result[0] = Bitmap.createBitmap((int) (maxX / scale), (int) (maxY / scale),
                Bitmap.Config.ARGB_8888);

        // For a Flutter embedding activity, the renderer's bitmap is fetched by reflection and
        // later drawn in place of each non-secure window's content; any reflection failure leaves
        // it null so normal drawing is used.
        Bitmap flutterSnapshot = null;
        try {
            Class flutterActCls = ReflectUtils.findClass("io.flutter.embedding.android.FlutterActivity");
            Class flutterEngineClazz = ReflectUtils.findClass("io.flutter.embedding.engine.FlutterEngine");
            Class flutterRendererClazz = ReflectUtils.findClass("io.flutter.embedding.engine.renderer.FlutterRenderer");
            if (flutterActCls != null && flutterActCls.isInstance(activity)) {
                Method method = flutterActCls.getDeclaredMethod("getFlutterEngine");
                method.setAccessible(true);
                Object engine = method.invoke(activity);
                Object renderer = flutterEngineClazz.getMethod("getRenderer").invoke(engine);
                flutterSnapshot = (Bitmap) flutterRendererClazz.getMethod("getBitmap").invoke(renderer);
            }
        } catch (Exception e) {
            flutterSnapshot = null;
        }

        boolean keyboardVisible = false;
        if (captureKeyboard) {
            if (keyboardHeightThreshold == 0) {
                keyboardHeightThreshold = Math.round(activity.getResources().getDisplayMetrics().densityDpi / 160f * 100);
            }
            Rect r = new Rect();
            // Compares the root view's height with the visible display frame, and a gap above the
            // threshold means a keyboard. For example, a 2340 root with a 1500 frame gives 840,
            // which is over 300 at 480 dpi.
            ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
            View rootView = viewGroup.getChildAt(0);
            if (rootView != null) {
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.height());
                keyboardVisible = (heightDiff > keyboardHeightThreshold);
            }
        }

        int windowIndex = 0;
        for (WindowHolder root : roots) {
            {
                // isFirstWindow is true only for the first root in the list and is passed on to
                // ViewHider.drawCachedRects.
                boolean isFirstWindow = windowIndex++ == 0;
                boolean isSecure = false;
                if (secure) {
                    // The window comes from the root view's mWindow field, or from this$0 when
                    // that is null; only a real Window whose flags contain FLAG_SECURE marks the
                    // root as secure.
                    Object window = ReflectUtils.getField("mWindow", root.view);
                    if (window == null) {
                        window = ReflectUtils.getField("this$0", root.view);
                    }
                    if (window instanceof Window) {
                        Window w = (Window) window;
                        isSecure = (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE;
                    }
                }
                try {
                    // A dim-behind window first darkens everything already drawn with black at
                    // alpha dimAmount*255, so 0.6 gives 153, before the window itself is painted.
                    if ((root.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                            == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                        Canvas dimCanvas = new Canvas(result[0]);
                        dimCanvas.drawARGB(
                                (int) (255f * root.getLayoutParams().dimAmount),
                                0, 0, 0);
                    }

                    int[] location = new int[2];
                    // The canvas is moved to the window's screen origin plus the root view's y
                    // offset in its window, then scaled by 1/scale, so later drawing uses unscaled
                    // window coordinates.
                    root.view.getLocationInWindow(location);
                    Canvas canvas = new Canvas(result[0]);
                    canvas.translate(root.bounds.left / scale, (root.bounds.top +
                            location[1]) / scale);
                    canvas.scale(1 / scale, 1 / scale);
                    boolean needCanvasDraw = false;

                    // Secure windows get a black rectangle over the view's area and skip all other
                    // drawing for that root, including cached rects, masks and overlays.
                    if (isSecure) {
                        Paint p = new Paint();
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(Color.BLACK);
                        canvas.drawRect(location[0] + root.view.getWidth(),
                                root.view.getHeight() + location[1],
                                location[0], location[1], p);
                        continue;
                    } else {
                        // needCanvasDraw starts true when the config asks for view-tree drawing or
                        // the API level is below O, where PixelCopy cannot read from a Window.
                        needCanvasDraw = UserXSdk.instance.config.drawViewTree || Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

                        if (flutterSnapshot != null) {
                            canvas.drawBitmap(flutterSnapshot, 0, 0, null);
                        } else {
                            // The root background is drawn first in every non-Flutter case, under
                            // either the PixelCopy result or the view-tree output.
                            Drawable backgroundDrawable = root.view.getBackground();
                            if (backgroundDrawable != null) {
                                backgroundDrawable.draw(canvas);
                            }
                            if (!(needCanvasDraw || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                                Window window = (Window) ReflectUtils.getField("mWindow", root.view);
                                if (window != null) {
                                    try {
                                        // PixelCopy scales the root.bounds region of the window to
                                        // fill the whole result bitmap, writing into it directly
                                        // rather than through the translated canvas.
                                        int previousGenerationId = result[0].getGenerationId();
                                        CountDownLatch waitForDraw = new CountDownLatch(1);
                                        PixelCopy.request(window, root.bounds, result[0], new PixelCopyListener(waitForDraw),
                                                new Handler());
                                        // fall back to drawing the view tree when the copy fails or leaves the bitmap unchanged
                                        int newerGenerationId = result[0].getGenerationId();
                                        if (newerGenerationId <= previousGenerationId) {
                                            // Waits at most 50 ms for the listener; the view tree
                                            // is drawn instead only if the generation id is still
                                            // unchanged after that.
                                            waitForDraw.await(50, TimeUnit.MILLISECONDS);
                                            if (result[0].getGenerationId() == previousGenerationId) {
                                                needCanvasDraw = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        needCanvasDraw = true;
                                    }
                                } else {
                                    needCanvasDraw = true;
                                }
                            }
                            if (needCanvasDraw) {
                                root.view.draw(canvas);
                            }
                        }
                    }
                    // Cached rects from ViewHider are drawn over the window content, using the
                    // root's in-window location.
                    ViewHider.drawCachedRects(activity, isFirstWindow, location, canvas);

                    // mask tracked views
                    for (WeakReference<View> weakView : UserXSdk.trackedViews) {
                        View maskView = weakView.get();
                        if (maskView != null) {
                            // Each live tracked view found inside this root is covered in black.
                            // Passing -location[1] cancels the root offset already in the canvas
                            // translation, because the mask uses in-window positions.
                            drawViewMask(root.view, maskView, new AtomicBoolean(false), canvas, -location[1]);
                        }
                    }

                    // One timestamp serves both map interval checks for this window.
                    long currentTime = System.currentTimeMillis();

                    // Map overlays run only for roots drawn as a view tree; the Yandex part is
                    // skipped by the continue below for the same condition.
                    if (needCanvasDraw) {
                        View currentMapView = MapSnapshotSettings.getInstance().getMapView();
                        if (MapSnapshotSettings.getInstance().isGoogleEnabled() && (UserXSdk.getGoogleMapContainerId() != -1 || currentMapView != null)) {
                            // A new Google map snapshot is requested only when its interval has
                            // passed and the map is visible inside this root; the overlay then
                            // draws whatever snapshot bitmap is held at that moment.
                            if (currentTime - lastGoogleMapTime > MapSnapshotSettings.getInstance().getGoogleIntervalMs() && containsView(root.view, currentMapView)) {
                                captureGoogleMap();
                                lastGoogleMapTime = System.currentTimeMillis();
                            }
                            drawGoogleMapOverlay(root.view, currentMapView, new AtomicBoolean(false), canvas);
                        }
                    }

                    if (!needCanvasDraw) {
                        continue;
                    }

                    View currentView = UserXSdk.getYandexMapView();
                    if (currentView == null || !MapSnapshotSettings.getInstance().isYandexEnabled()) {
                        continue;
                    }
                    // The Yandex snapshot is refreshed through MapView.getScreenshot at most once
                    // per interval while the map is shown in this root. lastYandexMapTime is
                    // updated even when the call fails, so a failure waits a full interval before
                    // retrying.
                    if ((currentTime - lastYandexMapTime) > MapSnapshotSettings.getInstance().getYandexIntervalMs() && containsView(root.view, currentView)) {
                        //updating yandex map screenshot
                        try {
                            mapScreenshot = (Bitmap) Class.forName("com.yandex.mapkit.mapview.MapView").getDeclaredMethod("getScreenshot")
                                    .invoke(UserXSdk.getYandexMapView());
                        } catch (Exception ignored) {
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        lastYandexMapTime = System.currentTimeMillis();
                    }
                    drawYandexMapOverlay(root.view, currentView, new AtomicBoolean(false), canvas);
                } catch (Throwable t) {
                    Logger.log(">>>>drawRootToBitmap", t);
                }
            }
        }
        // The keyboard band is a translucent gray block over the bottom third of the screen, with
        // a label, drawn in unscaled screen coordinates. On a 2340 px screen it spans y 1560 to
        // 2340 with the text at 1950.
        if (keyboardVisible) {
            Canvas canvas = new Canvas(result[0]);
            canvas.scale(1 / scale, 1 / scale);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setAlpha(150);
            canvas.drawRect(0, DeviceUtils.getScreenHeight() - DeviceUtils.getScreenHeight() / 3, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight(), paint);

            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(200);
            textPaint.setTextSize(50);
            canvas.drawText("Keyboard", DeviceUtils.getScreenWidth() / 2 - 100, DeviceUtils.getScreenHeight() - DeviceUtils.getScreenHeight() / 6, textPaint);
        }
        // Video frames get a 50 px gray band across the top showing the current local date, time
        // and zone, with the text baseline at y 40.
        if (isVideo) {
            Canvas canvas = new Canvas(result[0]);
            canvas.scale(1 / scale, 1 / scale);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setAlpha(150);
            canvas.drawRect(0, 0, DeviceUtils.getScreenWidth(), 50, paint);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(40);
            String date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date());
            canvas.drawText(date, DeviceUtils.getScreenWidth() / 2 - 250, 40, textPaint);
        }
    }

    /**
     * Wraps captureBitmap and turns any throwable, including an interrupted wait, into a logged
     * message and a null result; webViewCapture is passed on as drawInline.
     */
    public static Bitmap takeScreenshot(Activity activity, boolean captureKeyboard, boolean isVideo, VideoQuality videoQuality, boolean webViewCapture, boolean isMaskSecure) {
        try {
            return captureBitmap(activity, captureKeyboard, isVideo, videoQuality, webViewCapture, isMaskSecure);
        } catch (Throwable throwable) {
            Logger.log("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Calls GoogleMap.snapshot(callback, bitmap) by reflection on the object from
     * UserXSdk.getGoogleMap(). The image arrives through the proxy callback, not through this
     * method's return.
     */
    public static void captureGoogleMap() {
        try {
            Class cls = Class.forName("com.google.android.gms.maps.GoogleMap");
            Class snapshotCallbackClass = Class.forName("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            Method snapshotMethod = cls.getDeclaredMethod("snapshot", snapshotCallbackClass, Bitmap.class);
            // Runs on whatever UserXSdk.getGoogleMap() returns; if that is no GoogleMap, or
            // the callback is null, the failure is only printed.
            snapshotMethod.invoke(UserXSdk.getGoogleMap(), googleSnapshotCallback, googleMapScreenshot);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Walks the view tree depth first. At the map container (matching id other than -1) or the
     * given map view, if a snapshot exists, it draws the snapshot at that view's in-window
     * position and sets shouldDraw. Every shown view the walk reaches after that is drawn again at
     * its own position, so siblings that follow the map cover the snapshot. Once shouldDraw is
     * set, the walk no longer descends into groups.
     */
    public static void drawGoogleMapOverlay(View viewRoot, View currentView, AtomicBoolean shouldDraw, Canvas canvas) {
        if (((viewRoot.getId() == UserXSdk.getGoogleMapContainerId() && viewRoot.getId() != -1) || viewRoot == currentView) && googleMapScreenshot != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.YELLOW);
            int[] location = new int[2];
            viewRoot.getLocationInWindow(location);
            canvas.drawBitmap(googleMapScreenshot, location[0], location[1], null);
            shouldDraw.set(true);
        } else if (viewRoot.isShown()) {
            if (shouldDraw.get()) {
                int[] location = new int[2];
                viewRoot.getLocationInWindow(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                viewRoot.draw(canvas);
                canvas.restore();
            }
            if (viewRoot instanceof ViewGroup && !shouldDraw.get()) {
                ViewGroup viewGroup = (ViewGroup) viewRoot;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    drawGoogleMapOverlay(viewGroup.getChildAt(i), currentView, shouldDraw, canvas);
                }
            }
        }
    }

    /**
     * Searches the tree for the exact view. On finding it, fills its in-window rectangle, shifted
     * by top, with black and sets shouldDraw so no further groups are searched. Only VISIBLE
     * groups are descended, and a fresh flag per call masks each tracked view at most once per
     * root.
     */
    public static void drawViewMask(View viewRoot, View currentView, AtomicBoolean shouldDraw, Canvas canvas, float top) {
        if (viewRoot == currentView) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            int[] location = new int[2];
            viewRoot.getLocationInWindow(location);
            canvas.drawRect(location[0] + viewRoot.getWidth(),
                    viewRoot.getHeight() + location[1] + top,
                    location[0], location[1] + top, p);
            shouldDraw.set(true);
        } else if (viewRoot.getVisibility() == View.VISIBLE && viewRoot instanceof ViewGroup && !shouldDraw.get()) {
            ViewGroup viewGroup = (ViewGroup) viewRoot;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                drawViewMask(viewGroup.getChildAt(i), currentView, shouldDraw, canvas, top);
            }
        }
    }

    /**
     * Returns true when the map view, or a container whose id matches and is not -1, is shown and
     * has a non-empty global visible rect. A matching view that is not visible yields false and
     * the search moves on to its siblings, and the search stops at the first child subtree that
     * returns true.
     */
    public static boolean containsView(View viewRoot, View currentView) {
        boolean contains = false;
        if ((viewRoot.getId() == UserXSdk.getGoogleMapContainerId() && viewRoot.getId() != -1) || viewRoot == currentView) {
            Rect bounds = new Rect();
            if (viewRoot.isShown()) {
                contains = viewRoot.getGlobalVisibleRect(bounds);
            }
        } else if (viewRoot instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewRoot;
            for (int i = 0; !contains && i < viewGroup.getChildCount(); i++) {
                contains = containsView(viewGroup.getChildAt(i), currentView);
            }
        }
        return contains;
    }

    /**
     * Fingerprint of the current window roots. It joins each root object's hashCode as decimal
     * text and hashes the string, so roots hashing 12 and 345 give "12345".hashCode(). Adding,
     * removing or reordering roots usually changes the value, and it returns 0 without an activity
     * or window manager.
     */
    public static long getWindowsHash(Activity activity) {
        if (activity != null && activity.getWindowManager() != null) {
            List views = (List) ReflectUtils.getField("mRoots", ReflectUtils.getField("mGlobal", activity.getWindowManager()));
            Object[] array = views.toArray();
            StringBuilder builder = new StringBuilder();
            for (Object w : array) {
                builder.append(w.hashCode());
            }
            return builder.toString().hashCode();
        }
        return 0;
    }

    /**
     * Same walk as drawGoogleMapOverlay, but the map is matched only by identity with currentView
     * and the snapshot comes from mapScreenshot.
     */
    public static void drawYandexMapOverlay(View viewRoot, View currentView, AtomicBoolean shouldDraw, Canvas canvas) {
        if (viewRoot == currentView && mapScreenshot != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.YELLOW);
            int[] location = new int[2];
            viewRoot.getLocationInWindow(location);
            canvas.drawBitmap(mapScreenshot, location[0], location[1], null);
            shouldDraw.set(true);
        } else if (viewRoot.isShown()) {
            if (shouldDraw.get()) {
                int[] location = new int[2];
                viewRoot.getLocationInWindow(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                viewRoot.draw(canvas);
                canvas.restore();
            }
            if (viewRoot instanceof ViewGroup && !shouldDraw.get()) {
                ViewGroup viewGroup = (ViewGroup) viewRoot;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    drawYandexMapOverlay(viewGroup.getChildAt(i), currentView, shouldDraw, canvas);
                }
            }
        }
    }
}
