// Stand-in for MPAndroidChart's Description: the type PieChart.setDescription takes; the app only passes null, so nothing is drawn.
package com.github.mikephil.charting.components;

public class Description {
}
