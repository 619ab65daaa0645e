/* Stand-in for the achartengine chart library (not served by any registry): the point styles the charts use. */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, TRIANGLE
}
