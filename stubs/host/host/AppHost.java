/*
 * Session runs as a single JUnit test under the Device runner: it starts the launcher activity and
 * then reads commands. After each command, settle runs posted work, follows started and finished
 * activities on a stack of controllers, and draws a frame. HostSurfaceView gives every SurfaceView
 * a HostHolder. syncSurfaces drives that holder's create, change and destroy callbacks, the app's
 * threads draw into its back bitmap, and frame copies each posted front bitmap under the windows.
 */
package host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Device stand-in: runs the app's launcher activity under Robolectric, outside a test run, driven by stdin lines
 * screen | click ID | tap X Y | back | wait MS | shot FILE.png | served | quit. Each command prints zero or more data lines,
 * then one "ok" or "err ..." line, on the real stdout (fd 1); System.out (app, Robolectric) goes to stderr.
 * -Dhost.activity=CLASS replaces the launcher activity, -Dhost.qualifiers=... (e.g. w800dp-h480dp-land) the device.
 * It starts the replacement servers the app talks to on loopback first. Like a phone, it draws the windows at each
 * frame while it waits and after each command, so draw-driven animations (a pager's smooth scroll) run.
 */
public class AppHost {
  public static void main(String[] args) throws Exception {
    // as surefire's argLine; android-all then comes from -Dmaven.repo.local, else ~/.m2/settings.xml, else ~/.m2/repository
    System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
    System.setOut(System.err);
    Map<String, Object> served = new LinkedHashMap<>();   // each server's received requests, for "served" in the sandbox
    served.put("analytics", server.analytics.AnalyticsServer.start().received);   // on loopback; points the app at it
    served.put("userx", server.userx.UserXServer.start().received);   // the UserX API server, likewise
    System.getProperties().put("host.served", served);
    Result r = new JUnitCore().run(Session.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);   // also ends app threads (game loops, Rx schedulers)
  }

  @RunWith(Device.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's own TLS, which the loopback servers speak
  @Config(shadows = HostSurfaceView.class)
  public static class Session {
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();   // top = current activity
    Application app;
    Bitmap screen;   // the frame the windows were last drawn into

    @Test
    public void run() throws Exception {
      app = RuntimeEnvironment.getApplication();
      if (System.getProperty("host.qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers"));
      // as a phone, the package's icon is the manifest's android:icon
      shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
      String cls = System.getProperty("host.activity");
      start(cls != null ? new Intent().setClassName(app, cls) : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
      out.println("ready " + current().getClass().getName() + " " + ManagementFactory.getRuntimeMXBean().getUptime() + "ms");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
      for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) continue;
        try { command(a); settle(); out.println("ok"); }
        catch (Throwable t) { t.printStackTrace(); out.println("err " + String.valueOf(t).replace('\n', ' ')); }
      }
    }

    Activity current() {
      if (stack.isEmpty()) throw new IllegalStateException("no activity");   // the last one finished
      return stack.peek().get();
    }

    void command(String[] a) throws Exception {
      List<View> roots = windows();
      View top = roots.get(roots.size() - 1);
      switch (a[0]) {
        case "screen":
          for (View w : roots) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            out.println("window type=" + lp.type + " size=" + w.getWidth() + "x" + w.getHeight()
                + " at=" + origin(w)[0] + "," + origin(w)[1] + " title=" + lp.getTitle());
            dump(w, 0);
          }
          break;
        case "click":
          View v = null;
          for (int i = roots.size() - 1; i >= 0 && v == null; i--) v = find(roots.get(i), a[1]);   // topmost first
          if (v == null || !v.isEnabled()) throw new IllegalArgumentException("no visible enabled view " + a[1]);
          out.println("clicked " + v.performClick());
          break;
        case "tap":     // screen coordinates, to the topmost window: the activity's decor unless a dialog shows
          float x = Float.parseFloat(a[1]) - origin(top)[0], y = Float.parseFloat(a[2]) - origin(top)[1];
          long t = SystemClock.uptimeMillis();
          boolean handled = false;
          for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            handled |= top.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idle();
          }
          out.println("handled " + handled);
          break;
        case "back":    // like the key: a showing dialog gets it first
          Optional<Dialog> d = ShadowDialog.getShownDialogs().stream()
              .filter(dg -> dg.isShowing() && dg.getWindow().getDecorView() == top).findFirst();
          // onBackPressed is called directly, so no back key event passes through
          // dispatchKeyEvent, the views or onKeyDown, as a key press would on a device.
          if (d.isPresent()) d.get().onBackPressed(); else current().onBackPressed();
          break;
        case "wait":    // real time for worker threads, the same fake time for the main looper
          for (long left = Long.parseLong(a[1]), step; left > 0; left -= step) {
            Thread.sleep(step = Math.min(left, 10));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // A wait draws frames but never calls syncSurfaces, so a SurfaceView shown, hidden or
            // resized during it gets its callbacks only at the next settle, whereas the platform
            // updates surfaces on each traversal.
            if (!stack.isEmpty()) frame(windows());
          }
          break;
        case "shot":
          try (FileOutputStream f = new FileOutputStream(a[1])) { frame(roots).compress(Bitmap.CompressFormat.PNG, 100, f); }
          out.println("saved " + new File(a[1]).getAbsolutePath() + " " + screen.getWidth() + "x" + screen.getHeight());
          break;
        case "served":  // what the replacement servers received since the start: server, path, body on one line
          ((Map<String, Map<String, List<?>>>) System.getProperties().get("host.served")).forEach((server, received) ->
              received.forEach((path, bodies) -> bodies.forEach(body -> {
                String line = String.valueOf(body).replace('\n', ' ');
                out.println(server + " " + path + " " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
              })));
          break;
        default: throw new IllegalArgumentException("unknown command " + a[0]);
      }
    }

    /** The current activity's decor, then its other visible windows (dialogs, popups), bottom first. */
    List<View> windows() {
      View decor = current().getWindow().getDecorView();
      List<View> roots = new ArrayList<>(List.of(decor));
      for (View r : WindowManagerGlobal.getInstance().getWindowViews()) {
        Context c = r.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        if (r != decor && r.getVisibility() == View.VISIBLE && c == current()) roots.add(r);
      }
      return roots;
    }

    /** Where a window sits on the screen: the activity at 0,0, others centred (a dialog's default gravity). */
    int[] origin(View w) {
      View decor = current().getWindow().getDecorView();
      // The window's LayoutParams gravity, x and y are not read, so a popup or dialog placed
      // elsewhere on a device is drawn and tapped here as if centred.
      return w == decor ? new int[2] : new int[] {(decor.getWidth() - w.getWidth()) / 2, (decor.getHeight() - w.getHeight()) / 2};
    }

    void dump(View v, int depth) {
      if (v.getVisibility() != View.VISIBLE) return;
      int[] p = new int[2];
      v.getLocationInWindow(p);
      String name = v.getClass().getSimpleName().isEmpty() ? v.getClass().getName() : v.getClass().getSimpleName();
      out.println("view " + depth + " " + idName(v) + " " + name + " enabled=" + v.isEnabled() + " clickable=" + v.isClickable()
          + " bounds=" + p[0] + "," + p[1] + "," + (p[0] + v.getWidth()) + "," + (p[1] + v.getHeight())
          + (v instanceof TextView ? " text=\"" + String.valueOf(((TextView) v).getText()).replace("\n", "\\n") + "\"" : ""));
      for (View c : children(v)) dump(c, depth + 1);
    }

    static List<View> children(View v) {
      List<View> l = new ArrayList<>();
      if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.add(((ViewGroup) v).getChildAt(i));
      return l;
    }

    static String idName(View v) {   // ids without a package byte (NO_ID, generateViewId()) have no name
      int id = v.getId();
      if (id == View.NO_ID || (id >>> 24) == 0) return "-";
      try { return v.getResources().getResourceEntryName(id); } catch (RuntimeException e) { return "0x" + Integer.toHexString(id); }
    }

    View find(View v, String id) {
      if (v.getVisibility() != View.VISIBLE) return null;
      if (id.equals(idName(v))) return v;
      for (View c : children(v)) if ((c = find(c, id)) != null) return c;
      return null;
    }

    static List<SurfaceView> surfaces(View v, List<SurfaceView> found) {
      if (v instanceof SurfaceView && ((SurfaceView) v).getHolder() instanceof HostHolder) found.add((SurfaceView) v);
      for (View c : children(v)) surfaces(c, found);
      return found;
    }

    /** The window manager's part for SurfaceViews: create/resize/destroy their surfaces. */
    static void syncSurfaces(Activity a, boolean visible) {
      for (SurfaceView sv : surfaces(a.getWindow().getDecorView(), new ArrayList<>())) ((HostHolder) sv.getHolder()).sync(sv, visible);
    }

    /** Runs posted work and follows startActivity (own activities; others are only reported) and finish(). */
    void settle() throws Exception {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
        if (ri != null && ri.activityInfo.packageName.equals(app.getPackageName())) start(new Intent(i).setClassName(app, ri.activityInfo.name));
        else out.println("intent " + i.toUri(0));
      }
      while (!stack.isEmpty() && current().isFinishing()) {
        syncSurfaces(current(), false);
        stack.pop().pause().stop().destroy();
        if (!stack.isEmpty()) stack.peek().restart().resume();
        out.println("activity " + (stack.isEmpty() ? "none" : current().getClass().getName()));
      }
      if (!stack.isEmpty()) syncSurfaces(current(), true);
      shadowOf(Looper.getMainLooper()).idle();
      if (!stack.isEmpty()) frame(windows());
    }

    void start(Intent intent) throws Exception {
      ActivityController<? extends Activity> prev = stack.peek();
      if (prev != null) prev.pause();
      stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
      if (prev != null) syncSurfaces(prev.stop().get(), false);
      out.println("activity " + current().getClass().getName());
      settle();
    }

    /** Composites like SurfaceFlinger: each surface under its window (which punches a hole), then dialogs, dimmed. */
    Bitmap frame(List<View> roots) throws Exception {
      View decor = roots.get(0);
      if (decor.getWidth() == 0 || decor.getHeight() == 0) return screen;
      if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
        screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      }
      Canvas c = new Canvas(screen);
      c.drawColor(Color.BLACK);
      Field drawFinished = SurfaceView.class.getDeclaredField("mDrawFinished");   // true: dispatchDraw punches the hole
      drawFinished.setAccessible(true);
      for (SurfaceView sv : surfaces(decor, new ArrayList<>())) {
        int[] p = new int[2];
        sv.getLocationInWindow(p);
        drawFinished.setBoolean(sv, true);
        if (sv.isShown()) ((HostHolder) sv.getHolder()).drawTo(c, p[0], p[1]);
      }
      int layer = c.saveLayer(null, null);
      decor.draw(c);
      c.restoreToCount(layer);
      for (View w : roots.subList(1, roots.size())) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
        c.save();
        c.translate(origin(w)[0], origin(w)[1]);
        w.draw(c);
        c.restore();
      }
      return screen;
    }
  }

  /** Robolectric as a phone starts an app: the manifest's content providers before the application's onCreate. */
  public static class Device extends RobolectricTestRunner {
    public Device(Class<?> testClass) throws org.junit.runners.model.InitializationError {
      super(testClass, defaultInjector().bind(AndroidSandbox.TestEnvironmentSpec.class,
          new AndroidSandbox.TestEnvironmentSpec(DeviceEnvironment.class)).build());
    }
  }

  public static class DeviceEnvironment extends AndroidTestEnvironment {
    public DeviceEnvironment(@javax.inject.Named("runtimeSdk") Sdk runtimeSdk, @javax.inject.Named("compileSdk") Sdk compileSdk,
        ShadowProvider[] shadowProviders,
        TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
      super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
      setInstallContentProviders(true);
    }
  }

  /** SurfaceView shadow with a HostHolder: Robolectric's own FakeSurfaceHolder.lockCanvas() returns null. */
  @Implements(SurfaceView.class)
  public static class HostSurfaceView extends ShadowSurfaceView {
    private final HostHolder holder = new HostHolder();
    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
  }

  /** A surface backed by a Bitmap: lockCanvas draws into it, unlockCanvasAndPost copies it to the front one. */
  public static class HostHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    private static final Paint COPY = new Paint();
    static { COPY.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); }
    private Bitmap back, front;
    private Canvas frontCanvas;
    private int width, height;
    private boolean created;

    public void sync(SurfaceView v, boolean visible) {   // callbacks run outside the lock: they may join threads
      boolean show = visible && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
      List<SurfaceHolder.Callback> cbs = new ArrayList<>(getCallbacks());
      if (show && !created) for (SurfaceHolder.Callback cb : cbs) cb.surfaceCreated(this);
      if (show && (!created || v.getWidth() != width || v.getHeight() != height)) {
        // The back bitmap always takes the view's size and ARGB_8888, and surfaceChanged always
        // reports RGBA_8888; a size from setFixedSize or a format from setFormat is not honoured,
        // as the platform would honour them.
        synchronized (this) { back = Bitmap.createBitmap(width = v.getWidth(), height = v.getHeight(), Bitmap.Config.ARGB_8888); }
        created = true;
        for (SurfaceHolder.Callback cb : cbs) cb.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
      }
      if (!show && created) {
        created = false;
        for (SurfaceHolder.Callback cb : cbs) cb.surfaceDestroyed(this);
        synchronized (this) { back = front = null; width = height = 0; }
      }
    }

    @Override public synchronized Canvas lockCanvas() { return back == null ? null : new Canvas(back); }
    /**
     * The dirty rectangle is ignored and left unchanged: the canvas always covers the whole
     * surface, whereas the platform treats the rectangle as the area to redraw and may widen it.
     */
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    /**
     * The canvas argument is neither used nor checked, and the back bitmap is what gets posted,
     * whereas the platform's Surface throws for a canvas that lockCanvas did not return.
     */
    @Override public synchronized void unlockCanvasAndPost(Canvas c) {   // one front bitmap, made anew only on a new size
      if (back == null) return;
      if (front == null || front.getWidth() != width || front.getHeight() != height) {
        front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frontCanvas = new Canvas(front);
      }
      frontCanvas.drawBitmap(back, 0, 0, COPY);
    }
    @Override public synchronized Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
    synchronized void drawTo(Canvas c, int x, int y) { if (front != null) c.drawBitmap(front, x, y, null); }
  }
}
