package com.quaririo.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snapshot of one call of the SIP stack, handed to the screens over ISipService and in the
 * "call_info" extra of CALL_CHANGED.
 */
public class SipCallSession implements Parcelable {
    public static final int INVALID_CALL_ID = -1;

    /** The INVITE session states, numbered as pjsip's pjsip_inv_state. */
    public static class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    /** The media states, numbered as pjsua's pjsua_call_media_status. */
    public static class MediaState {
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
    }

    private final int callId;
    private final int callState;
    private final int lastStatus;
    private final String lastStatusText;
    private final int mediaStatus;
    private final String remoteContact;
    private final boolean incoming;
    private final int accId;
    private final boolean secure;
    /** Wall-clock time (ms) the call was created. */
    public final long callStart;
    /** SystemClock.elapsedRealtime() at creation, then again once the call is confirmed. */
    private final long connectStart;

    public SipCallSession(int callId, int callState, int lastStatus, String lastStatusText, int mediaStatus,
            String remoteContact, boolean incoming, int accId, boolean secure, long callStart, long connectStart) {
        this.callId = callId;
        this.callState = callState;
        this.lastStatus = lastStatus;
        this.lastStatusText = lastStatusText;
        this.mediaStatus = mediaStatus;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
        this.accId = accId;
        this.secure = secure;
        this.callStart = callStart;
        this.connectStart = connectStart;
    }

    private SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        lastStatus = in.readInt();
        lastStatusText = in.readString();
        mediaStatus = in.readInt();
        remoteContact = in.readString();
        incoming = in.readInt() != 0;
        accId = in.readInt();
        secure = in.readInt() != 0;
        callStart = in.readLong();
        connectStart = in.readLong();
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getAccId() {
        return accId;
    }

    public boolean isSecure() {
        return secure;
    }

    public long getConnectStart() {
        return connectStart;
    }

    /** A call is active from its first state until it is disconnected. */
    public boolean isActive() {
        return callId != INVALID_CALL_ID && callState != InvState.NULL && callState != InvState.DISCONNECTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(lastStatus);
        dest.writeString(lastStatusText);
        dest.writeInt(mediaStatus);
        dest.writeString(remoteContact);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(accId);
        dest.writeInt(secure ? 1 : 0);
        dest.writeLong(callStart);
        dest.writeLong(connectStart);
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    @Override
    public String toString() {
        return "SipCallSession[" + callId + " state " + callState + " " + remoteContact + "]";
    }
}
