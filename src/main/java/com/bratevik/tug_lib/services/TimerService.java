package com.bratevik.tug_lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service for count time
 */
public class TimerService extends Service {

    /**
     * Interface for comunication with activity
     */
    public interface TimerListener{
        /**
         * called on timer tick
         * @param difference current passed time
         */
        void tick(long difference);

        /**
         * called at the start of timer
         */
        void onStart();

        /**
         * called at the end of timer
         */
        void onStop();
    }

    /**
     * Binder for allow operate service from activity
     */
    public class TimerBinder extends Binder {

        /**
         * is timer started
         * @return is timer started
         */
        public boolean isStarted(){
            return TimerService.this.isStarted();
        }

        /**
         * start the timer
         */
        public void start(){
            TimerService.this.start();
        }

        /**
         * stop the timer
         */
        public void stop(){
            TimerService.this.stop();
        }

        /**
         * add listener to service
         * @param listener timer listener
         */
        public void registerListener(TimerListener listener){
            // Only one listener is kept, and registering replaces the previous one. It is held
            // weakly so the service does not keep a finished activity alive.
            mListener = new WeakReference<>(listener);
        }

        /**
         * remove listener
         * @param listener timer listener
         */
        public void unregisterListener(TimerListener listener){
            // Clears the listener whichever argument is passed.
            mListener = null;
        }

    }

    // is timer currently started
    private AtomicBoolean isStarted = new AtomicBoolean();

    // Executor for mTickRunnable
    private ScheduledExecutorService mExecutor;

    // Listener for notify about change of state
    private WeakReference<TimerListener> mListener;

    // time at the moment when the timer started
    private long mStartTime;

    /**
     * Runs on the executor thread, not the main thread, so listeners must post UI work themselves.
     */
    private Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            notifyTick();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind. All binders share this service's state.
        return new TimerBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops ticking when the service is destroyed.
        if(mExecutor != null) mExecutor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("start")){
            // A repeated "start" while running is ignored, so mStartTime is kept and no second
            // executor is created.
            if(!isStarted()){
                isStarted.set(true);
                // elapsedRealtime is monotonic and includes deep sleep, so wall-clock changes do
                // not affect the duration.
                mStartTime = SystemClock.elapsedRealtime();
                notifyStart();
                mExecutor = Executors.newSingleThreadScheduledExecutor();
                // The first tick runs at once, then every 100 ms, with at most one tick running at
                // a time on the single thread.
                mExecutor.scheduleAtFixedRate(mTickRunnable, 0, 100, TimeUnit.MILLISECONDS);
            }
        }
        else if(action.equals("stop")){
            // Cleared before notifying so the listener already sees isStarted as false.
            isStarted.set(false);
            notifyStop();
            // Cancels pending ticks; a tick already running may still reach the listener after
            // onStop.
            mExecutor.shutdownNow();
            // Ends the started state. The service stays alive while it is still bound.
            stopSelf();
        }
        // Not recreated after the process is killed, so a running timer is lost.
        return START_NOT_STICKY;
    }

    private void notifyTick(){
        if(mListener != null) {
            TimerListener listener = mListener.get();
            if (listener != null) {
                // Milliseconds since start, e.g. 12345 after 12.345 s.
                long difference = SystemClock.elapsedRealtime() - mStartTime;
                listener.tick(difference);
            }
        }
    }

    private void notifyStart(){
        if(mListener != null) {
            TimerListener listener = mListener.get();
            if (listener != null)
                listener.onStart();
        }
    }

    private void notifyStop(){
        if(mListener != null) {
            TimerListener listener = mListener.get();
            if (listener != null)
                listener.onStop();
        }
    }

    /**
     * Goes through startService so the service keeps running while unbound, and the state change
     * happens in onStartCommand.
     */
    public void start(){
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction("start");
        startService(intent);
    }

    public void stop(){
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction("stop");
        startService(intent);
    }

    public boolean isStarted(){
        return this.isStarted.get();
    }
}
