// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): settings for a new polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions add(LatLng... points) { Collections.addAll(this.points, points); return this; }
    // Polygons are kept, not drawn, so their colours and width are not kept.
    public PolygonOptions strokeColor(int color) { return this; }
    public PolygonOptions strokeWidth(float width) { return this; }
    public PolygonOptions fillColor(int color) { return this; }

    public List<LatLng> getPoints() { return points; }
}
