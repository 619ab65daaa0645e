/*
 * Base for Timing data that decides whether a step is due between the last run and now.
 */
package com.bratevik.cpm.lib.model.careplan;

public abstract class TimingValueBase {
    /**
     * Typing for {@link Timing#data}
     */
    public abstract boolean isNeedToExecute(long lastExecuteMillis, long nowMillis);

}
