package com.bratevik.cpm.lib.model.careplan;

/**
 * Empty base, so value can hold a concrete depth such as ThresholdDepthValueInt.
 */
public class ThresholdDepthValueBase {
    /**
     * Typing for {@link ThresholdDepth#value}
     */
}
