// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): callback for MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
