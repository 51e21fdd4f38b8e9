package com.quaririo.sip.utils;

import android.content.Context;

import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;

public class CallsUtils {
    /** The title shown for the state of a call. */
    public static String getStringCallState(SipCallSession session, Context context) {
        int resId;
        switch (session.getCallState()) {
            case SipCallSession.InvState.CALLING:
                resId = R.string.call_state_calling;
                break;
            case SipCallSession.InvState.INCOMING:
                resId = R.string.call_state_incoming;
                break;
            case SipCallSession.InvState.EARLY:
                resId = session.isIncoming() ? R.string.call_state_incoming : R.string.call_state_calling;
                break;
            case SipCallSession.InvState.CONNECTING:
                resId = R.string.call_state_connecting;
                break;
            case SipCallSession.InvState.CONFIRMED:
                resId = R.string.call_state_answer;
                break;
            default:
                resId = R.string.call_state_disconnected;
                break;
        }
        return context.getString(resId);
    }
}
