/*
 * The two screen orientations an event can report.
 */
package pro.userx.server.model.request;

public enum ScreenOrientation {
    PORTRAIT, LANDSCAPE
}
