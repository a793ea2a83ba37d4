// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): a map style, which is not drawn here, as there are no map tiles.
package com.google.android.gms.maps.model;

import android.content.Context;

public final class MapStyleOptions {
    private MapStyleOptions() {}

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
