// Stand-in for StartApp's type-3 event (an ad SDK, not served): holds its action and extras.
package com.startapp.sdk.f.a;

import java.util.Map;

public class b extends e {
    public final String action;
    public final Map<String, String> extras;

    public b(String action, Map<String, String> extras) {
        this.action = action;
        this.extras = extras;
    }
}
