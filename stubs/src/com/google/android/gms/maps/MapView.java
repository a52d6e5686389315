// Stand-in for Google Maps SDK's MapView: delivers one GoogleMap per view on the main thread and draws its markers, polylines and info window plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There are no tiles: the background is a flat colour for the map type. The lifecycle calls have
 * nothing to start or stop.
 */
public class MapView extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> mResourceIcons = new HashMap<>();
    private final Map<Float, Bitmap> mDefaultIcons = new HashMap<>();
    private GoogleMap mMap;

    /**
     * Only the layout-inflation constructor exists in this stub; the SDK's MapView also has
     * MapView(Context) and MapView(Context, GoogleMapOptions).
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The SDK's MapView shows no map unless onCreate and the other lifecycle calls are forwarded
     * to it; in this stub, leaving them out changes nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * The SDK's MapView also has onStart, onStop and onSaveInstanceState, which this stub does not
     * have.
     */
    public void onLowMemory() {
    }

    /** The map is handed over later on the main thread, never inside this call, as in the SDK. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMap == null) {
            canvas.drawColor(Color.LTGRAY);
            return;
        }
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                canvas.drawColor(Color.rgb(0x3b, 0x4a, 0x32));
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(0xdd, 0xe6, 0xc8));
                break;
            default:
                canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
                break;
        }
        Projection projection = mMap.getProjection();

        mPaint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : mMap.getPolylines()) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, mPaint);
        }

        for (Marker marker : mMap.getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = iconOf(marker.getIcon());
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.save();
            canvas.translate(p.x, p.y);
            canvas.rotate(marker.getRotation());
            canvas.drawBitmap(icon, -marker.getAnchorU() * icon.getWidth(),
                    -marker.getAnchorV() * icon.getHeight(), null);
            canvas.restore();
        }

        Marker shown = mMap.getInfoWindowMarker();
        View window = mMap.getInfoWindowView();
        if (shown != null && shown.isVisible()) {
            // The window sits centred above the top of the marker's icon.
            Bitmap icon = iconOf(shown.getIcon());
            Point p = projection.toScreenLocation(shown.getPosition());
            float top = p.y - shown.getAnchorV() * icon.getHeight();
            canvas.save();
            canvas.translate(p.x - window.getWidth() / 2f, top - window.getHeight());
            window.draw(canvas);
            canvas.restore();
        }
    }

    private Bitmap iconOf(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return defaultIcon(BitmapDescriptorFactory.HUE_RED);
        }
        if (descriptor.getBitmap() != null) {
            return descriptor.getBitmap();
        }
        if (descriptor.getResourceId() != 0) {
            Bitmap icon = mResourceIcons.get(descriptor.getResourceId());
            if (icon == null) {
                icon = BitmapFactory.decodeResource(getResources(), descriptor.getResourceId());
                mResourceIcons.put(descriptor.getResourceId(), icon);
            }
            return icon;
        }
        return defaultIcon(descriptor.getHue());
    }

    /** A plain pin (a disc over a point) in the given hue. */
    private Bitmap defaultIcon(float hue) {
        Bitmap icon = mDefaultIcons.get(hue);
        if (icon == null) {
            float density = getResources().getDisplayMetrics().density;
            int width = Math.round(22 * density);
            int height = Math.round(36 * density);
            icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
            Path point = new Path();
            point.moveTo(width * 0.15f, width * 0.7f);
            point.lineTo(width / 2f, height);
            point.lineTo(width * 0.85f, width * 0.7f);
            point.close();
            canvas.drawPath(point, paint);
            canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
            mDefaultIcons.put(hue, icon);
        }
        return icon;
    }
}
