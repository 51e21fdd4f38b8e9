package com.quaririo.sip.pjsip;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.quaririo.global.ServicePrefs;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.api.SipProfile;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.service.MediaManager;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.utils.Log;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The SIP stack (pjsua) behind SipService: account 0, the calls and their sessions. Stack events
 * update the sessions and go on to SipService, which tells the app.
 */
public class PjSipService {
    private static final String THIS_FILE = "PjSipService";
    private static final int EC_TAIL_MS = 200;

    public MediaManager mediaManager;
    public PreferencesWrapper prefsWrapper;

    private final SipService service;
    private boolean created;
    private SipProfile profile;
    private int pjAccId = -1;
    /** Sessions by call id; ended ones stay until a new call starts or resetActiveCallSession. */
    private final TreeMap<Integer, SipCallSession> calls = new TreeMap<>();

    public PjSipService(SipService service) {
        this.service = service;
        prefsWrapper = new PreferencesWrapper(service);
        mediaManager = new MediaManager(service);
    }

    /** Creates the stack; the RTT of the link is measured against the given RTT server. */
    public synchronized boolean sipStart(String rttServer, int rttPort) {
        if (created) {
            return true;
        }
        if (pjsua.create() != pjsuaConstants.PJ_SUCCESS) {
            Log.e(THIS_FILE, "pjsua create failed");
            return false;
        }
        created = true;
        pjsua.setCallbackObject(new StackCallback());
        boolean ec = prefsWrapper.getPreferenceBooleanValue(PreferencesWrapper.ECHO_CANCELLATION);
        pjsua.set_ec(ec ? EC_TAIL_MS : 0, 0);
        setCodecsPriorities();
        pjsua.mobile_rtt_handler_init(rttServer, rttPort, new UARttReceiver(service));
        pjsua.detect_nat_type();
        return true;
    }

    public synchronized void sipStop() {
        if (!created) {
            return;
        }
        pjsua.call_hangup_all();
        pjsua.destroy();
        created = false;
        pjAccId = -1;
        profile = null;
        calls.clear();
        mediaManager.stopRing();
        mediaManager.unsetAudioInCall();
    }

    public synchronized boolean isCreated() {
        return created;
    }

    /** Makes p account 0, in place of the previous one; null leaves no account. */
    public synchronized int setAccount(SipProfile p, boolean register) {
        if (!created) {
            return pjsuaConstants.PJ_EINVAL;
        }
        if (pjAccId >= 0) {
            pjsua.acc_del(pjAccId);
            pjAccId = -1;
        }
        profile = p;
        if (p == null) {
            return pjsuaConstants.PJ_SUCCESS;
        }
        pjsua_acc_config cfg = new pjsua_acc_config();
        cfg.setId(p.acc_id);
        cfg.setReg_uri(p.reg_uri);
        if (p.proxies != null && p.proxies.length > 0 && p.proxies[0] != null) {
            String transport = p.transport == 3 ? ";transport=tls" : p.transport == 2 ? ";transport=tcp" : "";
            cfg.setProxy(p.proxies[0] + transport);
        }
        cfg.setRealm(p.realm);
        cfg.setUsername(p.username);
        cfg.setData(p.data);
        cfg.setReg_timeout(p.reg_timeout);
        cfg.setRegister_on_acc_add(register);
        int[] accId = new int[1];
        int status = pjsua.acc_add(cfg, 1, accId);
        if (status == pjsuaConstants.PJ_SUCCESS) {
            pjAccId = accId[0];
        } else {
            Log.e(THIS_FILE, "acc_add failed: " + status);
        }
        return status;
    }

    /** REGISTER (or withdraw the registration of) account 0. */
    public synchronized int setAccountRegistration(boolean register) {
        if (pjAccId < 0) {
            return pjsuaConstants.PJ_EINVAL;
        }
        return pjsua.acc_set_registration(pjAccId, register ? 1 : 0);
    }

