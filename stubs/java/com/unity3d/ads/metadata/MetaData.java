// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): the members UnityAdsProvider calls.
package com.unity3d.ads.metadata;

import android.content.Context;

/** The stand-in serves every user alike, so the values are not kept. */
public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
