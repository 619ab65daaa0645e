/*
 * Integer amount for a ThresholdDepth, such as a number of measurements or days.
 */
package com.bratevik.cpm.lib.model.careplan;

public class ThresholdDepthValueInt extends ThresholdDepthValueBase {
    public int value;
}
