// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): a camera move, holding the target camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }
}
