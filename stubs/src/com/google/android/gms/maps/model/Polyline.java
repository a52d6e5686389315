// Stand-in for Google Maps SDK's Polyline: a line on a stand-in GoogleMap; its points and style can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap mMap;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final boolean mGeodesic;

    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        mGeodesic = options.mGeodesic;
    }

    /** A new list each call, as in the SDK: changing it changes the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mMap.redraw();
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public void remove() {
        mMap.removePolyline(this);
    }
}
