// Stand-in for MPAndroidChart's PieChart: a View that draws its PieData as a ring of slices with centre text, values and a legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Locale;

/**
 * Draws the single data set of a PieData as a ring of slices, each with its value on a leader line
 * outside the ring, an optional legend row below and centre text in the hole. Unlike
 * MPAndroidChart's PieChart, it never animates and never reacts to touch, and the legend's form
 * and alignment settings have no effect on what is drawn.
 */
public class PieChart extends View {

    private static final float HOLE_RADIUS_PERCENT = 50f;
    private static final float TEXT_SIZE_SP = 12f;
    private static final float LEGEND_FORM_SIZE_DP = 8f;
    private static final float LEGEND_SPACE_DP = 6f;

    private final Legend mLegend = new Legend();
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mOuter = new RectF();
    private final RectF mInner = new RectF();

    private PieData mData;
    private String mNoDataText = "No chart data available.";
    private CharSequence mCenterText;
    private int mCenterTextColor = Color.BLACK;
    private int mHoleColor = Color.WHITE;
    private float mRotationAngle = 270f;
    private boolean mDrawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    public void setTouchEnabled(boolean enabled) {
        // The stand-in neither rotates nor selects slices on touch.
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setDescription(Description description) {
        // Only null is ever passed: no description is drawn.
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /** Angle, in degrees clockwise from three o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void animateY(int durationMillis) {
        // The chart is drawn whole at once: a test host's clock need not run for it to appear.
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    public void setData(PieData data) {
        mData = data;
    }

    public PieData getData() {
        return mData;
    }

    @Override
    @SuppressWarnings("deprecation") // StaticLayout.Builder needs API 23; the app runs from 16.
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        if (mData == null) {
            if (mNoDataText != null) {
                mTextPaint.setColor(Color.BLACK);
                mTextPaint.setTypeface(Typeface.DEFAULT);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, (left + right) / 2f,
                        (top + bottom) / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            }
            return;
        }
        PieDataSet dataSet = mData.getDataSet();
        if (mLegend.isEnabled()) {
            bottom = drawLegend(canvas, dataSet, left, right, bottom);
        }

        mTextPaint.setTypeface(Typeface.DEFAULT);
        float total = 0f;
        int slices = 0;
        float widestValue = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float value = dataSet.getEntryForIndex(i).getValue();
            total += value;
            if (value > 0f) {
                slices++;
                widestValue = Math.max(widestValue, mTextPaint.measureText(valueText(dataSet.getEntryForIndex(i))));
            }
        }

        // Room round the pie: the selection shift, then each value's leader line (a tenth of the
        // radius out, then part2 tenths sideways) and its text.
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float half = Math.min(right - left, bottom - top) / 2f;
        float part2 = dataSet.getValueLinePart2Length();
        float radius = (half - dp(dataSet.getSelectionShift()) - widestValue) / (1.1f + 0.1f * part2);
        if (radius <= 0f) {
            return;
        }
        float holeRadius = radius * HOLE_RADIUS_PERCENT / 100f;
        mOuter.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mInner.set(cx - holeRadius, cy - holeRadius, cx + holeRadius, cy + holeRadius);

        float space = slices > 1 ? dp(dataSet.getSliceSpace()) : 0f;
        float gapOuter = (float) Math.toDegrees(space / radius);
        float gapInner = (float) Math.toDegrees(space / holeRadius);
        if (dataSet.isAutomaticallyDisableSliceSpacingEnabled() && total > 0f) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                float sweep = dataSet.getEntryForIndex(i).getValue() / total * 360f;
                if (sweep > 0f && sweep <= gapInner) {
                    gapOuter = 0f;
                    gapInner = 0f;
                }
            }
        }

        float angle = mRotationAngle;
        for (int i = 0; total > 0f && i < dataSet.getEntryCount(); i++) {
            PieEntry entry = dataSet.getEntryForIndex(i);
            float sweep = entry.getValue() / total * 360f;
            if (sweep <= 0f) {
                continue;
            }
            mPath.reset();
            if (slices == 1) {
                mPath.addOval(mOuter, Path.Direction.CW);
                mPath.addOval(mInner, Path.Direction.CCW);
            } else {
                mPath.arcTo(mOuter, angle + gapOuter / 2f, sweep - gapOuter);
                mPath.arcTo(mInner, angle + sweep - gapInner / 2f, -(sweep - gapInner));
                mPath.close();
            }
            mSlicePaint.setColor(dataSet.getColor(i));
            canvas.drawPath(mPath, mSlicePaint);
            drawValue(canvas, entry, angle + sweep / 2f, cx, cy, radius, part2);
            angle += sweep;
        }

        mHolePaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
        if (mCenterText != null) {
            mTextPaint.setColor(mCenterTextColor);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            int width = (int) (holeRadius * 2f);
            StaticLayout layout = new StaticLayout(mCenterText, mTextPaint, width,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** Value (and label, when entry labels are on) outside the slice, on a two-part leader line. */
    private void drawValue(Canvas canvas, PieEntry entry, float midAngle, float cx, float cy,
                           float radius, float part2) {
        double rad = Math.toRadians(midAngle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float side = cos >= 0f ? 1f : -1f;
        float x1 = cx + radius * 1.1f * cos;
        float y1 = cy + radius * 1.1f * sin;
        float x2 = x1 + side * radius * 0.1f * part2;
        mTextPaint.setColor(mData.getValueTextColor());
        canvas.drawLine(cx + radius * cos, cy + radius * sin, x1, y1, mTextPaint);
        canvas.drawLine(x1, y1, x2, y1, mTextPaint);
        mTextPaint.setTextAlign(side > 0f ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(valueText(entry), x2 + side * dp(2f),
                y1 - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
    }

    private String valueText(PieEntry entry) {
        String value = String.format(Locale.US, "%.1f", entry.getValue());
        // Label and value are joined into one string drawn in the value colour, whereas
        // MPAndroidChart draws entry labels and values as separate texts with their own colours
        // and positions.
        if (mDrawEntryLabels && entry.getLabel() != null) {
            return entry.getLabel() + " " + value;
        }
        return value;
    }

    /** One centred row of colour circles and labels along the bottom; returns the bottom left for the pie. */
    private float drawLegend(Canvas canvas, PieDataSet dataSet, float left, float right, float bottom) {
        // The legend here is always one row of circles centred at the bottom, and its height is
        // taken from the pie's box. MPAndroidChart's Legend instead follows its form, alignment
        // and orientation settings.
        float form = dp(LEGEND_FORM_SIZE_DP);
        float space = dp(LEGEND_SPACE_DP);
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float rowWidth = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            String label = dataSet.getEntryForIndex(i).getLabel();
            rowWidth += form + space + (label != null ? mTextPaint.measureText(label) : 0f) + (i > 0 ? 2f * space : 0f);
        }
        float rowHeight = Math.max(form, mTextPaint.getTextSize()) + 2f * space;
        float y = bottom - rowHeight / 2f;
        float x = (left + right - rowWidth) / 2f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            String label = dataSet.getEntryForIndex(i).getLabel();
            mSlicePaint.setColor(dataSet.getColor(i));
            canvas.drawCircle(x + form / 2f, y, form / 2f, mSlicePaint);
            x += form + space;
            if (label != null) {
                mTextPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
                x += mTextPaint.measureText(label);
            }
            x += 2f * space;
        }
        return bottom - rowHeight;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
