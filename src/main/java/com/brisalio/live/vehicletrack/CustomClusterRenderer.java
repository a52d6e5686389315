/*
 * Draws each vehicle on the clustered map with an icon chosen from its equipment type, ignition
 * state and status index. Each marker is rotated to the vehicle's heading and carries its snippet
 * text.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;

import com.brisalio.live.vehicletrack.models.Device;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class CustomClusterRenderer extends DefaultClusterRenderer<MyItem>{


    private final IconGenerator mClusterIconGenerator;
    private final Context mContext;

    public CustomClusterRenderer(Context context, GoogleMap map,
                                 ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);

        mContext = context;
        mClusterIconGenerator = new IconGenerator(mContext.getApplicationContext());
    }

    /**
     * DefaultClusterRenderer calls this before adding the marker of an item shown on its own,
     * outside any cluster. The icon resource id comes from Utils.getLiveTrackingIcon and is turned
     * into a bitmap descriptor.
     */
    @Override
    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
        int icon;

        // Both branches pass item.isIgnitionOn() to the icon lookup, so ignition state reaches the
        // marker through that argument.
        if (!item.isIgnitionOn()) {

            Device dev = item.dev;
            icon = Utils.getLiveTrackingIcon(dev.getEquipmentType(), item.isIgnitionOn(),dev.getStatus_idx());
            markerOptions.icon(BitmapDescriptorFactory.fromResource(icon)).snippet(item.getSnippet());
            markerOptions.rotation(item.getHeading());

        } else {
            Device dev = item.dev;
            icon = Utils.getLiveTrackingIcon(dev.getEquipmentType(), item.isIgnitionOn(),dev.getStatus_idx());

            markerOptions.icon(BitmapDescriptorFactory.fromResource(icon)).snippet(item.getSnippet());
            markerOptions.rotation(item.getHeading());
        }
    }

}
