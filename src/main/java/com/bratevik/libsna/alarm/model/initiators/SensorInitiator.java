/*
 * Initiator with code 2 whose data wraps a sensor address, so an invalid address fails
 * construction of the initiator itself.
 */
package com.bratevik.libsna.alarm.model.initiators;

import android.text.TextUtils;

public final class SensorInitiator extends AbsInitiator {

    public SensorInitiator(String address) {
        super(2);
        this.data = new SensorInitiatorData(address);
    }

    public static class SensorInitiatorData {
        public final String address;

        public SensorInitiatorData(String address) {
            // TextUtils.isEmpty is true for null as well as "", so both throw
            // IllegalArgumentException here.
            if (TextUtils.isEmpty(address))
                throw new IllegalArgumentException("Sensor address can not be empty!");
            this.address = address;
        }
    }
}
