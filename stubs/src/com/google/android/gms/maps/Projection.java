// Stand-in for Google Maps SDK's Projection: Web-Mercator mapping between LatLng and screen pixels for one camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot: it keeps the camera and view size of the moment it was made, so it can be used off
 * the main thread (android-maps-utils reads the visible region on a worker thread). The world is
 * 256 dp wide at zoom 0 and doubles with each zoom level; tilt and bearing are not drawn.
 */
public final class Projection {
    private final double mCenterX;
    private final double mCenterY;
    private final double mScale;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCenterX = worldX(camera.target.longitude);
        mCenterY = worldY(camera.target.latitude);
        mScale = worldSize(camera.zoom, density);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - mCenterX;
        // The map repeats sideways: use the copy of the point nearest the camera.
        dx -= Math.rint(dx);
        double dy = worldY(location.latitude) - mCenterY;
        return new Point((int) Math.round(mWidth / 2.0 + dx * mScale),
                (int) Math.round(mHeight / 2.0 + dy * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mCenterX + (point.x - mWidth / 2.0) / mScale;
        double y = mCenterY + (point.y - mHeight / 2.0) / mScale;
        return new LatLng(latitude(y), x * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, mHeight));
        LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
        if (mWidth >= mScale) {
            // The view is wider than the world: every longitude is visible.
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a Mercator fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - worldY) * 2.0 * Math.PI)));
    }
}
