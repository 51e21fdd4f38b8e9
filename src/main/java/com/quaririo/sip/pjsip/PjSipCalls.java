package com.quaririo.sip.pjsip;

import org.pjsip.pjsua.pjsua;

/**
 * Per-call figures read from the SIP stack.
 */
public class PjSipCalls {
    /** The call's round-trip time from RTCP, in ms; 0 or less when the stack has none. */
    public static int getCallRTT(int callId) {
        if (callId < 0) {
            return -1;
        }
        return pjsua.call_get_rtt(callId);
    }

    /** A text dump of the call and its media, "" for an unknown call. */
    public static String dumpCallInfo(int callId) {
        if (callId < 0) {
            return "";
        }
        return pjsua.call_dump(callId, true, "  ");
    }
}
