// Stand-in for Google Maps SDK's GoogleMap: keeps the markers, polylines, camera, settings and listeners a screen gives it, so they can be read back and drawn by MapView.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves take effect at once. As in the SDK, the camera-idle listener is called on the main
 * thread after the move (after the animation's duration for animateCamera), a new move cancels a
 * running animation (its callback gets onCancel), and the zoom stays within [2, max zoom].
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private int mNextMarkerId;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private float mMaxZoom = MAX_ZOOM;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;
    private boolean mBuildingsEnabled = true;
    private boolean mIndoorEnabled = true;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;

    private final Runnable mCameraIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // ---- SDK members the app and android-maps-utils call ----

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
        redraw();
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
        redraw();
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
        return true;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        mMaxZoom = Math.min(MAX_ZOOM, maxZoomPreference);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        redraw();
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mInfoWindowMarker = null;
        mInfoWindowView = null;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mMapView.getWidth(), mMapView.getHeight(),
                mMapView.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update);
        mHandler.post(mCameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera is at its target at once; callback.onFinish and camera-idle follow after durationMs. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveTo(update);
        mAnimationCallback = callback;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                mAnimation = null;
                mAnimationCallback = null;
                mHandler.post(mCameraIdle);
                if (callback != null) {
                    callback.onFinish(); // may start the next move, which withdraws the idle call
                }
            }
        };
        mHandler.postDelayed(mAnimation, durationMs);
    }

    private void moveTo(CameraUpdate update) {
        mHandler.removeCallbacks(mCameraIdle);
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            CancelableCallback cancelled = mAnimationCallback;
            mAnimation = null;
            mAnimationCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
        CameraPosition next = update.apply(mCameraPosition, mMapView.getWidth(), mMapView.getHeight(),
                mMapView.getResources().getDisplayMetrics().density);
        float zoom = Math.max(MIN_ZOOM, Math.min(mMaxZoom, next.zoom));
        mCameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        redraw();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // ---- Read-back and taps, for tests and the start ----

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public int getMapType() {
        return mMapType;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    public boolean isIndoorEnabled() {
        return mIndoorEnabled;
    }

    public float getMaxZoomPreference() {
        return mMaxZoom;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return mOnCameraIdleListener;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** The view drawn as the open info window, or null. */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    /**
     * What a tap on the marker does: the marker-click listener runs, and unless it returns true the
     * camera centres on the marker and its info window opens.
     */
    public void performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** What a tap on the open info window does. */
    public void performInfoWindowClick(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    // ---- Used by Marker and Polyline ----

    public void redraw() {
        mMapView.postInvalidate();
    }

    public void removeMarker(Marker marker) {
        if (mMarkers.remove(marker)) {
            hideInfoWindow(marker);
            redraw();
        }
    }

    public void removePolyline(Polyline polyline) {
        if (mPolylines.remove(polyline)) {
            redraw();
        }
    }

    /**
     * As in the SDK the window's view is made now, from the adapter's getInfoWindow, else its
     * getInfoContents in a plain frame, else the title and snippet. Without a title there is none.
     */
    public void showInfoWindow(Marker marker) {
        if (!mMarkers.contains(marker)) {
            return;
        }
        View window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() != null) {
                TextView text = new TextView(mMapView.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() != null
                        ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
                contents = text;
            }
            if (contents != null) {
                FrameLayout frame = new FrameLayout(mMapView.getContext());
                frame.setBackgroundColor(Color.WHITE);
                int padding = Math.round(8 * mMapView.getResources().getDisplayMetrics().density);
                frame.setPadding(padding, padding, padding, padding);
                frame.addView(contents);
                window = frame;
            }
        }
        if (window == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        mInfoWindowMarker = marker;
        mInfoWindowView = window;
        redraw();
    }

    public void hideInfoWindow(Marker marker) {
        if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
            mInfoWindowView = null;
            redraw();
        }
    }
}
