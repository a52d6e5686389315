// Stand-in for MPAndroidChart's Legend: how the PieChart draws its key of slice colours and labels.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class Legend {

    /** Shape of each colour mark; the stand-in draws circles. */
    public enum LegendForm {
        CIRCLE
    }

    /** Where the key sits; the stand-in centres it under the pie. */
    public enum LegendHorizontalAlignment {
        CENTER
    }

    private boolean mEnabled = true;
    private Typeface mTypeface = Typeface.DEFAULT;
    private int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setForm(LegendForm form) {
        // Circles are the only form.
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        // Centred is the only alignment.
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
