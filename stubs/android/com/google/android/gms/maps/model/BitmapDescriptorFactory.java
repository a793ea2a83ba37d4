// Stand-in for Google Play services maps (the real map is drawn by the Google Play services app,
// a host that is absent here): makes marker icons from bitmaps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import java.util.Objects;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(Objects.requireNonNull(image, "image"));
    }
}
