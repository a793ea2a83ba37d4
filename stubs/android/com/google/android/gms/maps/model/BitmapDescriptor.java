// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): a marker icon image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }
}
