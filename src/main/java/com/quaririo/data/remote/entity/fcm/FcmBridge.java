package com.quaririo.data.remote.entity.fcm;

/**
 * The "bridge" object of a push: a forwarded-call alert (status empty) or its end (status "BYE").
 */
public class FcmBridge {

    private final String cid;
    private final String status;

    FcmBridge(String cid, String status) {
        this.cid = cid;
        this.status = status;
    }

    public String getCid() {
        return cid;
    }

    public String getStatus() {
        return status;
    }
}
