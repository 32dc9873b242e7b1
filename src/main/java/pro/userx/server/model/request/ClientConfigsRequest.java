/*
 * Carries only the inherited device and app header, built from the context.
 */
package pro.userx.server.model.request;

import android.content.Context;

/** The config download request (api/getConfigs): the device and app header alone. */
public class ClientConfigsRequest extends BaseApiRequest {
    public ClientConfigsRequest(Context context) {
        super(context);
    }
}
