/*
 * Fetches a patient's step totals and two kinds of measurements for the span from the top of the
 * current hour one day ago up to now, and plots all three on one time chart. requestData chains
 * three CpmApi requests, each started from the previous one's success callback, and stores each
 * raw result Bundle in mSteps, mPresence or mSafety. When the last one arrives, processData parses
 * the Bundles and hands the lists to createDailyGraph. createDailyGraph builds the series and axis
 * ranges, getXAxisTextLabels makes the ten-minute x ticks, and createDailyRenderer styles each
 * series by its index before doCreateGraph draws it. The Bundles are kept in the saved state, so
 * loadDataIfNeeded can redraw from them instead of fetching again.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.lib.cpm.api.CpmApi;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A {@link DailyHistoryFragment} class is a screen that displays steps, presence and safety measurements
 * of the last day on one graph.
 */
public class DailyHistoryFragment extends MeasurementsHistoryFragment {

    /**
     * Keys under which the three raw result Bundles are kept in the saved instance state.
     */
    private static final String KEY_STEPS = "key_steps";
    private static final String KEY_PRESENCE = "key_presence";
    private static final String KEY_SAFETY = "key_safety";
    /**
     * Hour, standalone month abbreviation and day of month, each on its own line, so every hour
     * label is three lines tall; createDailyRenderer measures that height to size the bottom
     * margin.
     */
    private static final String TIME_FORMAT = "HH\nLLL\ndd";

    /**
     * Raw result Bundles of the three requests. Each stays null until its request succeeds or a
     * saved state restores it, and loadDataIfNeeded reuses them only when all three are non-null.
     */
    private Bundle mSteps;
    private Bundle mPresence;
    private Bundle mSafety;

    /**
     * Reads the three fields when it runs, not when it is posted, so it draws whatever data the
     * fragment holds at that moment.
     */
    private Runnable mDisplayDataRunnable = new Runnable() {
        @Override
        public void run() {
            // The screen may have been left before the redraw falls due
            if (getActivity() != null) {
                processData(mSteps, mPresence, mSafety);
            }
        }
    };

    /**
     * Create a DailyHistoryFragment instance with necessary parameters.
     *
     * @param patientToken Patient token.
     * @return A DailyHistoryFragment.
     */
    public static DailyHistoryFragment newInstance(String patientToken) {
        // The token is passed through the arguments Bundle, which Android keeps when it recreates
        // the fragment; constructor parameters would be lost then.
        DailyHistoryFragment fragment = new DailyHistoryFragment();
        Bundle args = new Bundle();
        args.putString("patient_token", patientToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any of the three may come back null if its request had not finished before the state was
        // saved. In that case loadDataIfNeeded requests all three again.
        if (savedInstanceState != null) {
            mSteps = savedInstanceState.getBundle(KEY_STEPS);
            mPresence = savedInstanceState.getBundle(KEY_PRESENCE);
            mSafety = savedInstanceState.getBundle(KEY_SAFETY);
        }
        // This screen stays in graph mode; nothing in this class sets the flag back.
        mGraphMode = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null Bundles are stored as null and restored as null, so partial data is never mistaken
        // for a complete set.
        outState.putBundle(KEY_STEPS, mSteps);
        outState.putBundle(KEY_PRESENCE, mPresence);
        outState.putBundle(KEY_SAFETY, mSafety);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRadioGroup.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.history_mode).setVisible(false);
    }

    @Override
    protected void loadDataIfNeeded() {
        // The redraw is posted 500 ms later on the looper of the calling thread, and the runnable
        // then checks that the fragment is still attached.
        if (mSteps != null && mPresence != null && mSafety != null) {
            // We already have data for all 3 measurements
            // Redraw it with delay
            new Handler().postDelayed(mDisplayDataRunnable, 500);
        } else {
            requestData();
        }
    }

