/* Stand-in for the achartengine chart library (not served by any registry): how one series is drawn. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

/**
 * Extends nothing in this stub, unlike achartengine, where XYSeriesRenderer extends
 * SimpleSeriesRenderer.
 */
public class XYSeriesRenderer {
	public float lineWidth = 1;
	public int color = 0xff0000ff;
	public boolean displayBoundingPoints;
	public PointStyle pointStyle = PointStyle.CIRCLE;
	public float pointSize = 3;
	public boolean chartLine = true;
	public float pointStrokeWidth = 1;
	public float chartValuesTextSize = 10;
	public boolean displayChartValues;
	public NumberFormat chartValuesFormat;

	public void setLineWidth(float width) { lineWidth = width; }
	public void setColor(int value) { color = value; }
	public void setDisplayBoundingPoints(boolean display) { displayBoundingPoints = display; }
	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public void setPointSize(float size) { pointSize = size; }
	public void displayChartLine(boolean display) { chartLine = display; }
	public void setPointStrokeWidth(float width) { pointStrokeWidth = width; }
	public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
	public void setDisplayChartValues(boolean display) { displayChartValues = display; }
	public void setChartValuesFormat(NumberFormat format) { chartValuesFormat = format; }
}
