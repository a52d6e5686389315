/*
 * Shows daily report rows, each with date, value and vehicle name, and narrows them by a text
 * query. The adapter keeps the full list and the list being shown. getFilter computes a new shown
 * list and publishes it, after which the RecyclerView is refreshed. Both fields start as the same
 * list object.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.DeviceReport;

import java.util.ArrayList;

public class DailyReportAdapter extends RecyclerView.Adapter<DailyReportAdapter.ViewHolder> implements Filterable {
    private ArrayList<DeviceReport> mDailyReportList;
    private ArrayList<DeviceReport> mFilteredList;
    private Context mContext;

    public DailyReportAdapter(Context context, ArrayList<DeviceReport> dailyReportList) {
        mContext = context;
        this.mDailyReportList = dailyReportList;
        mFilteredList = mDailyReportList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_report_event_card_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        // Positions index the filtered list, not the full one, so they shift whenever a filter is
        // applied.
        holder.tv_report_date.setText(mFilteredList.get(pos).getDatetime());
        holder.tv_data_value.setText(mFilteredList.get(pos).getData_value());
        holder.tv_vehicleName.setText(mFilteredList.get(pos).getVehicleName());

        // The click handler does nothing. The long-click handler returns true, which consumes long
        // presses so no further long-click handling runs.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }


    @Override
    public int getItemCount() {
        // Returns 0 while no list is set.
        if (mFilteredList != null)
            return mFilteredList.size();
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Android runs performFiltering on a worker thread and publishResults on the main
            // thread, so only publishResults touches mFilteredList and the views.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring search over vehicle name, date time and
                // value; for example "ab" keeps a row whose vehicle name is "CAB 12". An empty
                // query restores the full list object itself, not a copy.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<DeviceReport> shownList;
                if (charString.isEmpty()) {
                    shownList = mDailyReportList;
                } else {
                    ArrayList<DeviceReport> filteredList = new ArrayList<>();
                    for (DeviceReport deviceReport : mDailyReportList) {
                        if (deviceReport.getVehicleName().toLowerCase().contains(charString) ||
                                deviceReport.getDatetime().toLowerCase().contains(charString) ||
                                deviceReport.getData_value().toLowerCase().contains(charString))
                            filteredList.add(deviceReport);
                    }
                    shownList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = shownList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                mFilteredList = (ArrayList<DeviceReport>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /* Holds the views of one daily report row */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_data_value;
        private TextView tv_report_date, tv_vehicleName;

        public ViewHolder(View view) {
            super(view);
            // The value text goes into the view whose id is tv_title.
            tv_data_value = (TextView) view.findViewById(R.id.tv_title);
            tv_report_date = (TextView) view.findViewById(R.id.tv_report_date);
            tv_vehicleName = (TextView) view.findViewById(R.id.tv_vehicleName);
        }
    }
}
