/*
 * An IOException that carries only a message and no cause.
 */
package app.screenshot;

import java.io.IOException;

public final class JsonIoFailure extends IOException {

    public JsonIoFailure(String message) {
        super(message);
    }

}
