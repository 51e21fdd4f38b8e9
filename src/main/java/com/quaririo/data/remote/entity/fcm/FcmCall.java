package com.quaririo.data.remote.entity.fcm;

/**
 * The "call" object of a push: an incoming call (status empty) or its end (status "BYE").
 */
public class FcmCall {

    private final String cid;
    private final String status;

    FcmCall(String cid, String status) {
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
