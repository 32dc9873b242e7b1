// Stand-in for StartApp's event object (an ad SDK, not served; the class names are the SDK's own): the
// plain event that f falls back to, and the base of its typed events a, b and c.
package com.startapp.sdk.f.a;

public class e {
}
