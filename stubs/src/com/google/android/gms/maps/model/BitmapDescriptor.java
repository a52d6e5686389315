// Stand-in for Google Maps SDK's BitmapDescriptor: remembers what a marker icon was made from (resource, bitmap or default-marker hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int mResourceId;
    private final Bitmap mBitmap;
    private final float mHue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        mResourceId = resourceId;
        mBitmap = bitmap;
        mHue = hue;
    }

    /** The drawable resource it was made from, or 0. */
    public int getResourceId() {
        return mResourceId;
    }

    /** The bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The hue of a default marker, or NaN when it is not one. */
    public float getHue() {
        return mHue;
    }
}
