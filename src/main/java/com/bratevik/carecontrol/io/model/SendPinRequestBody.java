/*
 * Request body that carries a single PIN string.
 */
package com.bratevik.carecontrol.io.model;

public class SendPinRequestBody {

    private String pin;

    public SendPinRequestBody() {
    }

    public SendPinRequestBody(String pin) {
        this.pin = pin;
    }
}
