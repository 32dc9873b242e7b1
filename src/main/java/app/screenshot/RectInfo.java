/*
 * Plain mutable holder with no constructor logic; every field reads 0 until it is set.
 */
package app.screenshot;

/** An element's box as the hide script reports it (CSS pixels): left/top in its offset parent, rectLeft/rectTop in the viewport. */
public class RectInfo {
    public float left;
    public float top;
    public float width;
    public float height;
    public float rectLeft;
    public float rectTop;
}
