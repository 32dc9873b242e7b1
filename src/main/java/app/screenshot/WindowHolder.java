/*
 * Groups a window's root view, its bounds on screen and its layout params in final fields.
 * getContext reads the view's context, so view must not be null. getLayoutParams returns the same
 * object as params.
 */
package app.screenshot;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/** A window's root view, its bounds on the screen and its layout params. */
public class WindowHolder {
    public final View view;
    public final Rect bounds;
    public final WindowManager.LayoutParams params;

    public WindowHolder(View view, Rect bounds, WindowManager.LayoutParams params) {
        this.view = view;
        this.bounds = bounds;
        this.params = params;
    }

    public Context getContext() {
        return view.getContext();
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return params;
    }
}
