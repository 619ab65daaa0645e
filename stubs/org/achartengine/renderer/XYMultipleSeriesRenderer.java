/* Stand-in for the achartengine chart library (not served by any registry): the settings of one chart, with one y axis per scale. */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A holder of public fields whose setters only store values; unlike achartengine's renderer, it
 * has no constructor without arguments, so callers must give the number of scales, and it has no
 * getters.
 */
public class XYMultipleSeriesRenderer {
	public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
	public float axisTitleTextSize = 12;
	public float labelsTextSize = 10;
	public int xLabelsColor = 0xffaaaaaa;
	public int marginsColor;
	public int backgroundColor;
	public boolean applyBackgroundColor;
	public int axesColor = 0xffaaaaaa;
	public boolean showGridX;
	public boolean showGridY;
	public boolean showCustomTextGridX;
	public boolean showCustomTextGridY;
	public boolean clickEnabled;
	public boolean zoomXEnabled;
	public boolean zoomYEnabled;
	public boolean panXEnabled;
	public boolean panYEnabled;
	public double[] panLimits;
	public boolean externalZoomEnabled;
	public boolean showTickMarks = true;
	public boolean showLegend = true;
	public float legendTextSize = 12;
	public int legendHeight;
	public boolean fitLegend;
	public double xAxisMin = Double.NaN;
	public double xAxisMax = Double.NaN;
	public boolean preferXTextLabels;
	public final Map<Double, String> xTextLabels = new LinkedHashMap<>();
	public int xLabels = 5;
	public int[] margins = { 20, 30, 10, 20 };
	// Per scale (y axis)
	public final int[] yLabelsColor;
	public final Paint.Align[] yLabelsAlign;
	public final Paint.Align[] yAxisAlign;
	public final int[] gridColor;
	public final float[] yLabelsPadding;
	public final double[] yAxisMin;
	public final double[] yAxisMax;
	public final int[] yLabels;
	public final List<Map<Double, String>> yTextLabels = new ArrayList<>();

	public XYMultipleSeriesRenderer(int scales) {
		yLabelsColor = new int[scales];
		yLabelsAlign = new Paint.Align[scales];
		yAxisAlign = new Paint.Align[scales];
		gridColor = new int[scales];
		yLabelsPadding = new float[scales];
		yAxisMin = new double[scales];
		yAxisMax = new double[scales];
		yLabels = new int[scales];
		for (int i = 0; i < scales; i++) {
			yLabelsColor[i] = 0xffaaaaaa;
			yLabelsAlign[i] = Paint.Align.CENTER;
			yAxisAlign[i] = Paint.Align.LEFT;
			gridColor[i] = 0x33c8c8c8;
			yAxisMin[i] = Double.NaN;
			yAxisMax[i] = Double.NaN;
			yLabels[i] = 5;
			yTextLabels.add(new LinkedHashMap<Double, String>());
		}
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) { seriesRenderers.add(renderer); }
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public void setXLabelsColor(int color) { xLabelsColor = color; }
	public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
	public void setYLabelsAlign(Paint.Align align) { setYLabelsAlign(align, 0); }
	public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign[scale] = align; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public void setAxesColor(int color) { axesColor = color; }
	public void setGridColor(int color) { setGridColor(color, 0); }
	public void setGridColor(int color, int scale) { gridColor[scale] = color; }
	public void setShowGrid(boolean show) { showGridX = show; showGridY = show; }
	public void setShowGridX(boolean show) { showGridX = show; }
	public void setShowGridY(boolean show) { showGridY = show; }
	public void setShowCustomTextGridX(boolean show) { showCustomTextGridX = show; }
	public void setShowCustomTextGridY(boolean show) { showCustomTextGridY = show; }
	public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
	public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }
	public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
	public void setPanLimits(double[] limits) { panLimits = limits; }
	public void setExternalZoomEnabled(boolean enabled) { externalZoomEnabled = enabled; }
	public void setYLabelsPadding(float padding) { setYLabelsPadding(padding, 0); }
	public void setYLabelsPadding(float padding, int scale) { yLabelsPadding[scale] = padding; }
	public void setShowTickMarks(boolean show) { showTickMarks = show; }
	public void setShowLegend(boolean show) { showLegend = show; }
	public void setLegendTextSize(float size) { legendTextSize = size; }
	public void setLegendHeight(int height) { legendHeight = height; }
	public void setFitLegend(boolean fit) { fitLegend = fit; }
	public void setXAxisMin(double min) { xAxisMin = min; }
	public void setXAxisMax(double max) { xAxisMax = max; }
	public void setYAxisMin(double min) { setYAxisMin(min, 0); }
	public void setYAxisMin(double min, int scale) { yAxisMin[scale] = min; }
	public void setYAxisMax(double max) { setYAxisMax(max, 0); }
	public void setYAxisMax(double max, int scale) { yAxisMax[scale] = max; }
	public void setPreferXTextLabels(boolean prefer) { preferXTextLabels = prefer; }
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public void addYTextLabel(double y, String text) { addYTextLabel(y, text, 0); }
	public void addYTextLabel(double y, String text, int scale) { yTextLabels.get(scale).put(y, text); }
	public void setYLabels(int count) { setYLabels(count, 0); }
	public void setYLabels(int count, int scale) { yLabels[scale] = count; }
	public void setYAxisAlign(Paint.Align align, int scale) { yAxisAlign[scale] = align; }
	public void setMargins(int[] values) { margins = values; }
	public void setXLabels(int count) { xLabels = count; }
}
