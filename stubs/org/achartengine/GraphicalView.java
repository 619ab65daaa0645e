/*
 * Stand-in for the achartengine chart library (not served by any registry): a view that draws the
 * series of a dataset as lines with their points on a plain time axis, in the renderer's settings,
 * with the series titles as the legend.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Draws only the background, the two axes, the x labels, each series as points with an optional
 * line and optional values, and a row of legend titles; unlike achartengine's GraphicalView, it
 * draws no grid, y-axis labels, tick marks or axis titles and handles no touch zoom, pan or click,
 * whatever the renderer asks for.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final SimpleDateFormat mFormat;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mLeft, mTop, mRight, mBottom;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mFormat = new SimpleDateFormat(format != null ? format : "MM/dd HH:mm");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = mRenderer;
		int[] m = r.margins;
		mLeft = m[1];
		mTop = m[0];
		mRight = getWidth() - m[3];
		mBottom = getHeight() - m[2];
		if (r.applyBackgroundColor) {
			canvas.drawColor(r.marginsColor);
			mPaint.setColor(r.backgroundColor);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
		}
		TimeSeries[] all = mDataset.getSeries();
		double xMin = r.xAxisMin, xMax = r.xAxisMax;
		for (TimeSeries s : all) {
			for (int i = 0; i < s.getItemCount(); i++) {
				xMin = Double.isNaN(r.xAxisMin) ? Math.min(nanTo(xMin, s.getX(i)), s.getX(i)) : xMin;
				xMax = Double.isNaN(r.xAxisMax) ? Math.max(nanTo(xMax, s.getX(i)), s.getX(i)) : xMax;
			}
		}
		mPaint.setColor(r.axesColor);
		mPaint.setStrokeWidth(1);
		canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
		canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
		mPaint.setTextSize(r.labelsTextSize);
		mPaint.setColor(r.xLabelsColor);
		mPaint.setTextAlign(Paint.Align.CENTER);
		if (r.preferXTextLabels && !r.xTextLabels.isEmpty()) {
			for (Map.Entry<Double, String> label : r.xTextLabels.entrySet()) {
				canvas.drawText(label.getValue().split("\n")[0], toX(label.getKey(), xMin, xMax),
						mBottom + r.labelsTextSize, mPaint);
			}
		} else if (!Double.isNaN(xMin)) {
			for (int i = 0; i <= r.xLabels; i++) {
				double x = xMin + (xMax - xMin) * i / Math.max(1, r.xLabels);
				canvas.drawText(mFormat.format(new Date((long) x)), toX(x, xMin, xMax),
						mBottom + r.labelsTextSize, mPaint);
			}
		}
		float legendX = mLeft;
		for (int i = 0; i < all.length; i++) {
			XYSeriesRenderer sr = r.seriesRenderers.get(i % r.seriesRenderers.size());
			drawSeries(canvas, all[i], sr, xMin, xMax);
			if (r.showLegend) {
				mPaint.setColor(sr.color);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(r.legendTextSize);
				mPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(all[i].getTitle(), legendX, getHeight() - r.legendTextSize / 2, mPaint);
				legendX += mPaint.measureText(all[i].getTitle()) + r.legendTextSize;
			}
		}
	}

	/**
	 * Each series gets its own y range when its scale has no bounds set, so two series on one
	 * scale can be stretched differently; achartengine uses one range per scale, shared by all the
	 * series on that scale.
	 */
	private void drawSeries(Canvas canvas, TimeSeries s, XYSeriesRenderer sr, double xMin, double xMax) {
		int scale = Math.min(s.getScaleNumber(), mRenderer.yAxisMin.length - 1);
		double yMin = mRenderer.yAxisMin[scale], yMax = mRenderer.yAxisMax[scale];
		for (int i = 0; i < s.getItemCount(); i++) {
			yMin = Double.isNaN(mRenderer.yAxisMin[scale]) ? Math.min(nanTo(yMin, s.getY(i)), s.getY(i)) : yMin;
			yMax = Double.isNaN(mRenderer.yAxisMax[scale]) ? Math.max(nanTo(yMax, s.getY(i)), s.getY(i)) : yMax;
		}
		mPaint.setColor(sr.color);
		mPaint.setStrokeWidth(sr.lineWidth);
		Path line = new Path();
		for (int i = 0; i < s.getItemCount(); i++) {
			float x = toX(s.getX(i), xMin, xMax);
			float y = mBottom - (float) ((s.getY(i) - yMin) / (yMax > yMin ? yMax - yMin : 1)
					* (mBottom - mTop));
			if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
			mPaint.setStyle(Paint.Style.FILL);
			if (sr.pointStyle == PointStyle.TRIANGLE) {
				Path triangle = new Path();
				triangle.moveTo(x, y - sr.pointSize);
				triangle.lineTo(x - sr.pointSize, y + sr.pointSize);
				triangle.lineTo(x + sr.pointSize, y + sr.pointSize);
				triangle.close();
				canvas.drawPath(triangle, mPaint);
			} else {
				canvas.drawCircle(x, y, sr.pointSize, mPaint);
			}
			if (sr.displayChartValues && sr.chartValuesFormat != null) {
				mPaint.setTextSize(sr.chartValuesTextSize);
				canvas.drawText(sr.chartValuesFormat.format(s.getY(i)), x, y - sr.pointSize * 2, mPaint);
			}
		}
		if (sr.chartLine) {
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(line, mPaint);
		}
	}

	private float toX(double x, double xMin, double xMax) {
		return mLeft + (float) ((x - xMin) / (xMax > xMin ? xMax - xMin : 1) * (mRight - mLeft));
	}

	private static double nanTo(double value, double fallback) {
		return Double.isNaN(value) ? fallback : value;
	}
}
