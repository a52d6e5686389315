/*
 * Binds trip reports to graph-style cards that show the trip number, end address, distance and
 * duration, and narrows them with a text filter. The constructor points both the full list and the
 * shown list at the same object. getFilter's Filter builds a new shown list off the main thread,
 * and publishResults swaps it in and redraws. Each position is its own view type and its own item
 * id, so rows are keyed by their index.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.DeviceReport;

import java.util.ArrayList;

public class TripReportGraphAdaptor extends RecyclerView.Adapter<TripReportGraphAdaptor.ViewHolder> implements Filterable {

    /**
     * The full list passed in by the caller; filtering reads it but never changes it.
     */
    private ArrayList<DeviceReport> mDailyReportList;
    private Context mContext;
    /**
     * The list rows are bound from; it is the full list until a non-empty query replaces it.
     */
    private ArrayList<DeviceReport> mFilteredList;

    public TripReportGraphAdaptor(Context mContext, ArrayList<DeviceReport> mDailyReportList) {
        this.mContext = mContext;
        this.mDailyReportList = mDailyReportList;
        this.mFilteredList = mDailyReportList;
        // The stable ids come from getItemId, which returns the position itself.
        this.setHasStableIds(true);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_report_event_graph_card_item, parent, false);
        return new TripReportGraphAdaptor.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItemLine.setBackground(mContext.getResources().getDrawable(R.drawable.line_report));

        // The count is set only when the index contains "Trip #"; for example, "Trip #3" shows
        // "3".
        if (mFilteredList.get(position).getIndex().contains("Trip #")) {
            String tripNumber = mFilteredList.get(position).getIndex().replace("Trip #", "");
            holder.txt_Tripcount.setText(tripNumber);
        }
        holder.mItemSubtitle.setText(mFilteredList.get(position).getEndAddress());
        holder.mItemTitle.setText(mFilteredList.get(position).getDriveDistance());

        holder.text_timeDuration.setText(mFilteredList.get(position).getDriveDuration());

    }


    @Override
    public int getItemCount() {
        // Zero when no full list was given; otherwise the size of the shown list.
        return mDailyReportList != null ? mFilteredList.size() : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder for the same position, and onCreateViewHolder runs for each new position.
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query and the fields are lowercased before matching. A row stays when its
                // vehicle name, datetime or data value contains the query, and an empty query
                // restores the full list object.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<DeviceReport> shownList;
                if (charString.isEmpty()) {
                    shownList = mDailyReportList;
                } else {
                    ArrayList<DeviceReport> filteredList = new ArrayList<>();
                    for (DeviceReport dailyReport : mDailyReportList) {
                        if (dailyReport.getVehicleName().toLowerCase().contains(charString) || dailyReport.getDatetime().toLowerCase().contains(charString) ||
                                dailyReport.getData_value().toLowerCase().contains(charString)) {
                            filteredList.add(dailyReport);
                        }
                    }
                    // performFiltering runs off the main thread, so mFilteredList is replaced
                    // only in publishResults, just before the redraw.
                    shownList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = shownList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; the unchecked cast holds because both branches of
                // performFiltering store an ArrayList of DeviceReport.
                mFilteredList = (ArrayList<DeviceReport>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up each card's views once, when the holder is created, so binding needs no further
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_AcValue, text_timeDuration;
        FrameLayout mItemLine;
        TextView mItemTitle;
        TextView mItemSubtitle;
        TextView txt_Tripcount;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemTitle = itemView.findViewById(R.id.item_title);
            mItemSubtitle = itemView.findViewById(R.id.item_subtitle);
            mItemLine = itemView.findViewById(R.id.item_line);
            txt_Tripcount = itemView.findViewById(R.id.txt_Tripcount);
            text_AcValue = itemView.findViewById(R.id.text_AcValue);
            text_timeDuration = itemView.findViewById(R.id.text_timeDuration);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
