// Stand-in for MPAndroidChart's PieData: the one data set a PieChart draws, and its value text colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

public class PieData {

    private final PieDataSet mDataSet;
    private int mValueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
