/*
 * Supplies rows for an AdapterView from a list of Device objects, showing each vehicle's name in a
 * vehicle_row layout. Inflated rows are reused through a DeviceHolder stored as the row's tag.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.Device;

import java.util.ArrayList;

public class VehicleAdaptor extends BaseAdapter {

    Context context;
    ArrayList<Device> list;
    /**
     * Shared across calls and overwritten by each getView, so it is only meaningful within that
     * call.
     */
    DeviceHolder holder = null;
    LayoutInflater inflater = null;

    public VehicleAdaptor(Context context, ArrayList<Device> list) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the list order rather than the device.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A null v means there is no recycled row to reuse; a recycled row already carries its
        // holder as its tag, which avoids another findViewById.
        if (v == null) {
            v = inflater.inflate(R.layout.vehicle_row, parent, false);
            holder = new DeviceHolder();
            holder.name = (TextView) v.findViewById(R.id.txtName);
            v.setTag(holder);
        } else {
            holder = (DeviceHolder) v.getTag();
        }
        Device device=(Device)getItem(position);
        holder.name.setText(device.getVehicleName());
        return v;
    }

    public class DeviceHolder {
        TextView name, age;
    }
}