    /**
     * Example: if it is 14:37 now, from is 14:00:00.000 on the previous day and to is 14:37 today,
     * about 24 hours 37 minutes. The hour field is not changed, only the minutes, seconds and
     * milliseconds are cleared.
     */
    protected void requestData() {
        // Construct time interval - from the start of the current hour yesterday until now
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        final long from = c.getTimeInMillis();
        final long to = System.currentTimeMillis();
        // Only the steps request gets this interval. createDailyGraph relies on ten-minute buckets
        // when it plots each bucket at its start plus ten minutes.
        final String interval = "10minutes";

        final AccountCredential credentials = CcPrefUtil.getCredentials();
        // Without credentials, or without report permission, nothing is requested and no progress
        // is shown.
        if (credentials != null && credentials.canViewReport()) {
            // The order is steps, then the request with type 8, then the one with type 9. A
            // failure at any step ends the chain, and the fields filled by earlier steps keep
            // their new values.
            mCpmApi.getStepsHistory(credentials.token, mPatientToken, interval, from, to,
                new CpmApi.OnCpmRequestResult() {
                    @Override
                    public void onSuccess(Bundle data) {
                        mSteps = data;
                        // The later requests reuse the same from and to, so all three data sets
                        // cover the same span.
                        mCpmApi.getPatientMeasurements(credentials.token, mPatientToken,
                            new int[] { 8 }, null, from, to, new CpmApi.OnCpmRequestResult() {
                                @Override
                                public void onSuccess(Bundle data) {
                                    mPresence = data;
                                    mCpmApi.getPatientMeasurements(credentials.token, mPatientToken,
                                            new int[] { 9 }, null, from, to, new CpmApi.OnCpmRequestResult() {
                                                @Override
                                                public void onSuccess(Bundle data) {
                                                    mSafety = data;
                                                    // We collect all required data
                                                    // Check if Fragment is still attached before process data
                                                    if (getActivity() != null) {
                                                        processData(mSteps, mPresence, mSafety);
                                                        hideProgress();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable t, String message) {
                                                    processHistoryRequestError(t, message);
                                                    mEmptyView.setVisibility(View.GONE);
                                                }
                                            });
                                }

                                @Override
                                public void onError(Throwable t, String message) {
                                    processHistoryRequestError(t, message);
                                    mEmptyView.setVisibility(View.GONE);
                                }
                            });
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        processHistoryRequestError(t, message);
                    }
                }
            );
            // Progress is shown as soon as the chain starts. The callbacks run later, and
            // hideProgress is called only after the final success.
            showProgress();
        }
    }

    /**
     * Process and display steps, presence and safety data.
     *
     * @param stepsBundle Steps data bundle.
     * @param presenceBundle Presence data bundle.
     * @param safetyBundle Safety data bundle.
     */
    private void processData(Bundle stepsBundle, Bundle presenceBundle, Bundle safetyBundle) {
        // Gson returns null for a null JSON string, so a missing "steps_history" counts as no
        // steps data, not as a failed check.
        final String stepsHistory = stepsBundle.getString("steps_history");
        final Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
        List<StepsSum> stepsData = gson.fromJson(stepsHistory, new TypeToken<List<StepsSum>>(){}.getType());
        if (stepsData != null) {
            // A failed check finishes the hosting activity, so the whole screen closes and no
            // graph is drawn.
            if (!checkSteps(stepsData)) {
                hideProgress();
                getActivity().finish();
                return;
            }
        }

        // If the helper returns no presence provider, presenceData stays null, and later only a
        // toast reports the missing data.
        final MeasurementsDataHelper presenceHelper = new MeasurementsDataHelper(presenceBundle);
        final ProviderMeasurements<Presence> providerPresence = presenceHelper.getPresence();
        List<Presence> presenceData = null;
        if (providerPresence != null) {
            presenceData = providerPresence.getData();
            if (!checkMeasurements(presenceData)) {
                hideProgress();
                getActivity().finish();
                return;
            }
            // Sort presence data by time, latest first
            Collections.sort(presenceData, new Comparator<Presence>() {
                @Override
                public int compare(Presence lhs, Presence rhs) {
                    // Uses the last time when it is set, otherwise the start time. If either side
                    // has no time, the pair compares as equal. createDailyGraph re-sorts this list
                    // by start time, oldest first, so this order does not reach the chart.
                    DateTime lhsTime = lhs.getLastTime();
                    if (lhsTime == null) lhsTime = lhs.getTime();
                    DateTime rhsTime = rhs.getLastTime();
                    if (rhsTime == null) rhsTime = rhs.getTime();
                    if (lhsTime != null && rhsTime != null) {
                        if (lhsTime.isAfter(rhsTime)) {
                            return -1;
                        } else if (lhsTime.isBefore(rhsTime)) {
                            return 1;
                        }
                    }
                    return 0;
                }
            });
        }

        final MeasurementsDataHelper safetyHelper = new MeasurementsDataHelper(safetyBundle);
        final ProviderMeasurements<Safety> providerSafety = safetyHelper.getSafety();
        List<Safety> safetyData = null;
        if (providerSafety != null) {
            safetyData = providerSafety.getData();
            if (!checkMeasurements(safetyData)) {
                hideProgress();
                getActivity().finish();
                return;
            }
        }

        // The empty view shows only when all three lists are null. Otherwise the graph is drawn,
        // and a toast appears for each missing kind.
        if (stepsData == null && presenceData == null && safetyData == null) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            createDailyGraph(stepsData, presenceData, safetyData);

            if (stepsData == null) {
                Utils.showInUIThread(R.string.msg_no_steps_data, Toast.LENGTH_SHORT);
            }
            if (presenceData == null) {
                Utils.showInUIThread(R.string.msg_no_presence_data, Toast.LENGTH_SHORT);
            }
            if (safetyData == null) {
                Utils.showInUIThread(R.string.msg_no_safety_data, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Puts all data into one dataset. It tracks the overall time range and the steps range, and
     * gives each distinct location a row number in the order first seen, presence before safety.
     * Steps use the left axis (scale 0); presence and safety points use scale 1, where the rows
     * become location labels on the right axis.
     */
    private void createDailyGraph(final List<StepsSum> stepsData, List<Presence> presenceData, List<Safety> safetyData) {
        XYMultipleSeriesDataset stepsGraph = new XYMultipleSeriesDataset();
        long minTime = Long.MAX_VALUE;
        long maxTime = Long.MIN_VALUE;
        int minSteps = Integer.MAX_VALUE;
        int maxSteps = Integer.MIN_VALUE;
        // Maps a location name to its row number 0, 1, 2 and so on. Later an entry with an empty
        // name is added to mark the bottom of the location axis.
        final HashMap<String, Double> yTextLabelLevels = new HashMap<>();
        int rowsCount = 0;
        final List<DateTime> times = new ArrayList<>();
        // Taken from the first presence record, otherwise from the first safety record. If it
        // stays null, the Joda calls below use the default time zone.
        DateTimeZone timeZone = null;

        // Series order sets the styling in createDailyRenderer. Index 0 gets the steps style,
        // index 1 the presence style, and later indexes get triangles. The steps series is there
        // even without steps, so presence keeps index 1 and the location axis.
        final TimeSeries stepsSeries = new TimeSeries("Steps by 10 minutes");
        stepsGraph.addSeries(stepsSeries);
        if (stepsData != null) {
            // Display steps from first to last
            Collections.sort(stepsData, new Comparator<StepsSum>() {
                @Override
                public int compare(StepsSum lhs, StepsSum rhs) {
                    return lhs.from.compareTo(rhs.from);
                }
            });
            for (StepsSum stepsSum : stepsData) {
                // Each bucket is plotted at its end. A bucket starting at 13:20 is drawn at 13:30.
                org.joda.time.DateTime time = stepsSum.from.plusMinutes(10);
                times.add(time);
                long seconds = time.getMillis();
                if (minTime > seconds) minTime = seconds;
                if (maxTime < seconds) maxTime = seconds;
                // The time and steps ranges include every bucket, but only buckets with a last
                // measurement are added as points.
                if (minSteps > stepsSum.sum) minSteps = stepsSum.sum;
                if (maxSteps < stepsSum.sum) maxSteps = stepsSum.sum;
                if (stepsSum.lastMeasurement != null ){
                    stepsSeries.add(time.toDate(), stepsSum.sum);
                }
            }
        }
        // Without steps buckets the steps axis spans 0..0, as for a day without steps
        if (minSteps > maxSteps) {
            minSteps = 0;
            maxSteps = 0;
        }

        if (presenceData != null) {
            Collections.sort(presenceData, new Comparator<Presence>() {
                @Override
                public int compare(Presence lhs, Presence rhs) {
                    return lhs.getTime().compareTo(rhs.getTime());
                }
            });
            if (timeZone == null && presenceData.size() > 0) {
                timeZone = presenceData.get(0).getTime().getZone();
            }
            // Scale number 1 places presence points on the second y axis, the location axis.
            final TimeSeries series = new TimeSeries("Presence", 1);
            for (Presence presence : presenceData) {
                DateTime time = presence.getTime();
                times.add(time.withZone(timeZone));
                long millis = time.getMillis();
                if (minTime > millis) minTime = millis;
                if (maxTime < millis) maxTime = millis;
                final String location = presence.getLocation();
                // Example: locations A, B, A, C get rows 0, 1, 0, 2.
                if (!yTextLabelLevels.containsKey(location)) {
                    yTextLabelLevels.put(location, (double) rowsCount++);
                }
                DateTime lastTime = presence.getLastTime();
                // A point's x value is its last time when set, while the time range above is taken
                // from its start time.
                series.add(lastTime != null ? lastTime.toDate() : presence.getTime().toDate(), yTextLabelLevels.get(presence.getLocation()));
            }
            stepsGraph.addSeries(series);
        }

        if (safetyData != null) {
            Collections.sort(safetyData, new Comparator<Safety>() {
                @Override
                public int compare(Safety lhs, Safety rhs) {
                    return lhs.getTime().compareTo(rhs.getTime());
                }
            });
            if (timeZone == null && safetyData.size() > 0) {
                timeZone = safetyData.get(0).getTime().getZone();
            }
            // Objects are numbered from 1 across all locations. Example: an object numbered 3 at
            // row 2 is drawn at 2 - 0.05 × 3 = 1.85.
            int objectsCount = 1;
            final HashMap<String, Double> objects = new HashMap<>();
            final HashMap<String, TimeSeries> series = new HashMap<>();
            for (Safety safety : safetyData) {
                DateTime time = safety.getTime();
                times.add(time.withZone(timeZone));
                long millis = time.getMillis();
                if (minTime > millis) minTime = millis;
                if (maxTime < millis) maxTime = millis;
                final String location = safety.getLocation();
                if (!yTextLabelLevels.containsKey(location)) {
                    yTextLabelLevels.put(location, (double) rowsCount++);
                }
                // A null object uses "" for the offset. The series key below concatenates
                // getObject() directly, so there a null object becomes the text "null".
                final String object = safety.getObject() == null ? "" : safety.getObject();
                if (!objects.containsKey(object)) {
                    objects.put(object, (double) objectsCount++);
                }
                // Shift each object slightly below its location level
                final double value = yTextLabelLevels.get(safety.getLocation()) + (-0.05) * objects.get(object);
                // Each location:object pair gets its own series, so each gets its own color and
                // index, which is at least 2, giving triangle points.
                String key = safety.getLocation() + ":" + safety.getObject();
                TimeSeries objectSeries = series.get(key);
                if (objectSeries != null) {
                    objectSeries.add(time.toDate(), value);
                } else {
                    objectSeries = new TimeSeries(key, 1);
                    objectSeries.add(time.toDate(), value);
                    series.put(key, objectSeries);
                }
            }
            // HashMap iteration order is unspecified, so the order of the safety series, and with
            // it their colors, does not follow the data order.
            for (Map.Entry<String, TimeSeries> entry : series.entrySet()) {
                stepsGraph.addSeries(entry.getValue());
            }
        }

        // Example: three rows give levels 0 to 2, and then -0.5 to 2 after the padding below. A
        // single row gives 0 to 0, widened here to -1 to 1, and then -1.5 to 1.
        float minLocationLevel = 0;
        float maxLocationLevel = rowsCount - 1;
        if (maxLocationLevel == 0) {
            minLocationLevel = -1;
            maxLocationLevel = 1;
        }

        minLocationLevel -= 0.5;
        // createDailyRenderer counts this empty-named entry in the number of y labels but skips it
        // when it adds text labels.
        yTextLabelLevels.put("", (double) minLocationLevel);

        // One color per series, by index, so colors line up with the series renderers built in
        // createDailyRenderer.
        final int[] colors = new int[stepsGraph.getSeries().length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = getGraphColor(i);
        }

        // Round the time range to whole hours
        minTime = new DateTime(minTime, timeZone).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0).getMillis();
        // The end is rounded down and then moved one hour later. Both 14:37 and 14:00 become
        // 15:00.
        maxTime = new DateTime(maxTime, timeZone).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0).plusHours(1).getMillis();
        final HashMap<Double, String> xTextLabels = getXAxisTextLabels(timeZone, minTime, maxTime);
        final XYMultipleSeriesRenderer renderer = createDailyRenderer(colors, minTime, maxTime, minSteps, maxSteps, minLocationLevel, maxLocationLevel, yTextLabelLevels, xTextLabels, true);
        doCreateGraph(renderer, stepsGraph);
    }

    /**
     * Builds one series renderer per color, so index i styles series i. It then sets the axes, pan
     * limits and margins. Margins grow to fit the measured x labels, the legend, and the widest
     * location name on the right axis.
     */
    @NonNull
    private XYMultipleSeriesRenderer createDailyRenderer(
            int[] colors, long minTime, long maxTime, float minSteps, float maxSteps,
            float minLocationLevel, float maxLocationLevel,
            HashMap<String, Double> yTextLabelLevels, HashMap<Double, String> xTextLabels,
            boolean displayLegend) {
        final XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(colors.length);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float textSize16sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, metrics);

        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics));
            r.setColor(color);
            r.setDisplayBoundingPoints(true);
            r.setPointStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics));
            r.setChartValuesTextSize(textSize16sp);
            r.setChartValuesFormat(new DecimalFormat("##.##"));

            // Index 0, the steps series, is a line with value labels. Index 1, presence, shows
            // dots with no line. All higher indexes, the safety series, show larger triangles with
            // no line.
            switch (i) {
                default:
                    r.setPointStyle(PointStyle.TRIANGLE);
                    r.setDisplayChartValues(false);
                    r.displayChartLine(false);
                    r.setPointSize(7);
                    break;
                case 0:
                    r.setPointStyle(PointStyle.CIRCLE);
                    r.setDisplayChartValues(true);
                    r.setPointSize(3);
                    break;
                case 1:
                    r.setPointStyle(PointStyle.CIRCLE);
                    r.setDisplayChartValues(false);
                    r.displayChartLine(false);
                    r.setPointSize(3);
                    break;
            }

            mRenderer.addSeriesRenderer(r);
        }

        float textSize10sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, metrics);

        mRenderer.setAxisTitleTextSize(textSize10sp);

        mRenderer.setLabelsTextSize(textSize10sp);

        mRenderer.setXLabelsColor(Color.BLACK);

        mRenderer.setYLabelsColor(0, GRAPH_COLORS[0]);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        int backgroundColor = 0xFFEEEEEE;
        mRenderer.setMarginsColor(backgroundColor);
        mRenderer.setBackgroundColor(backgroundColor);

        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setGridColor(0xFFAAAAAA);
        mRenderer.setShowGridX(true);
        mRenderer.setShowGridY(false);

        mRenderer.setShowCustomTextGridX(true);
        mRenderer.setShowCustomTextGridY(false);

        mRenderer.setClickEnabled(false);
        // Zooming and panning work only along the time axis.
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setPanEnabled(true, false);

        long label10mMillis = 10 * 60 * 1000;

        // Adds ten minutes on each side, so points at the first or last tick are not drawn on the
        // edge.
        long maxTimeWithStep = maxTime + label10mMillis;
        long minTimeWithStep = minTime - label10mMillis;
        // The y pan limits use only the steps range.
        mRenderer.setPanLimits(new double[]{
                minTimeWithStep, maxTimeWithStep,
                minSteps, maxSteps
        });

        float yLabels0Padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics);
        mRenderer.setYLabelsPadding(yLabels0Padding, 0);
        mRenderer.setShowTickMarks(true);

        mRenderer.setShowLegend(displayLegend);
        if (displayLegend) {
            mRenderer.setLegendTextSize(textSize16sp);
            Paint legendTextPaint = new Paint();
            legendTextPaint.setTextSize(textSize16sp);
            Rect textBounds = new Rect();
            // The legend height is the pixel height of "A" at 16sp.
            legendTextPaint.getTextBounds("A", 0, 1, textBounds);
            int legendHeight = textBounds.height();
            mRenderer.setLegendHeight(legendHeight);
        }
        mRenderer.setFitLegend(true);

        mRenderer.setXAxisMin(minTimeWithStep);
        mRenderer.setXAxisMax(maxTimeWithStep);
        // Example: steps 0 to 200 give a steps axis from -10 to 220. With a 0 to 0 range, both
        // ends stay 0.
        mRenderer.setYAxisMin(minSteps - (maxSteps - minSteps) / 20);
        mRenderer.setYAxisMax(maxSteps + (maxSteps - minSteps) / 10);
        mRenderer.setPreferXTextLabels(true);

        // Defaults to 20dp. If any x label is non-empty, this is replaced by the tallest label's
        // height plus 10dp spacing.
        int marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics);
        // Set axis X ticks values, and find height of the longest labels
        if (xTextLabels != null) {
            float xLabelsMaxHeight = -1;
            float xAxisLabelsSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
            Paint paint = new Paint();
            paint.setTextSize(textSize10sp);
            TextPaint textPaint = new TextPaint(paint);
            for (Map.Entry<Double, String> entry : xTextLabels.entrySet()) {
                final String xLabel = entry.getValue();
                mRenderer.addXTextLabel(entry.getKey(), xLabel);
                if (!TextUtils.isEmpty(xLabel)) {
                    // The width Integer.MAX_VALUE stops any wrapping, so the height comes only
                    // from the line breaks in TIME_FORMAT.
                    StaticLayout layout = new StaticLayout(xLabel, textPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                    int height = layout.getHeight();
                    if (xLabelsMaxHeight < 0 || height > xLabelsMaxHeight) {
                        xLabelsMaxHeight = height;
                    }
                }
            }
            if (xLabelsMaxHeight >= 0) {
                marginBottom = (int)(xLabelsMaxHeight + xAxisLabelsSpacing);
            }
        }

        int marginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics);

        // Runs only when there is more than one series, so scale 1 has data. Scale 1 then gets a
        // right-hand axis with the location names.
        if (colors.length > 1) {
            mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
            mRenderer.setYLabelsColor(1, GRAPH_COLORS[1]);
            mRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
            mRenderer.setGridColor(0xFFAAAAAA, 1);
            mRenderer.setYLabelsPadding(-yLabels0Padding, 1);

            // Example: levels -0.5 to 2 span 2.5, giving an axis from -0.625 to 2.25.
            mRenderer.setYAxisMin(minLocationLevel - (maxLocationLevel - minLocationLevel) / 20, 1);
            mRenderer.setYAxisMax(maxLocationLevel + (maxLocationLevel - minLocationLevel) / 10, 1);

            if (yTextLabelLevels != null) {
                // The count includes the empty-named bottom entry.
                mRenderer.setYLabels(yTextLabelLevels.size(), 1);
                int yLabelsMaxWidth = -1;
                float yAxisLabelsSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
                Paint paint = new Paint();
                paint.setTextSize(textSize10sp);
                Rect textBounds = new Rect();
                for (Map.Entry<String, Double> entry : yTextLabelLevels.entrySet()) {
                    final String yLabel = entry.getKey();
                    if (!TextUtils.isEmpty(yLabel)) {
                        mRenderer.addYTextLabel(entry.getValue(), yLabel, 1);
                        paint.getTextBounds(yLabel, 0, yLabel.length(), textBounds);
                        int width = textBounds.width();
                        if (yLabelsMaxWidth < 0 || width > yLabelsMaxWidth) {
                            yLabelsMaxWidth = width;
                        }
                    }
                }
                if (yLabelsMaxWidth >= 0) {
                    // Widens the right margin to fit the widest location name, plus the label
                    // padding and spacing.
                    marginRight = (int)(yLabelsMaxWidth + yLabels0Padding + yAxisLabelsSpacing);
                }
            }
        }

        if (displayLegend) {
            // Extra 10dp below the x labels to make room for the legend.
            marginBottom += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
        }
        // achartengine reads the margins as top, left, bottom, right.
        mRenderer.setMargins(new int[] {
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, metrics),
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics),
            marginBottom,
            marginRight,
        });
        return mRenderer;
    }
    
    /**
     * Get formatted date&time labels per 10 minutes
     * @param zone Time zone
     * @param minTime Minimal time
     * @param maxTime Maximum time
     * @return A HashMap with labels
     */
    protected HashMap<Double, String> getXAxisTextLabels(DateTimeZone zone, long minTime, long maxTime) {
        List<DateTime> times = new ArrayList<>();
        DateTime dateTime = new DateTime(minTime, zone).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
        times.add(dateTime);
        do {
            dateTime = dateTime.plusMinutes(10);
            times.add(dateTime);
        } while (dateTime.isBefore(maxTime));

        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        HashMap<Double, String> labels = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            builder.setLength(0);
            DateTime time = times.get(i);
            final long millis = time.getMillis();
            if (time.getMinuteOfHour() == 0) {
                // Label only whole hours, with month name and day of month
                builder.append(format.format(time.withZoneRetainFields(null).toDate()));
            }
            // Keys are the tick instants in milliseconds. Empty strings are still added as labels,
            // but createDailyRenderer skips them when it measures label heights.
            labels.put((double)millis, builder.toString());
        }
        return labels;
    }
}
