package com.bratevik.cpm.lib.model;

import java.util.List;

/**
 * The records of one category, as carried in a measurements bundle: JSON {"data":[...]}.
 */
public class ProviderMeasurements<T> {
    private List<T> data;

    public ProviderMeasurements(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
}
