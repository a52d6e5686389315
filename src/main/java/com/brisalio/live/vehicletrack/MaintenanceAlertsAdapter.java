package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Switch;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.VehicleMaintenanceItem;

import java.util.ArrayList;

/**
 * One card per maintenance item of a vehicle, with a title filter. The switch reports through
 * onClickItem whether it was on before the tap; tapping a card opens the item in
 * MaintenanceEditAlertFragment. The context must be the HomeActivity, which hosts the editor.
 */
public class MaintenanceAlertsAdapter extends RecyclerView.Adapter<MaintenanceAlertsAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    /**
     * The full list. It is the fragment's own list, which the switch callback indexes.
     */
    private ArrayList<VehicleMaintenanceItem> mMaintenanceList;
    private ArrayList<VehicleMaintenanceItem> mFilteredList;
    private onClickItem listener;

    public MaintenanceAlertsAdapter(Context context, ArrayList<VehicleMaintenanceItem> maintenanceList, onClickItem listener) {
        this.mContext = context;
        this.mMaintenanceList = maintenanceList;
        this.mFilteredList = maintenanceList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_maintenance_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final VehicleMaintenanceItem item = mFilteredList.get(position);

        viewHolder.tv_title.setText(item.getTitle());
        viewHolder.tv_shortName.setText(item.getShortName());
        viewHolder.tv_dates.setText(item.getStartTimeDate() + " - " + item.getEndTimeDate());
        viewHolder.tv_afterKms.setText("After " + item.getAfterKms() + " Kms");
        viewHolder.switch_enabled.setChecked(item.getEnabled() == 1);

        // A click listener, so the setChecked above sends nothing.
        viewHolder.switch_enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment looks the item up in the full list, and sends "0" (disable) when the
                // switch was on; the switch has already toggled, so that is the opposite state.
                listener.getOnclickItem(mMaintenanceList.indexOf(item), !viewHolder.switch_enabled.isChecked());
            }
        });

        // Opens the editor in edit mode: the item goes in as "Object" and there is no "isAdd".
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new MaintenanceEditAlertFragment();
                Bundle args = new Bundle();
                args.putString("imei", item.getImei());
                args.putString("vehicleName", item.getVehicleName());
                args.putSerializable("Object", item);
                fragment.setArguments(args);
                FragmentTransaction transaction = ((HomeActivity) mContext).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                // Kept on the back stack so Back returns to the list.
                transaction.addToBackStack("");
                transaction.commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_title;
        private TextView tv_shortName;
        private TextView tv_dates;
        private TextView tv_afterKms;
        private Switch switch_enabled;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_shortName = (TextView) itemView.findViewById(R.id.tv_shortName);
            tv_dates = (TextView) itemView.findViewById(R.id.tv_dates);
            tv_afterKms = (TextView) itemView.findViewById(R.id.tv_afterKms);
            switch_enabled = (Switch) itemView.findViewById(R.id.switch_enabled);
        }
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Matches the type or the title, ignoring case.
                String charString = charSequence.toString().toLowerCase();

                ArrayList<VehicleMaintenanceItem> filteredList;
                if (charString.isEmpty()) {
                    filteredList = mMaintenanceList;
                } else {
                    filteredList = new ArrayList<>();
                    for (VehicleMaintenanceItem item : mMaintenanceList) {
                        if (item.getTitle().toLowerCase().contains(charString)
                                || item.getShortName().toLowerCase().contains(charString)) {
                            filteredList.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                mFilteredList = (ArrayList<VehicleMaintenanceItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
