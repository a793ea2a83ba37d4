// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import java.util.Objects;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(Objects.requireNonNull(cameraPosition, "cameraPosition"));
    }
}
