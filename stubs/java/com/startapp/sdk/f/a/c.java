// Stand-in for StartApp's type-2 event (an ad SDK, not served): holds its info event categories.
package com.startapp.sdk.f.a;

import com.startapp.sdk.adsbase.infoevents.InfoEventCategory;

import java.util.List;

public class c extends e {
    public final List<InfoEventCategory> categories;

    public c(List<InfoEventCategory> categories) {
        this.categories = categories;
    }
}
