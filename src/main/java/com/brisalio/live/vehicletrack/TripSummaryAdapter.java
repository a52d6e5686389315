/*
 * Binds trip reports to text summary cards showing start and end time, start and end address,
 * duration, distance and trip index, and filters them by address. The full list and the shown list
 * start as the same object. The Filter computes a new shown list in performFiltering, and
 * publishResults assigns it and redraws. Tapping a card does nothing, and long presses are
 * consumed.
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

import com.brisalio.live.vehicletrack.models.DeviceReport;

import java.util.ArrayList;

public class TripSummaryAdapter extends RecyclerView.Adapter<TripSummaryAdapter.ViewHolder> implements Filterable {

    /**
     * The full trip list as passed in; the filter reads from it and leaves it unchanged.
     */
    private ArrayList<DeviceReport> mDailyReportList;
    private Context mContext;
    /**
     * The list rows are bound from; an empty query resets it to the full list.
     */
    private ArrayList<DeviceReport> mFilteredList;

    public TripSummaryAdapter(Context mContext, ArrayList<DeviceReport> mDailyReportList) {
        this.mContext = mContext;
        this.mDailyReportList = mDailyReportList;
        this.mFilteredList = mDailyReportList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trip_summary_report_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each field is copied as text from the report at this position of the shown list, with no
        // formatting, so the report's strings appear exactly as stored.
        holder.tv_start_date.setText(mFilteredList.get(position).getStartTime());
        holder.tv_start_address.setText(mFilteredList.get(position).getStartAddress());
        holder.tv_end_date.setText(mFilteredList.get(position).getEndTime());
        holder.tv_end_address.setText(mFilteredList.get(position).getEndAddress());
        holder.tv_duration.setText(mFilteredList.get(position).getDriveDuration());
        holder.tv_distance.setText(mFilteredList.get(position).getDriveDistance());
        holder.tv_trip_number.setText(mFilteredList.get(position).getIndex());

        // The click listener is empty, so tapping a card does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true marks the long press as handled, so no other handler reacts to
                // it.
                return true;
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null shown list counts as zero rows, so an adapter built on a null report list shows
        // nothing instead of failing.
        return mFilteredList != null ? mFilteredList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lowercases the query and keeps the trips whose start or end address contains it;
                // for example, "main" matches "12 Main Rd". An empty query brings back the full
                // list object.
                String charString = charSequence.toString().toLowerCase();
                Log.d("DailyReport", "charString:" + charString);
                ArrayList<DeviceReport> shownList;
                if (charString.isEmpty()) {
                    shownList = mDailyReportList;
                } else {
                    ArrayList<DeviceReport> filteredList = new ArrayList<>();
                    for (DeviceReport dailyReport : mDailyReportList) {
                        if (dailyReport.getStartAddress().toLowerCase().contains(charString) || dailyReport.getEndAddress().toLowerCase().contains(charString)) {
                            filteredList.add(dailyReport);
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
                // Swapped in on the main thread; the cast holds because both branches of
                // performFiltering store an ArrayList of DeviceReport.
                mFilteredList = (ArrayList<DeviceReport>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the seven text views of one summary card, found once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_start_date, tv_end_date, tv_trip_number, tv_start_address, tv_end_address, tv_duration, tv_distance;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_start_date = itemView.findViewById(R.id.startdate);
            tv_end_date = itemView.findViewById(R.id.enddate);
            tv_trip_number = itemView.findViewById(R.id.tripNumber);
            tv_start_address = itemView.findViewById(R.id.startAddress);
            tv_end_address = itemView.findViewById(R.id.endAddress);
            tv_duration =itemView. findViewById(R.id.duration);
            tv_distance = itemView.findViewById(R.id.distance);
        }
    }
}
