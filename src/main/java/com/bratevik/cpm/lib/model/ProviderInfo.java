/*
 * Describes a data provider by model name, an optional battery level and a settable error message.
 */
package com.bratevik.cpm.lib.model;

public class ProviderInfo {

    private final String model;
    private final Integer battery;
    private String error;

    public ProviderInfo(String model) {
        this.model = model;
        this.battery = null;
    }

    public ProviderInfo(String model, int battery) {
        this.model = model;
        this.battery = battery;
    }

    public String getModel() {
        return model;
    }

    /**
     * A provider built without a battery value reports -1 here, so callers cannot tell it apart
     * from a stored -1.
     */
    public int getBattery() {
        return battery == null ? -1 : battery;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
