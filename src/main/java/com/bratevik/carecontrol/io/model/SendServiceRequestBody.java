/*
 * Request body with one flag saying whether service is needed. The no-argument constructor leaves
 * the flag false, the Java default.
 */
package com.bratevik.carecontrol.io.model;

public class SendServiceRequestBody {

    private boolean needService;

    public SendServiceRequestBody() {

    }

    public SendServiceRequestBody(boolean needService) {
        this.needService = needService;
    }

    public boolean isNeedService() {
        return needService;
    }

    public void setNeedService(boolean needService) {
        this.needService = needService;
    }
}
