/*
 * Stand-in for org.pjsip.pjsua.pjsua_call_info of the native pjsua binding (no package registry
 * serves it): a snapshot of one call as pjsua.call_get_info reports it.
 */
package org.pjsip.pjsua;

public class pjsua_call_info {
    private final int id;
    private final int acc_id;
    private final boolean incoming;
    private final String remote_contact;
    private final int state;
    private final int last_status;
    private final String last_status_text;
    private final int media_status;

    pjsua_call_info(int id, int acc_id, boolean incoming, String remote_contact, int state,
            int last_status, String last_status_text, int media_status) {
        this.id = id;
        this.acc_id = acc_id;
        this.incoming = incoming;
        this.remote_contact = remote_contact;
        this.state = state;
        this.last_status = last_status;
        this.last_status_text = last_status_text;
        this.media_status = media_status;
    }

    public int getId() { return id; }
    public int getAcc_id() { return acc_id; }
    /** pjsip_role_e: 1 (UAS) for a call that came in, 0 (UAC) for one made here. */
    public int getRole() { return incoming ? 1 : 0; }
    public String getRemote_contact() { return remote_contact; }
    /** pjsip_inv_state: 0 NULL, 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED. */
    public int getState() { return state; }
    public int getLast_status() { return last_status; }
    public String getLast_status_text() { return last_status_text; }
    /** pjsua_call_media_status: 0 NONE, 1 ACTIVE, 2 LOCAL_HOLD. */
    public int getMedia_status() { return media_status; }
}
