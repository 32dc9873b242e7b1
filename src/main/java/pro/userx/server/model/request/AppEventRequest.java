/*
 * Adds nothing beyond the header fields that BaseApiRequest fills from the context.
 */
package pro.userx.server.model.request;

import android.content.Context;

/** The app-start report (api/appevent): the device and app header alone. */
public class AppEventRequest extends BaseApiRequest {
    public AppEventRequest(Context context) {
        super(context);
    }
}
