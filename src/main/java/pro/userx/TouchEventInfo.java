/*
 * Finds which view a touch landed on and records facts about it. The constructor walks down from
 * the root one hit-tested child at a time. On the way it builds a path of class names with child
 * indexes and notes clickable views and list containers. At the end it stores the final view's
 * screen bounds, class name and text. All values are fixed at construction and only read through
 * the getters.
 */
package pro.userx;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * The view under a touch: the deepest shown view of the window's tree that holds the point (raw
 * screen coordinates), with its path from the root, read on the main thread when the touch starts.
 */
public class TouchEventInfo {
    private String viewClassName;
    private String viewTitle;
    private String viewTreePath;
    private boolean unresponsive = true;
    private boolean insideDynamicList;
    private ViewBounds bounds;
    private int viewIndex;

    public TouchEventInfo(View root, float rawX, float rawY) {
        View view = root;
        StringBuilder path = new StringBuilder(root.getClass().getSimpleName());
        // Each step hit-tests inside the current view. The loop ends when the current view is not
        // a group or no shown child holds the point, so view is then the deepest hit.
        for (View child = hit(view, rawX, rawY); child != null; child = hit(view, rawX, rawY)) {
            ViewGroup parent = (ViewGroup) view;
            // unresponsive stays true only if no view on the path is clickable: the root, every
            // parent, and the final view checked after the loop.
            unresponsive &= !view.isClickable();
            // RecyclerView is matched by the end of the class name. Only views that have a hit
            // child are tested, never the final view.
            insideDynamicList |= parent instanceof AdapterView || parent.getClass().getName().endsWith("RecyclerView");
            // viewIndex ends as the index from the last step, and stays 0 when no child of the
            // root holds the point.
            viewIndex = parent.indexOfChild(child);
            // For example, a root FrameLayout whose child at index 1 is a LinearLayout holding a
            // hit Button at index 0 gives FrameLayout/LinearLayout[1]/Button[0].
            path.append('/').append(child.getClass().getSimpleName()).append('[').append(viewIndex).append(']');
            view = child;
        }
        unresponsive &= !view.isClickable();
        int[] location = new int[2];
        // This is the same screen space as the raw touch coordinates, so the bounds contain the
        // touched point.
        view.getLocationOnScreen(location);
        bounds = new ViewBounds(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        viewClassName = view.getClass().getName();
        // A Button is a TextView, so it reports its label; any other view reports its content
        // description.
        CharSequence title = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        viewTitle = title == null ? null : title.toString();
        viewTreePath = path.toString();
    }

    /** The topmost shown child of the group that holds the point, or null. */
    private static View hit(View view, float rawX, float rawY) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        int[] location = new int[2];
        // Children are scanned from last to first because later children draw on top.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            child.getLocationOnScreen(location);
            // Right and bottom edges are exclusive, so a point exactly on the border between two
            // side-by-side children hits only the right-hand one.
            if (child.isShown() && rawX >= location[0] && rawX < location[0] + child.getWidth()
                    && rawY >= location[1] && rawY < location[1] + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public String getViewTreePath() {
        return viewTreePath;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public ViewBounds getBounds() {
        return bounds;
    }

    public int getViewIndex() {
        return viewIndex;
    }
}
