// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): nothing needs loading, so initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;
import java.util.Objects;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Returns 0 (success); the stand-in map needs no services. */
    public static synchronized int initialize(Context context) {
        Objects.requireNonNull(context, "context");
        return 0;
    }
}
