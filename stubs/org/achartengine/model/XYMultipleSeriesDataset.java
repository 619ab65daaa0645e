/* Stand-in for the achartengine chart library (not served by any registry): the series one chart shows. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<TimeSeries> mSeries = new ArrayList<>();

	public void addSeries(TimeSeries series) {
		mSeries.add(series);
	}

	public TimeSeries[] getSeries() {
		return mSeries.toArray(new TimeSeries[0]);
	}
}
