package com.bratevik.cpm.lib.model.careplan;

import android.support.annotation.StringDef;

public class Timing {
    @StringDef({
            TYPE_LIST,
            TYPE_LOOP
    })
    @interface TimingType{}

    public static final String TYPE_LIST = "list";
    public static final String TYPE_LOOP = "loop";

    /**
     * Lint limits type to the listed constants. The actual schedule logic lives in the subclass
     * held in data.
     */
    public @TimingType String type;


    public TimingValueBase data;

    /**
     * We have to look into all hours and select some of them that less then now, more then lastExecute time and
     * check that step "on some place"
     */
    public boolean isNeedToExecute(long lastExecuteMillis, long nowMillis){
        // With no data, the step never runs. Otherwise the TimingValueBase subclass in data
        // decides.
        return data != null && data.isNeedToExecute(lastExecuteMillis, nowMillis);
    }

}
