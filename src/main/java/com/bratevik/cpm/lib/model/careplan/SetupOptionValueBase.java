package com.bratevik.cpm.lib.model.careplan;

/**
 * Empty base, so values can hold an option-specific subclass such as SetupOptionValueDayNight.
 */
public class SetupOptionValueBase {
    /**
     * Typing for {@link SetupOption#values}
     */
}
