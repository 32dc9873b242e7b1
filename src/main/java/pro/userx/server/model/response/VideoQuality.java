/*
 * For a screen 1080 pixels wide, LOW divides it to 270, MEDIUM to 540, and HIGH keeps 1080.
 */
package pro.userx.server.model.response;

/** The recording's size: getValue() is the divisor of the screen's size (at most, see ScreenshotUtils). */
public enum VideoQuality {
    LOW(4), MEDIUM(2), HIGH(1);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
