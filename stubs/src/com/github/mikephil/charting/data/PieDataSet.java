// Stand-in for MPAndroidChart's PieDataSet: the slices, their colours and how the PieChart spaces and labels them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet {

    /** Where values and labels go; the stand-in draws them outside the slices. */
    public enum ValuePosition {
        OUTSIDE_SLICE
    }

    private final List<PieEntry> mEntries;
    private final String mLabel;
    private int[] mColors = {Color.GRAY};
    private float mSliceSpace = 0f;
    private boolean mAutomaticallyDisableSliceSpacing = false;
    private float mValueLinePart2Length = 0.4f;
    private float mSelectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    /** Slice i gets colour i, wrapping round when there are fewer colours than slices. */
    public void setColors(int... colors) {
        mColors = colors;
    }

    public void setXValuePosition(ValuePosition position) {
        // Entry labels, when drawn, always go outside the slices.
    }

    public void setYValuePosition(ValuePosition position) {
        // Values always go outside the slices.
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float spaceDp) {
        mSliceSpace = spaceDp;
    }

    /** Drops the gaps when a slice is too thin to hold them. */
    public void setAutomaticallyDisableSliceSpacing(boolean autoDisable) {
        mAutomaticallyDisableSliceSpacing = autoDisable;
    }

    /** Length of the sideways part of a value's leader line, as a tenth of the radius per unit. */
    public void setValueLinePart2Length(float length) {
        mValueLinePart2Length = length;
    }

    /** Room, in dp, kept round the pie for a selected slice to move out. */
    public void setSelectionShift(float shiftDp) {
        mSelectionShift = shiftDp;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    public boolean isAutomaticallyDisableSliceSpacingEnabled() {
        return mAutomaticallyDisableSliceSpacing;
    }

    public float getValueLinePart2Length() {
        return mValueLinePart2Length;
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }
}
