package com.quaririo.data.remote.entity.fcm;

import org.json.JSONObject;

/**
 * The push's "msg" JSON, reduced to what the FCM entry point needs: the kind of push (taken from
 * which object the JSON holds, checked in the order Fcm.handleReceive checks them), that object,
 * and the "aps" part with the alert text.
 */
public class FcmResponse {

    /** No object this class reads, or the JSON did not parse. */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BRIDGE = 1;
    public static final int TYPE_CALL = 2;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_MTO = 6;

    private int messageType = TYPE_NONE;
    private Object fcmType;
    private Aps aps = new Aps(null);

    /**
     * Never returns null: a missing or broken JSON gives a response of TYPE_NONE with no type
     * object and an empty aps.
     */
    public static FcmResponse parseFcmData(String json) {
        FcmResponse response = new FcmResponse();
        if (json == null) {
            return response;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject apsJson = root.optJSONObject("aps");
            if (apsJson != null) {
                response.aps = new Aps(apsJson.optString("alert", null));
            }

            JSONObject obj;
            if ((obj = root.optJSONObject("msg")) != null) {
                response.messageType = TYPE_MESSAGE;
                response.fcmType = new FcmMessage();
            } else if ((obj = root.optJSONObject("call")) != null) {
                response.messageType = TYPE_CALL;
                response.fcmType = new FcmCall(obj.optString("cid", null), obj.optString("status", null));
            } else if ((obj = root.optJSONObject("bridge")) != null) {
                response.messageType = TYPE_BRIDGE;
                response.fcmType = new FcmBridge(obj.optString("cid", null), obj.optString("status", null));
            } else if (root.has("notice") || root.has("vms")) {
                // handled by Fcm only; Fcm takes these before an "mto" object
                response.messageType = TYPE_NONE;
            } else if (root.optJSONObject("mto") != null) {
                response.messageType = TYPE_MTO;
                response.fcmType = new FcmMTO();
            }
        } catch (Exception e) {
            response.messageType = TYPE_NONE;
            response.fcmType = null;
        }
        return response;
    }

    public int getMessageType() {
        return messageType;
    }

    /** FcmCall, FcmBridge, FcmMessage or FcmMTO by the message type; null for TYPE_NONE. */
    public Object getFcmType() {
        return fcmType;
    }

    public Aps getAps() {
        return aps;
    }

    public static class Aps {
        private final String alert;

        Aps(String alert) {
            this.alert = alert;
        }

        public String getAlert() {
            return alert;
        }
    }
}
