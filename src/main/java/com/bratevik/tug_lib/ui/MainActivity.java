/*
 * Times a walking test through a bound TimerService and returns the result to the calling app. The
 * service is bound in onStart and unbound in onStop, and its listener callbacks update
 * mLastDuration. All view changes are posted through mMainHandler, and the start/stop button and
 * submit state mirror whether the service timer runs. The last elapsed time in milliseconds
 * survives recreation through the saved-state bundle. Submit reports whole seconds as a Tug
 * measurement, while cancel and back stop a running timer and report a cancelled result.
 */
package com.bratevik.tug_lib.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevik.cpm.lib.BaseActivity;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.ProviderInfo;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.tug_lib.R;
import com.bratevik.tug_lib.services.TimerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

/**
 * Main activity for the Tug test
 */
public class MainActivity extends BaseActivity {

    public static final String KEY_LAST_DURATION = "key_last_duration";

    /**
     * -1 means no measurement yet; it is atomic because tick writes it from the timer's executor
     * thread while the main thread reads it.
     */
    private AtomicLong mLastDuration = new AtomicLong(-1L);
    private Button mStartStopButton;
    private TextView mTimerView;
    private TimerService.TimerBinder mBinder;
    private View mSubmitButton;
    /**
     * Created in onCreate, so it posts to the main thread's looper.
     */
    private Handler mMainHandler;

    // Connection to TimerService
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (TimerService.TimerBinder) service;
            // The service keeps only a weak reference, so this field is what keeps the listener
            // alive; each reconnect replaces the previous registration.
            mBinder.registerListener(mTimerListener);
            if(mBinder != null){
                // The timer can still be running in the started service from before this bind, so
                // the buttons are set from the service's state, not from defaults.
                if(mBinder.isStarted()){
                    mStartStopButton.setText(R.string.stop);
                    mSubmitButton.setEnabled(false);
                }
                else {
                    mStartStopButton.setText(R.string.start);
                    // Submit becomes available only once a duration has been recorded.
                    if(mLastDuration.get() != - 1)
                        mSubmitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    private Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            setDurationText();
        }
    };

    // Listen events from TimerService
    private TimerService.TimerListener mTimerListener = new TimerService.TimerListener() {
        @Override
        public void tick(long difference) {
            mLastDuration.set(difference);
            // Removing the pending runnable before posting collapses backed-up updates into one
            // redraw, which reads the newest value when it runs.
            mMainHandler.removeCallbacks(mTickRunnable);
            mMainHandler.post(mTickRunnable);
        }

        @Override
        public void onStart() {
            // Posting keeps the button changes on the main thread whatever thread calls the
            // listener.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStartStopButton.setText(R.string.stop);
                    mSubmitButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onStop() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStartStopButton.setText(R.string.start);
                    mSubmitButton.setEnabled(true);
                }
            });
        }
    };

    // start or stop timer after click on start/stop button
    private View.OnClickListener mOnStartStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before the service connects are ignored.
            if(mBinder != null){
                if(mBinder.isStarted())
                    mBinder.stop();
                else
                    mBinder.start();
            }
        }
    };

    // return to CPM application after clicking on cancel button
    private View.OnClickListener mOnCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelMeasurement();
        }
    };

    // return to CPM application after clicking on submit button
    // data from mLastDuration will send to CPM
    private View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mLastDuration.get() != -1) {
                MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
                dataHelper.putProviderInfo(new ProviderInfo("TUG"));
                List<Tug> list = new ArrayList<>();
                Timber.i("TUG value: " + mLastDuration.get() / 1000);
                // Integer division truncates, so 2500 ms is reported as 2 s; the timestamp is the
                // wall-clock time of submission.
                list.add(new Tug(System.currentTimeMillis(), "s", (mLastDuration.get() / 1000)));
                dataHelper.putTug(new ProviderMeasurements<Tug>(list));
                onResultOk(dataHelper);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tug_activity_main);
        mMainHandler = new Handler();
        mStartStopButton = (Button)findViewById(R.id.timer);
        mStartStopButton.setOnClickListener(mOnStartStopClick);
        mTimerView = (TextView)findViewById(R.id.timer_value);
        findViewById(R.id.cancel).setOnClickListener(mOnCancelClick);
        mSubmitButton = findViewById(R.id.submit);
        mSubmitButton.setOnClickListener(mOnSubmitClick);
        if(savedInstanceState != null){
            // Restored before binding so that onServiceConnected can enable submit for a finished
            // measurement.
            long lastDifference = savedInstanceState.getLong(KEY_LAST_DURATION, -1);
            mLastDuration.set(lastDifference);
            // Still shows text with no measurement: -1 / 1000 is 0 in Java, so the view shows the
            // representation of 0 s.
            setDurationText();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TimerService.class);
        // BIND_AUTO_CREATE creates the service for binding; the timer itself starts only through
        // startService in TimerService.start, which lets it keep running after unbind.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_LAST_DURATION, mLastDuration.get());
    }

    // set String representation of current value from mLastDuration to TextView
    private void setDurationText(){
        // Truncates to whole seconds, for example 1999 ms to 1.
        String stringRepresentation = Tug.getStringRepresentation(mLastDuration.get()/1000, "s");
        mTimerView.setText(stringRepresentation);
    }

    // stop timer if running and return to CPM
    private void cancelMeasurement(){
        if(mBinder != null && mBinder.isStarted()) {
            mBinder.stop();
        }
        onResultCanceled();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always goes through cancelMeasurement, which stops a
        // running timer and reports a cancelled result.
        cancelMeasurement();
    }
}
