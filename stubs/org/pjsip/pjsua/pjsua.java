/*
 * Stand-in for org.pjsip.pjsua.pjsua, the SWIG binding of the native pjsua SIP stack (with the app's
 * custom "mobile RTT" extension), which no package registry serves. It sends no SIP and carries no
 * media: it keeps accounts and calls in memory and answers the way the stack would. An added account
 * reports its registration (200 with credentials, 401 without, none without a registrar). A made call
 * goes CALLING, EARLY (180), CONNECTING, CONFIRMED and ends DISCONNECTED on hangup. A run puts an
 * incoming call to the stack, as the network would, with receive_incoming_call(from). Callbacks are
 * posted to the main looper, as the native worker thread would call back. A call that ends goes into
 * the backend stand-in's call history for the account's username, as the provider's CDR keeps it:
 * the remote URI's user part, outgoing O, incoming I once connected or A (missed), its start time,
 * the seconds from connect to end. The RTT probe never contacts the configured RTT server: it times
 * real UDP round trips to an echo on the loopback.
 */
package org.pjsip.pjsua;

import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class pjsua implements pjsuaConstants {
    private static final int MAX_CALLS = 4;
    private static final int NULL = 0, CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4,
            CONFIRMED = 5, DISCONNECTED = 6;
    private static final int MEDIA_NONE = 0, MEDIA_ACTIVE = 1, MEDIA_LOCAL_HOLD = 2;
    private static final String[] CODECS = { "SILK/16000/1", "G729/8000/1", "PCMU/8000/1", "PCMA/8000/1" };

    private static class Account {
        int id;
        pjsua_acc_config cfg;
        int status;
        String statusText = "";
        int expires;
    }

    private static class Call {
        int id;
        int accId;
        boolean incoming;
        String remote;
        String user;
        long startedAt;
        int state = NULL;
        int lastStatus;
        String lastStatusText = "";
        int media = MEDIA_NONE;
        String codec = "";
        long confirmedAt;
        StringBuilder dtmf = new StringBuilder();
    }

    private static Handler handler;
    private static Callback callback;
    private static final Map<Integer, Account> accounts = new TreeMap<>();
    private static final Map<Integer, Call> calls = new TreeMap<>();
    private static final Map<String, Integer> codecPriority = new LinkedHashMap<>();
    private static int nextAccId;
    private static int ecTailMs;
    private static float txLevel = 1f, rxLevel = 1f;

    private static MobileRttHandlerCallback rttCallback;
    private static int[] probeRtt = new int[0];
    private static int[] probeFlag = new int[0];
    private static int probeDone;
    private static int probeRuns;
    private static boolean probing;

    public static synchronized int create() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        accounts.clear();
        calls.clear();
        codecPriority.clear();
        for (String codec : CODECS) codecPriority.put(codec, 128);
        nextAccId = 0;
        ecTailMs = 0;
        txLevel = rxLevel = 1f;
        return PJ_SUCCESS;
    }

    public static synchronized int destroy() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        callback = null;
        rttCallback = null;
        accounts.clear();
        calls.clear();
        return PJ_SUCCESS;
    }

    public static synchronized void setCallbackObject(Callback cb) {
        callback = cb;
    }

    public static synchronized int set_ec(int tail_ms, int options) {
        ecTailMs = Math.max(0, tail_ms);
        return PJ_SUCCESS;
    }

    public static synchronized int conf_adjust_tx_level(int slot, float level) {
        if (level < 0) return PJ_EINVAL;
        txLevel = level;
        return PJ_SUCCESS;
    }

    public static synchronized int conf_adjust_rx_level(int slot, float level) {
        if (level < 0) return PJ_EINVAL;
        rxLevel = level;
        return PJ_SUCCESS;
    }

    /** Sets the priority (0 disables) of every codec whose id starts with codec_id, case ignored. */
    public static synchronized int codec_set_priority(String codec_id, short priority) {
        int found = 0;
        for (String codec : CODECS) {
            if (codec_id != null && codec.toLowerCase().startsWith(codec_id.toLowerCase())) {
                codecPriority.put(codec, (int) priority);
                found++;
            }
        }
        return found > 0 ? PJ_SUCCESS : PJ_ENOTFOUND;
    }

    /** NAT type detection needs a STUN server, and the stand-in has none to ask. */
    public static synchronized int detect_nat_type() {
        if (handler == null) return PJ_EINVAL;
        post(() -> {
            Callback cb = callback;
            if (cb != null) cb.on_nat_detect(PJ_ENOTFOUND, "Unknown");
        });
        return PJ_SUCCESS;
    }

    // ---- accounts

    public static synchronized int acc_add(pjsua_acc_config cfg, int is_default, int[] p_acc_id) {
        if (handler == null || cfg == null || cfg.getId() == null || cfg.getId().length() == 0) return PJ_EINVAL;
        Account acc = new Account();
        acc.id = nextAccId++;
        acc.cfg = cfg;
        accounts.put(acc.id, acc);
        if (p_acc_id != null && p_acc_id.length > 0) p_acc_id[0] = acc.id;
        if (cfg.getRegister_on_acc_add() && cfg.getReg_uri() != null && cfg.getReg_uri().length() > 0) {
            register(acc, true);
        }
        return PJ_SUCCESS;
    }

    public static synchronized int acc_del(int acc_id) {
        Account acc = accounts.remove(acc_id);
        if (acc == null) return PJ_EINVAL;
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.accId == acc_id && c.state != DISCONNECTED) end(c, 200, "Normal call clearing");
        }
        return PJ_SUCCESS;
    }

    public static synchronized int acc_set_registration(int acc_id, int renew) {
        Account acc = accounts.get(acc_id);
        if (acc == null) return PJ_EINVAL;
        if (acc.cfg.getReg_uri() == null || acc.cfg.getReg_uri().length() == 0) return PJ_EINVAL;
        register(acc, renew != 0);
        return PJ_SUCCESS;
    }

    public static synchronized pjsua_acc_info acc_get_info(int acc_id) {
        Account acc = accounts.get(acc_id);
        if (acc == null) return null;
        return new pjsua_acc_info(acc.id, acc.status, acc.statusText, acc.expires);
    }

    /** REGISTER (or un-REGISTER): the registrar challenges, so only an account with credentials gets 200. */
    private static void register(final Account acc, final boolean renew) {
        post(() -> {
            synchronized (pjsua.class) {
                if (accounts.get(acc.id) != acc) return;
                String user = acc.cfg.getUsername();
                String pwd = acc.cfg.getData();
                if (user == null || user.length() == 0 || pwd == null || pwd.length() == 0) {
                    acc.status = 401;
                    acc.statusText = "Unauthorized";
                    acc.expires = 0;
                } else {
                    acc.status = 200;
                    acc.statusText = "OK";
                    acc.expires = renew ? acc.cfg.getReg_timeout() : 0;
                }
            }
            Callback cb = callback;
            if (cb != null) cb.on_reg_state(acc.id);
        });
    }

    private static boolean isRegistered(Account acc) {
        return acc.status == 200 && acc.expires > 0;
    }

    // ---- calls

    public static synchronized int call_make_call(int acc_id, String dst_uri, int[] p_call_id) {
        if (handler == null || !accounts.containsKey(acc_id)) return PJ_EINVAL;
        if (dst_uri == null || !(dst_uri.startsWith("sip:") || dst_uri.startsWith("sips:")) || dst_uri.length() < 5) {
            return PJSIP_EINVALIDURI;
        }
        Call c = newCall(acc_id, dst_uri, false);
        if (c == null) return PJ_ETOOMANY;
        c.state = CALLING;
        if (p_call_id != null && p_call_id.length > 0) p_call_id[0] = c.id;
        notifyState(c);
        advance(c, new int[][] { { EARLY, 180 }, { CONNECTING, 200 }, { CONFIRMED, 200 } }, 0);
        return PJ_SUCCESS;
    }

    /** What the network does when an INVITE reaches a registered account: returns the call id, or -1. */
    public static synchronized int receive_incoming_call(String from) {
        if (handler == null || from == null || from.length() == 0) return -1;
        Account target = null;
        for (Account acc : accounts.values()) {
            if (isRegistered(acc)) {
                target = acc;
                break;
            }
        }
        if (target == null) return -1;
        final Call c = newCall(target.id, from, true);
        if (c == null) return -1;
        c.state = INCOMING;
        final int accId = target.id;
        post(() -> {
            Callback cb = callback;
            if (cb != null && calls.get(c.id) == c) cb.on_incoming_call(accId, c.id);
        });
        return c.id;
    }

    public static synchronized int call_answer(int call_id, int code) {
        Call c = calls.get(call_id);
        if (c == null || !c.incoming || (c.state != INCOMING && c.state != EARLY)) return PJSIP_ESESSIONSTATE;
        if (code < 100 || code > 699) return PJ_EINVAL;
        if (code < 200) {
            advance(c, new int[][] { { EARLY, code } }, 0);
        } else if (code < 300) {
            advance(c, new int[][] { { CONNECTING, code }, { CONFIRMED, code } }, 0);
        } else {
            end(c, code, reason(code));
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_hangup(int call_id, int code) {
        Call c = calls.get(call_id);
        if (c == null || c.state == DISCONNECTED) return PJ_EINVAL;
        if (c.state == CONFIRMED || c.state == CONNECTING) {
            end(c, 200, "Normal call clearing");
        } else if (c.incoming) {
            int status = code >= 300 ? code : 603;
            end(c, status, reason(status));
        } else {
            end(c, 487, "Request Terminated");
        }
        return PJ_SUCCESS;
    }

    public static synchronized void call_hangup_all() {
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.state != DISCONNECTED) call_hangup(c.id, 0);
        }
    }

    public static synchronized int call_set_hold(int call_id) {
        Call c = calls.get(call_id);
        if (c == null || c.state != CONFIRMED) return PJSIP_ESESSIONSTATE;
        c.media = MEDIA_LOCAL_HOLD;
        notifyMedia(c);
        return PJ_SUCCESS;
    }

    /** A re-INVITE offers the codecs anew (their current priorities); PJSUA_CALL_UNHOLD also resumes. */
    public static synchronized int call_reinvite(int call_id, int options) {
        Call c = calls.get(call_id);
        if (c == null || c.state != CONFIRMED) return PJSIP_ESESSIONSTATE;
        String codec = bestCodec();
        if (codec == null) return PJ_ENOTFOUND;
        c.codec = codec;
        if ((options & PJSUA_CALL_UNHOLD) != 0) c.media = MEDIA_ACTIVE;
        notifyMedia(c);
        return PJ_SUCCESS;
    }

    /** Attended transfer: once the REFER with Replaces succeeds, both legs are released. */
    public static synchronized int call_xfer_replaces(int call_id, int dest_call_id, int options) {
        Call src = calls.get(call_id);
        Call dest = calls.get(dest_call_id);
        if (src == null || dest == null || src == dest) return PJ_EINVAL;
        if (src.state != CONFIRMED || dest.state != CONFIRMED) return PJSIP_ESESSIONSTATE;
        end(src, 200, "Call transferred");
        end(dest, 200, "Call transferred");
        return PJ_SUCCESS;
    }

    public static synchronized int call_dial_dtmf(int call_id, String digits) {
        Call c = calls.get(call_id);
        if (c == null || c.state != CONFIRMED) return PJSIP_ESESSIONSTATE;
        if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) return PJ_EINVAL;
        c.dtmf.append(digits);
        return PJ_SUCCESS;
    }

    public static synchronized pjsua_call_info call_get_info(int call_id) {
        Call c = calls.get(call_id);
        if (c == null) return null;
        return new pjsua_call_info(c.id, c.accId, c.incoming, c.remote, c.state, c.lastStatus,
                c.lastStatusText, c.media);
    }

    /** RTT from RTCP reports, in ms; the stand-in's calls carry no RTP, so there is never one (-1). */
    public static synchronized int call_get_rtt(int call_id) {
        return -1;
    }

    public static synchronized String call_dump(int call_id, boolean with_media, String indent) {
        Call c = calls.get(call_id);
        if (c == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("Call ").append(c.id).append(c.incoming ? " (incoming)" : " (outgoing)")
                .append(" to ").append(c.remote).append('\n');
        sb.append(indent).append("state ").append(c.state).append(", last status ").append(c.lastStatus)
                .append(' ').append(c.lastStatusText).append('\n');
        if (c.state == CONFIRMED) {
            long secs = (System.currentTimeMillis() - c.confirmedAt) / 1000;
            sb.append(indent).append(String.format("connected %02d:%02d", secs / 60, secs % 60)).append('\n');
        }
        if (with_media) {
            String media = c.media == MEDIA_ACTIVE ? "active" : c.media == MEDIA_LOCAL_HOLD ? "local hold" : "none";
            sb.append(indent).append("media ").append(media).append(", codec ")
                    .append(c.codec.length() > 0 ? c.codec : "-").append('\n');
            sb.append(indent).append(String.format("tx level %.2f, rx level %.2f, EC %d ms", txLevel, rxLevel, ecTailMs))
                    .append('\n');
            if (c.dtmf.length() > 0) sb.append(indent).append("DTMF sent ").append(c.dtmf).append('\n');
        }
        return sb.toString();
    }

    private static Call newCall(int accId, String remote, boolean incoming) {
        for (int id = 0; id < MAX_CALLS; id++) {
            if (!calls.containsKey(id)) {
                Call c = new Call();
                c.id = id;
                c.accId = accId;
                c.remote = remote;
                c.incoming = incoming;
                c.user = accounts.get(accId).cfg.getUsername();
                c.startedAt = System.currentTimeMillis();
                calls.put(id, c);
                return c;
            }
        }
        return null;
    }

    /** Moves the call through steps[from..] ({state, status}), one main-looper turn per step. */
    private static void advance(final Call c, final int[][] steps, final int from) {
        post(() -> {
            synchronized (pjsua.class) {
                if (calls.get(c.id) != c || c.state == DISCONNECTED) return;
                c.state = steps[from][0];
                c.lastStatus = steps[from][1];
                c.lastStatusText = reason(c.lastStatus);
                if (c.state == CONFIRMED) {
                    c.confirmedAt = System.currentTimeMillis();
                    c.codec = bestCodec() != null ? bestCodec() : "";
                    c.media = MEDIA_ACTIVE;
                }
            }
            Callback cb = callback;
            if (cb != null) {
                cb.on_call_state(c.id);
                if (c.state == CONFIRMED) cb.on_call_media_state(c.id);
            }
            if (from + 1 < steps.length) advance(c, steps, from + 1);
        });
    }

    /** Ends the call now; the DISCONNECTED callback follows, after which the call id is free again. */
    private static void end(final Call c, int status, String text) {
        c.state = DISCONNECTED;
        c.lastStatus = status;
        c.lastStatusText = text;
        c.media = MEDIA_NONE;
        if (c.user != null && c.user.length() > 0) {
            int billSec = c.confirmedAt > 0 ? (int) Math.round((System.currentTimeMillis() - c.confirmedAt) / 1000.0) : 0;
            backend.BackendStandIn.state().addCall(c.user, !c.incoming ? "O" : c.confirmedAt > 0 ? "I" : "A",
                    userPart(c.remote), billSec, false, c.startedAt);
        }
        post(() -> {
            Callback cb = callback;
            if (cb != null) cb.on_call_state(c.id);
            synchronized (pjsua.class) {
                if (calls.get(c.id) == c) calls.remove(c.id);
            }
        });
    }

    /** The user part of a SIP URI: "Name" <sip:user@host> gives user. */
    private static String userPart(String uri) {
        String s = uri.replaceAll("^[^<]*<|>.*$", "").trim().replaceFirst("^sips?:", "");
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, at);
    }

    private static void notifyState(final Call c) {
        post(() -> {
            Callback cb = callback;
            if (cb != null && calls.get(c.id) == c) cb.on_call_state(c.id);
        });
    }

    private static void notifyMedia(final Call c) {
        post(() -> {
            Callback cb = callback;
            if (cb != null && calls.get(c.id) == c) cb.on_call_media_state(c.id);
        });
    }

    private static String bestCodec() {
        String best = null;
        int bestPrio = 0;
        for (Map.Entry<String, Integer> e : codecPriority.entrySet()) {
            if (e.getValue() > bestPrio) {
                best = e.getKey();
                bestPrio = e.getValue();
            }
        }
        return best;
    }

    private static String reason(int code) {
        switch (code) {
            case 180: return "Ringing";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return code < 300 ? "OK" : "Error";
        }
    }

    private static void post(Runnable r) {
        if (handler != null) handler.post(r);
    }

    // ---- mobile RTT extension

    /**
     * Registers the RTT callback and names the RTT server. The stand-in never contacts that server;
     * with one named it runs a first short probe run, which ends in on_rtt_changed.
     */
    public static synchronized int mobile_rtt_handler_init(String server, int port, MobileRttHandlerCallback cb) {
        rttCallback = cb;
        if (server == null || server.length() == 0 || port <= 0) return PJ_SUCCESS;
        return startProbes(20, 10, false);
    }

    /** Sends count probes, interval_ms apart; the end of the run is reported to the callback. */
    public static synchronized int mobile_rtt_handler_send(int interval_ms, int count) {
        if (count <= 0) return PJ_EINVAL;
        return startProbes(interval_ms, count, true);
    }

    /** Probes that have their result so far (answered or timed out). */
    public static synchronized int mobile_rtt_handler_get_recv_count() {
        return probeDone;
    }

    /** Round trip of probe i (1-based) in microseconds; 0 when it was lost or has no result yet. */
    public static synchronized int mobile_rtt_handler_get_rtt(int i) {
        return i >= 1 && i <= probeDone ? probeRtt[i - 1] : 0;
    }

    /** 0 when probe i (1-based) was answered, 1 when it was lost or has no result yet. */
    public static synchronized int mobile_rtt_handler_get_flag(int i) {
        return i >= 1 && i <= probeDone ? probeFlag[i - 1] : 1;
    }

    private static int startProbes(final int intervalMs, final int count, final boolean report) {
        if (probing) return PJ_EBUSY;
        probing = true;
        probeRtt = new int[count];
        probeFlag = new int[count];
        probeDone = 0;
        final int run = ++probeRuns;
        Thread t = new Thread(() -> {
            List<Integer> answered = new ArrayList<>();
            int lost = 0;
            try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                 DatagramSocket probe = new DatagramSocket()) {
                Thread echoer = new Thread(() -> {
                    byte[] buf = new byte[64];
                    try {
                        while (true) {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            echo.receive(p);
                            echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                        }
                    } catch (Exception closed) {
                        // socket closed: the run is over
                    }
                }, "rtt-echo");
                echoer.setDaemon(true);
                echoer.start();
                probe.setSoTimeout(1000);
                for (int i = 0; i < count; i++) {
                    byte[] out = ByteBuffer.allocate(8).putInt(run).putInt(i).array();
                    long sent = System.nanoTime();
                    probe.send(new DatagramPacket(out, out.length, echo.getLocalSocketAddress()));
                    int rtt = 0, flag = 1;
                    try {
                        DatagramPacket in = new DatagramPacket(new byte[64], 64);
                        probe.receive(in);
                        rtt = (int) Math.max(1, (System.nanoTime() - sent) / 1000);
                        flag = 0;
                    } catch (SocketTimeoutException e) {
                        lost++;
                    }
                    synchronized (pjsua.class) {
                        probeRtt[i] = rtt;
                        probeFlag[i] = flag;
                        probeDone = i + 1;
                    }
                    if (flag == 0) answered.add(rtt);
                    if (intervalMs > 0 && i + 1 < count) Thread.sleep(intervalMs);
                }
            } catch (Exception e) {
                lost = count - answered.size();
            }
            long sum = 0;
            for (int rtt : answered) sum += rtt;
            // average in ms, rounded up so that a measured round trip never reads as 0 (= none)
            final int avgMs = answered.isEmpty() ? 0 : (int) ((sum / answered.size() + 999) / 1000);
            final int loss = lost;
            synchronized (pjsua.class) {
                probing = false;
                post(() -> {
                    MobileRttHandlerCallback cb = rttCallback;
                    if (cb == null) return;
                    cb.on_rtt_changed(avgMs, loss);
                    if (report) cb.on_rtt_reported(avgMs, loss, run);
                });
            }
        }, "rtt-probe");
        t.setDaemon(true);
        t.start();
        return PJ_SUCCESS;
    }
}
