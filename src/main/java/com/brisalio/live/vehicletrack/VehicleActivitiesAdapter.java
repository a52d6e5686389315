/*
 * Shows a vehicle's daily events as cards with the event name, address and time, and filters them
 * by text. The constructor shares one list as both the full list and the shown list. The Filter
 * builds the matching subset in performFiltering, and publishResults swaps it in and redraws.
 * Tapping a card does nothing, and long presses are consumed.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.DailyEvents;

import java.util.ArrayList;

public class VehicleActivitiesAdapter extends RecyclerView.Adapter<VehicleActivitiesAdapter.ViewHolder> implements Filterable {

    /**
     * All events as passed in; this adapter never modifies the list.
     */
    private ArrayList<DailyEvents> mTodayEventList;
    private Context mContext;
    /**
     * The list rows are bound from; it is the same object as mTodayEventList until a non-empty
     * query replaces it.
     */
    private ArrayList<DailyEvents> mFilteredList;

    public VehicleActivitiesAdapter(Context mContext, ArrayList<DailyEvents> mTodayEventList) {
        this.mContext = mContext;
        this.mTodayEventList = mTodayEventList;
        this.mFilteredList = mTodayEventList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.todays_event_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tv_event_name.setText(mFilteredList.get(position).getEvent_name());
        holder.tv_address.setText(mFilteredList.get(position).getAddress());
        // The raw event time is passed through Utils.getDateTime before it is displayed.
        holder.tv_event_time.setText(Utils.getDateTime(mFilteredList.get(position).getEvent_time()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // item clicks do nothing
            }
        });
        // Returning true consumes the long press, so no other handler sees it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mFilteredList != null ? mFilteredList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // A case-insensitive substring match on vehicle name, event name or address; "ign"
                // keeps an event named "Ignition On". An empty query returns the full list object.
                String charString = charSequence.toString().toLowerCase();
                Log.d("DailyEventAda", "charString:" + charString);
                ArrayList<DailyEvents> shownList;
                if (charString.isEmpty()) {
                    shownList = mTodayEventList;
                } else {
                    ArrayList<DailyEvents> filteredList = new ArrayList<>();
                    for (DailyEvents todayEvents : mTodayEventList) {
                        if (todayEvents.getVehicleName().toLowerCase().contains(charString) || todayEvents.getEvent_name().toLowerCase().contains(charString) ||
                                todayEvents.getAddress().toLowerCase().contains(charString)) {
                            filteredList.add(todayEvents);
                        }
                    }
                    shownList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = shownList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list on the main thread; both branches of performFiltering
                // store an ArrayList of DailyEvents, so the cast holds.
                mFilteredList = (ArrayList<DailyEvents>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Finds the title, date and address views of one event card once per holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_event_name, tv_equipmentType, tv_event_time, tv_address;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_event_name = itemView.findViewById(R.id.tv_title);
            tv_event_time = itemView.findViewById(R.id.tv_report_date);
            tv_address = itemView.findViewById(R.id.tv_address);
        }
    }
}
