// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): where the camera points and how far it is zoomed.
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = Objects.requireNonNull(target, "target");
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(float zoom) { this.zoom = zoom; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom); }
    }
}
