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
    private ArrayList<BottomSheetItem> mlist_Data;
    private Context mContext;
    private onClickItem onClickitem;
    private int mFrom;

    public BottomSheetAdaptor(ArrayList<BottomSheetItem> lis_data, Context mContext, onClickItem onClickitem,int from) {
        this.mlist_Data = lis_data;
        this.mContext = mContext;
        this.onClickitem = onClickitem;
        this.mFrom = from;
    }

    @Override
    public int getCount() {
        return mlist_Data.size();
    }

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
        View view1 = null;
        if (mlist_Data!=null)
        {
            view1 = LayoutInflater.from(mContext).inflate(R.layout.bottomsheetbuilder_list_adapter, null);
            TextView textView = (TextView) view1.findViewById(R.id.textView);
            if (mlist_Data.get(i).getName() != null) {
                if (!TextUtils.isEmpty(mlist_Data.get(i).getName())) {
                    textView.setText(mlist_Data.get(i).getName());
                    textView.setPadding(30,30,30,30);
                    ImageView imageView = (ImageView) view1.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickitem.setOnclickItem(i,mFrom);
                        }
                    });
                }else {
                    view1.setVisibility(View.GONE);
                }
            }
        }
        return view1;
    }

    public interface onClickItem {
        void setOnclickItem(int position,int type);
    }
}
