/*
 * The single flag sent as the service-request PUT body; the no-argument constructor leaves it
 * false.
 */
package com.bratevik.ptdplib.io.model;

public class PutServiceRequestBody {
    private boolean needService;

    public PutServiceRequestBody() {
    }

    public PutServiceRequestBody(boolean needService) {
        this.needService = needService;
    }

    public boolean isNeedService() {
        return needService;
    }

    public void setNeedService(boolean needService) {
        this.needService = needService;
    }
}
