/*
 * Masks sensitive parts of a registered WebView in captured frames by drawing black rectangles
 * over them. install adds a JavaScript bridge to the WebView and keeps a weak reference to it,
 * along with the CSS selectors to mask. injectHideScript records the page scale and runs a script
 * that measures every matching element and sends the results to JsBridge.hideViews. hideViews
 * converts them to device pixels, scales them by the zoom, stores them in pendingRects and counts
 * down latch. drawCachedRects paints these rectangles onto a screenshot canvas and keeps them as
 * cachedFrame, so frames without fresh rectangles stay masked for windowMs. All state is static,
 * so one WebView is tracked at a time.
 */
package app.screenshot;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class ViewHider {

    /**
     * The weak reference does not keep the WebView alive; getWebView clears it once the view has
     * been collected.
     */
    public static WeakReference<WebView> webView;
    public static String[] includeSelectors;
    public static String[] extraSelectors;
    /**
     * Counted down once per hideViews call, whether the input is null, parsed or fails, so the
     * count drops even when parsing throws.
     */
    public static CountDownLatch latch;
    public static FrameCache cachedFrame;
    public static AtomicLong lastAccessTime = new AtomicLong(0);
    public static float pageScale = 1.0f;
    public static float viewScale = 0.0f;
    public static int contentHeight = 0;
    public static float baseScale = 0.0f;
    public static HashMap<Integer, PendingRect> pendingRects = new HashMap<>();
    /**
     * Lifetime in milliseconds of cachedFrame, and also the grace period for a WebView that
     * belongs to another activity.
     */
    public static long windowMs = 110;

    public static void drawCachedRects(Activity activity, boolean firstWindow, int[] rootLocation, Canvas canvas) {
        WebView origin = getWebView(activity);
        // The cache is used when there is no WebView for this activity, when this is not the first
        // window, or when no rectangles are pending.
        if(origin == null || !firstWindow || pendingRects.isEmpty()) {
            if(cachedFrame == null) return;

            // A cache older than windowMs is dropped and nothing is drawn for this frame.
            boolean valid = System.currentTimeMillis() - cachedFrame.createdAt <= windowMs;
            if(!valid) {
                cachedFrame = null;
                return;
            }

            for(PendingRect rect : cachedFrame.rects) {
                // Cached rectangles are placed using the WebView location saved with the cache,
                // not the current one.
                drawRect(rect, rootLocation, cachedFrame.windowLocation, canvas);
            }
        } else {
            int[] location = new int[2];
            origin.getLocationInWindow(location);
            // Each fresh draw replaces the cache and stores the WebView and root positions of this
            // frame.
            cachedFrame = new FrameCache(location, rootLocation);

            for(Integer id : pendingRects.keySet()) {
                PendingRect rect = pendingRects.get(id);
                if(rect != null) {
                    if(cachedFrame.rects == null) {
                        cachedFrame.rects = new ArrayList<>();
                    }
                    cachedFrame.rects.add(rect);
                    drawRect(rect, rootLocation, location, canvas);
                }
            }
        }
    }

    public static void injectHideScript(WebView origin) {
        if (origin != null) {
            // When the content height changes, the scale state is reset before being recomputed
            // below.
            if (contentHeight != origin.getContentHeight()) {
                contentHeight = origin.getContentHeight();
                pageScale = 1.0f;
                viewScale = 0.0f;
            }
            // webScale is view height over content height: height 1000 and content height 2000
            // give 0.5, and a getScale of 2.0 then gives pageScale 4.0.
            float webScale = origin.getHeight() * 1f / contentHeight;
            pageScale = origin.getScale() / webScale;
            viewScale = origin.getScale();

            // Selectors from install and extraSelectors are joined with commas into one CSS
            // selector list. When neither has entries, inputs, text areas, buttons and a fixed
            // mask class are used.
            String selectors = null;
            if(includeSelectors != null && includeSelectors.length != 0) {
                selectors = TextUtils.join(",", includeSelectors);
            }
            if(extraSelectors != null && extraSelectors.length != 0) {
                selectors = selectors == null ? TextUtils.join(",", extraSelectors) : selectors + "," + TextUtils.join(",", extraSelectors);
            }
            if(selectors == null) {
                selectors = "input,textarea,button,.userx-mask";
            }
            // Escape for use inside a single-quoted JavaScript string
            selectors = selectors.replace("\\", "\\\\").replace("'", "\\'");

            // For each element, the script reports its viewport-relative bounding rectangle, its
            // offset sizes and the device pixel ratio as JSON strings; any script error sends an
            // empty array, so the bridge is still called.
            String jsCode = "(function() { " +
                    "try{var selectors = '" + selectors + "';" +
                    "var elements = document.querySelectorAll(selectors);" +
                    "var result = new Array();" +
                    "for (i = 0; i < elements.length; i++){" +
                    "var element = elements[i];" +
                        "if(element){" +
                        "var rect = element.getBoundingClientRect();" +
                        "var st = rect.top + (((t = document.documentElement) || (t = document.body.parentNode))  && typeof t.scrollTop == 'number' ? t : document.body).scrollTop;"+
                        "var info = {'id':element.id,'left':element.offsetLeft, 'top':element.offsetTop, 'width':element.offsetWidth, 'height':element.offsetHeight, 'rectLeft':rect.left, 'rectTop':rect.top,  'rectWidth':rect.width, 'rectHeight':rect.height, 'ratio':window.devicePixelRatio};" +
                        "result.push(JSON.stringify(info));"+
                        "}" +
                    "}" +
                    "UserX.hideViews(result);" +
                    "}catch(err){" +
                    "UserX.hideViews(new Array());" +
                    "}" +
                    "})()";

            // evaluateJavascript exists only from KitKat on, so on older versions nothing is
            // injected and hideViews is never called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                origin.evaluateJavascript(jsCode, null);
            }
        }
    }

    public static WebView getWebView(Activity activity) {
        if(webView == null) {
            return null;
        }
        WebView reference = webView.get();
        // A collected WebView or a null activity clears the stored reference.
        if(reference == null || activity == null) {
            webView = null;
            return null;
        } else if(reference.getContext() == activity) {
            return reference;
        } else {
            // The WebView of another activity is kept for a short grace period
            if(lastAccessTime.get() == 0) {
                // The first call from another activity starts the timer. Calls within windowMs of
                // it still get the WebView, and the first call after that clears both the timer
                // and the reference.
                lastAccessTime.set(System.currentTimeMillis());
                return reference;
            } else {
                long passed = System.currentTimeMillis() - lastAccessTime.get();
                if(passed < windowMs) {
                    return reference;
                } else {
                    lastAccessTime.set(0);
                    webView = null;
                    return null;
                }
            }
        }
    }

    /**
     * Registers the bridge under the name the injected script calls, and replaces any earlier
     * WebView and selectors, even when origin is null.
     */
    public static void install(WebView origin, String... selectors) {
        if (origin != null)  {
            origin.addJavascriptInterface(new JsBridge(), "UserX");
        }

        webView = new WeakReference<>(origin);
        includeSelectors = selectors;
    }

    /**
     * Pads 10 px on every side and shifts y by the WebView's window y minus the root's; x gets no
     * offset. For example, rect top 100 with the WebView at y 200 and the root at y 50 gives top
     * 250, drawn from 240 down to 250 + h + 10.
     */
    public static void drawRect(PendingRect rect, int[] rootLocation, int[] webViewLocation, Canvas canvas) {
        int padding = 10;
        int[] location = rect.location;
        int w = rect.width;
        int h = rect.height;

        float topFix = -rootLocation[1];
        float topOffset = location[1] + topFix + webViewLocation[1];
        float rectLeft = location[0] - padding;
        float rectTop = topOffset - padding;
        float rectRight = location[0] + w + padding;
        float rectBottom = topOffset + h + padding;
        Paint blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, blackPaint);
    }

    public static class JsBridge {
        public Gson parser = new Gson();

        /**
         * Called by the injected script through the bridge, on a WebView background thread rather
         * than the UI thread.
         */
        @JavascriptInterface
        public void hideViews(String[] raw) {
            try {
                if (raw == null) {
                    latch.countDown();
                    return;
                }

                for (String r : raw) {
                    RectInfo info = parser.fromJson(r, RectInfo.class);
                    // Only the viewport-relative left and top and the width and height are used;
                    // fractional CSS pixels are truncated before scaling.
                    addRect((int) info.rectLeft, (int) info.rectTop, (int) info.width, (int) info.height);
                }
                latch.countDown();
            } catch (Throwable e) {
                latch.countDown();
                e.printStackTrace();
            }
        }

        public void addRect(int l, int t, int w, int h) {
            // CSS pixels become device pixels through the display density; for example, left 10 at
            // density 2.75 gives 27.
            float density = ActivityTracker.getCurrentActivity().getResources().getDisplayMetrics().density;
            l = (int) (l * density);
            t = (int) (t * density);
            w = (int) (w * density);
            h = (int) (h * density);
            float scale = 1.0f;

            // baseScale is set from the first rectangle only: a pageScale of 2.0 then and 3.0 now
            // gives scale 1.5.
            if(baseScale == 0) {
                baseScale = pageScale;
            }

            // the zoom since the first mask: the page scale against the one seen then
            viewScale = pageScale / baseScale;
            scale = viewScale;

            // Each rectangle gets a random key, so repeated calls add entries instead of replacing
            // earlier ones.
            pendingRects.put(UUID.randomUUID().hashCode(), new PendingRect(new int[]{(int) (l * scale), (int) (t * scale)}, 0, (int) (w * scale), (int) (h * scale)));
        }
    }
}
