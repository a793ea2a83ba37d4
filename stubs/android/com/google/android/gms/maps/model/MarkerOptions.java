// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): settings for a new marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private String snippet;
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    /** The labels are listed, not placed on a map, so the anchor is not kept. */
    public MarkerOptions anchor(float u, float v) { return this; }

    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
}
