// Stand-in for StartApp's type-1 event (an ad SDK, not served): holds its number parameter.
package com.startapp.sdk.f.a;

public class a extends e {
    public final int value;

    public a(int value) {
        this.value = value;
    }
}
