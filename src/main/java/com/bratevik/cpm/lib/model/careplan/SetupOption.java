/*
 * Pairs a setup option type, whose only declared value is "day-night", with its values held as a
 * SetupOptionValueBase.
 */
package com.bratevik.cpm.lib.model.careplan;

import android.support.annotation.StringDef;

public class SetupOption {

    @StringDef({
            SetupOption.TYPE_DAY_NIGHT
    })
    @interface SetupOptionType {
    }
    public static final String TYPE_DAY_NIGHT = "day-night";

    public @SetupOptionType String type;
    public SetupOptionValueBase values;
}
