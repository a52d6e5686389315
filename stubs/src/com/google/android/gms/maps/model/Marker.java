// Stand-in for Google Maps SDK's Marker: a marker on a stand-in GoogleMap; its state can be read back and changes redraw the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Calls on a marker that is no longer on its map (removed, or wiped by GoogleMap.clear()) only
 * change the marker itself, as in the SDK. Equality is identity.
 */
public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;
    private boolean mFlat;
    private boolean mVisible;
    private Object mTag;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mRotation = options.mRotation;
        mFlat = options.mFlat;
        mVisible = options.mVisible;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mMap.redraw();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mMap.redraw();
    }

    /**
     * The SDK's Marker also has setSnippet; this stub has none, so the snippet stays as the
     * MarkerOptions gave it.
     */
    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mMap.redraw();
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        mMap.redraw();
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        mMap.redraw();
    }

    public boolean isFlat() {
        return mFlat;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
        mMap.redraw();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMap.redraw();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mMap.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }

    public void remove() {
        mMap.removeMarker(this);
    }
}
