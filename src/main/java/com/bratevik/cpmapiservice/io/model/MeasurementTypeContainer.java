/*
 * One group of an upload, filled by the reader in MeasurementGsonFactory. That reader sets type
 * before data, because type decides the class of every element in data.
 */
package com.bratevik.cpmapiservice.io.model;

import com.bratevik.cpm.lib.model.BaseMeasurement;

import java.util.List;

/**
 * One group of an upload: the measurements of one type (0..14), with the therapy subtype.
 */
public class MeasurementTypeContainer {
    private int type;
    /**
     * null when the upload omits subType or sends JSON null for it.
     */
    private String subType;
    private List<BaseMeasurement> data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public List<BaseMeasurement> getData() {
        return data;
    }

    public void setData(List<BaseMeasurement> data) {
        this.data = data;
    }
}
