// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): keeps the camera, polygons and markers of a MapView and runs the
// click listeners; markers show as clickable labels in the view.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface CancelableCallback {}

    private final MapView view;
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private float minZoom = 2f;
    private float maxZoom = 21f;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) { this.view = view; }

    /** Shows or hides the my-location button. */
    public void setMyLocationEnabled(boolean enabled) {
        view.myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        camera = clamp(camera);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        camera = clamp(camera);
    }

    /** The style is not drawn here: there are no map tiles to style. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /** Moves the camera straight to the update's position (zoom clamped to the preferences). */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = clamp(update.position);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(view.getContext());
        Marker marker = new Marker(options, label);
        label.setOnClickListener(v -> clickMarker(marker));
        markers.add(marker);
        view.addMarkerView(label);
        return marker;
    }

    public List<Polygon> getPolygons() { return Collections.unmodifiableList(polygons); }
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    /** Without a listener consuming the click, the camera centers on the marker (real default). */
    private void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            camera = new CameraPosition(marker.getPosition(), camera.zoom);
        }
    }

    void clickMap() {
        if (mapClickListener != null) mapClickListener.onMapClick(camera.target);
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        return zoom == position.zoom ? position : new CameraPosition(position.target, zoom);
    }
}
