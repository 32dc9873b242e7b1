package app.screenshot;

/** An element's box as the hide script reports it (CSS pixels). */
public class RectInfo {
    public float left;
    public float top;
    public float width;
    public float height;
}
