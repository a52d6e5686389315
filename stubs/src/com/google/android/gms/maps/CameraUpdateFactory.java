// Stand-in for Google Maps SDK's CameraUpdateFactory: makes the camera moves the screens ask for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Any of these moves can be made at any time in this stub, unlike the Maps SDK, where the factory
 * throws if the maps library has not been initialized yet, that is, before a map is ready or
 * MapsInitializer has run.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return cameraPosition;
            }
        };
    }

    /** Centres the bounds, flat and north up, at the highest zoom that fits them inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width == 0 || height == 0) {
                    // As in the SDK: this move needs the map's size, which is known only after layout.
                    throw new IllegalStateException("newLatLngBounds(LatLngBounds, int): map size can't be 0;"
                            + " layout has not happened yet for the map view");
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0; // the bounds cross the 180th meridian
                }
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double fit = Math.min((width - 2.0 * padding) / (east - west),
                        (height - 2.0 * padding) / (south - north));
                float zoom = (float) (Math.log(fit / Projection.worldSize(0f, density)) / Math.log(2.0));
                LatLng center = new LatLng(Projection.latitude((north + south) / 2.0),
                        (west + east) / 2.0 * 360.0 - 180.0);
                return new CameraPosition(center, zoom, 0f, 0f);
            }
        };
    }
}
