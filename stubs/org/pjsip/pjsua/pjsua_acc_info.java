/*
 * Stand-in for org.pjsip.pjsua.pjsua_acc_info of the native pjsua binding (no package registry
 * serves it): an account's registration status as pjsua.acc_get_info reports it.
 */
package org.pjsip.pjsua;

public class pjsua_acc_info {
    private final int id;
    private final int status;
    private final String status_text;
    private final int expires;

    pjsua_acc_info(int id, int status, String status_text, int expires) {
        this.id = id;
        this.status = status;
        this.status_text = status_text;
        this.expires = expires;
    }

    public int getId() { return id; }
    public int getStatus() { return status; }
    public String getStatus_text() { return status_text; }
    public int getExpires() { return expires; }
}
