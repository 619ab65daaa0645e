/*
 * Initiator with fixed code 3 and no data attached.
 */
package com.bratevik.libsna.alarm.model.initiators;

public final class SystemInitiator extends AbsInitiator {

    public SystemInitiator() {
        super(3);
    }

}
