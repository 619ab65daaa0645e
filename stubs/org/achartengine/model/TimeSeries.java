/* Stand-in for the achartengine chart library (not served by any registry): a titled series of (time, value) points on one y scale. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
	private final String mTitle;
	private final int mScaleNumber;
	private final List<double[]> mPoints = new ArrayList<>();

	public TimeSeries(String title) {
		this(title, 0);
	}

	public TimeSeries(String title, int scaleNumber) {
		mTitle = title;
		mScaleNumber = scaleNumber;
	}

	public void add(Date x, double y) {
		mPoints.add(new double[] { x.getTime(), y });
	}

	public String getTitle() {
		return mTitle;
	}

	public int getScaleNumber() {
		return mScaleNumber;
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
