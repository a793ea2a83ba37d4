// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): a placed marker, shown as a clickable label with its icon and title.
package com.google.android.gms.maps.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

public final class Marker {
    private final MarkerOptions options;
    private final TextView label;
    private Object tag;

    public Marker(MarkerOptions options, TextView label) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position is set");
        }
        this.options = options;
        this.label = label;
        label.setText(options.getTitle());
        label.setClickable(true);
        if (options.getIcon() != null) {
            BitmapDrawable icon = new BitmapDrawable(label.getResources(), options.getIcon().bitmap);
            label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    public String getTitle() { return options.getTitle(); }
    public String getSnippet() { return options.getSnippet(); }
    public LatLng getPosition() { return options.getPosition(); }
    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }
    /** The clickable view showing this marker in the MapView. */
    public TextView getLabel() { return label; }
}
