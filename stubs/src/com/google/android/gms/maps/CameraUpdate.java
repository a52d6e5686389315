// Stand-in for Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this move, before the map clamps the zoom. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
