/*
 * Initiator with fixed code 1 and no data attached.
 */
package com.bratevik.libsna.alarm.model.initiators;

public final class AppInitiator extends AbsInitiator {

    public AppInitiator() {
        super(1);
    }
}
