/*
 * Lists bottom-sheet items as plain text rows. A tap reports the row's position together with the
 * caller-supplied mFrom value through the onClickItem listener, so one listener can serve several
 * sheets.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.live.vehicletrack.models.BottomSheetItem;

import java.util.ArrayList;

public class BottomSheetAdaptor extends BaseAdapter {
    private ArrayList<BottomSheetItem> mItems;
    private Context mContext;
    private onClickItem mClickListener;
    private int mFrom;

    public BottomSheetAdaptor(ArrayList<BottomSheetItem> items, Context context, onClickItem clickListener,int from) {
        this.mItems = items;
        this.mContext = context;
        this.mClickListener = clickListener;
        this.mFrom = from;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * getItem and getItemId return null and 0 for every position, so item data is reached only
     * through the list passed to the constructor.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the recycled view is ignored. Only a non-empty
        // name gets text, 30-pixel padding, a hidden image and a click handler. An empty name
        // hides the row, and a null name leaves the inflated layout untouched with no handler.
        View itemView = null;
        if (mItems!=null)
        {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.bottomsheetbuilder_list_adapter, null);
            TextView textView = (TextView) itemView.findViewById(R.id.textView);
            if (mItems.get(i).getName() != null) {
                if (!TextUtils.isEmpty(mItems.get(i).getName())) {
                    textView.setText(mItems.get(i).getName());
                    textView.setPadding(30,30,30,30);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.setOnclickItem(i,mFrom);
                        }
                    });
                }else {
                    itemView.setVisibility(View.GONE);
                }
            }
        }
        return itemView;
    }

    public interface onClickItem {
        void setOnclickItem(int position,int type);
    }
}
