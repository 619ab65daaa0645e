/*
 * Base holder for an integer initiator code plus optional data; subclasses fix the code.
 */
package com.bratevik.libsna.alarm.model.initiators;

public class AbsInitiator {
    public int initiator;
    public Object data;

    public AbsInitiator() {}

    protected AbsInitiator(int initiator) {
        this.initiator = initiator;
    }
}