    public synchronized SipProfileState getProfileState(int accountId) {
        if (accountId != 0 || profile == null || pjAccId < 0) {
            return null;
        }
        pjsua_acc_info info = pjsua.acc_get_info(pjAccId);
        if (info == null) {
            return null;
        }
        return new SipProfileState(accountId, profile.display_name, info.getStatus(), info.getStatus_text(),
                info.getExpires());
    }

    public synchronized SipCallSession[] getCalls() {
        if (calls.isEmpty()) {
            return null;
        }
        return calls.values().toArray(new SipCallSession[0]);
    }

    /** Calls a number (or SIP address) at the domain of account 0. */
    public synchronized int makeCall(String callee, int accountId) {
        if (!created || accountId != 0 || pjAccId < 0 || callee == null || callee.trim().length() == 0) {
            return pjsuaConstants.PJ_EINVAL;
        }
        String uri = callee.trim();
        if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
            if (SipUri.isPhoneNumber(uri)) {
                uri = uri.replaceAll("[\\s()\\-]", "");
            }
            uri = "sip:" + uri + (uri.contains("@") ? "" : "@" + getDomain());
        }
        int[] callId = new int[1];
        int status = pjsua.call_make_call(pjAccId, uri, callId);
        if (status == pjsuaConstants.PJ_SUCCESS) {
            dropEndedSessions();
            updateSession(callId[0]);
        } else {
            Log.e(THIS_FILE, "make call to " + uri + " failed: " + status);
        }
        return status;
    }

    /** The registrar's host (and port) of account 0. */
    private String getDomain() {
        String domain = profile.reg_uri != null ? profile.reg_uri : "";
        domain = domain.replaceFirst("^sips?:", "");
        int params = domain.indexOf(';');
        return params >= 0 ? domain.substring(0, params) : domain;
    }

    public int callAnswer(int callId, int code) {
        return pjsua.call_answer(callId, code);
    }

    /** Hangs up a call; -1 hangs up every call. */
    public int callHangup(int callId, int code) {
        if (callId == SipCallSession.INVALID_CALL_ID) {
            pjsua.call_hangup_all();
            return pjsuaConstants.PJ_SUCCESS;
        }
        return pjsua.call_hangup(callId, code);
    }

    public int callHold(int callId) {
        return pjsua.call_set_hold(callId);
    }

    public int callReinvite(int callId, boolean unhold) {
        return pjsua.call_reinvite(callId, unhold ? pjsuaConstants.PJSUA_CALL_UNHOLD : 0);
    }

    /** A re-INVITE with pjsua call flags (0: none), which offers the codecs as now prioritised. */
    public int callReinvite2(int callId, int options) {
        return pjsua.call_reinvite(callId, options);
    }

    public int callXferReplace(int callId, int destCallId, int options) {
        return pjsua.call_xfer_replaces(callId, destCallId, options);
    }

    /** Sends a dialpad key (KeyEvent code) as a DTMF digit. */
    public int sendDtmf(int callId, int keyCode) {
        String digit;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            digit = String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            digit = "*";
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            digit = "#";
        } else {
            return pjsuaConstants.PJ_EINVAL;
        }
        return pjsua.call_dial_dtmf(callId, digit);
    }

    public int sendDtmf2(int callId, String digits) {
        return pjsua.call_dial_dtmf(callId, digits);
    }

    /** Puts the stored codec (SILK, or G729) first; the other stays as the fallback. */
    public void setCodecsPriorities() {
        String codec = prefsWrapper.getMediaCodec();
        boolean g729First = "G729".equalsIgnoreCase(codec) && ServicePrefs.DIAL_CODEC_G729;
        pjsua.codec_set_priority("SILK/" + ServicePrefs.CLOCK_RATE, (short) (g729First ? 200 : 250));
        pjsua.codec_set_priority("G729/8000", (short) (ServicePrefs.DIAL_CODEC_G729 ? (g729First ? 250 : 200) : 0));
        pjsua.codec_set_priority("PCMU/8000", (short) (ServicePrefs.DIAL_CODEC_PCMU ? 100 : 0));
        pjsua.codec_set_priority("PCMA/8000", (short) (ServicePrefs.DIAL_CODEC_PCMU ? 90 : 0));
    }

    /** Forgets the calls that have ended. */
    public synchronized void resetActiveCallSession() {
        dropEndedSessions();
    }

    /** The call in progress (the active one connected last), or null. */
    public synchronized SipCallSession getActiveCallInProgress() {
        SipCallSession current = null;
        for (SipCallSession call : calls.values()) {
            if (call.isActive() && (current == null || call.getConnectStart() > current.getConnectStart())) {
                current = call;
            }
        }
        return current;
    }

    /** True when another call than callId is in progress. */
    public synchronized boolean hasOtherActiveCall(int callId) {
        for (SipCallSession call : calls.values()) {
            if (call.isActive() && call.getCallId() != callId) {
                return true;
            }
        }
        return false;
    }

    /** True while an incoming call still waits to be answered. */
    public synchronized boolean hasRingingCall() {
        for (SipCallSession call : calls.values()) {
            int state = call.getCallState();
            if (call.isIncoming() && (state == SipCallSession.InvState.INCOMING || state == SipCallSession.InvState.EARLY)) {
                return true;
            }
        }
        return false;
    }

    private void dropEndedSessions() {
        Iterator<SipCallSession> it = calls.values().iterator();
        while (it.hasNext()) {
            if (!it.next().isActive()) {
                it.remove();
            }
        }
    }

    /** Refreshes the session of a call from the stack (keeping its start times) and returns it. */
    private synchronized SipCallSession updateSession(int callId) {
        SipCallSession previous = calls.get(callId);
        pjsua_call_info info = pjsua.call_get_info(callId);
        if (info == null) {
            return previous;
        }
        int state = info.getState();
        long callStart;
        long connectStart;
        if (previous == null || (!previous.isActive() && state != SipCallSession.InvState.DISCONNECTED)) {
            callStart = System.currentTimeMillis();
            connectStart = SystemClock.elapsedRealtime();
        } else {
            callStart = previous.callStart;
            connectStart = previous.getConnectStart();
            if (state == SipCallSession.InvState.CONFIRMED && previous.getCallState() != state) {
                connectStart = SystemClock.elapsedRealtime();
            }
        }
        SipCallSession session = new SipCallSession(callId, state, info.getLast_status(), info.getLast_status_text(),
                info.getMedia_status(), info.getRemote_contact(), info.getRole() == 1, 0,
                profile != null && profile.use_srtp > 0, callStart, connectStart);
        calls.put(callId, session);
        return session;
    }

    /** The call's audio levels, from the settings (1.0 = 100%). */
    private void applyAudioLevels() {
        pjsua.conf_adjust_tx_level(0, prefsWrapper.getPreferenceFloatValue(PreferencesWrapper.SND_SPEAKER_LEVEL));
        pjsua.conf_adjust_rx_level(0, prefsWrapper.getPreferenceFloatValue(PreferencesWrapper.SND_MIC_LEVEL));
    }

    private class StackCallback extends Callback {
        @Override
        public void on_reg_state(int acc_id) {
            Log.d(THIS_FILE, "registration state of " + acc_id + " changed");
            service.onRegistrationChanged();
        }

        @Override
        public void on_incoming_call(int acc_id, int call_id) {
            SipCallSession call;
            synchronized (PjSipService.this) {
                dropEndedSessions();
                call = updateSession(call_id);
            }
            if (call != null) {
                service.onIncomingCall(call);
            }
        }

        @Override
        public void on_call_state(int call_id) {
            SipCallSession call = updateSession(call_id);
            if (call == null) {
                return;
            }
            if (call.getCallState() == SipCallSession.InvState.CONFIRMED) {
                applyAudioLevels();
            }
            service.onCallStateChanged(call);
        }

        @Override
        public void on_call_media_state(int call_id) {
            SipCallSession call = updateSession(call_id);
            if (call != null) {
                service.onCallMediaChanged(call);
            }
        }

        @Override
        public void on_nat_detect(int status, String nat_type_name) {
            Log.d(THIS_FILE, "NAT type " + nat_type_name + " (" + status + ")");
            service.onNatDetected();
        }
    }
}
