package com.bratevik.mdplib.services;

/**
 * The earlier background reader, which {@link BleBackgroundService2} replaced. Nothing starts it any
 * more, so there is never a read of its own to cancel.
 */
public class BleBackgroundService {

    public static void cancelExecution() {
    }
}
