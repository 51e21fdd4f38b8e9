/*
 * Stand-in for org.pjsip.pjsua.Callback of the native pjsua binding (no package registry serves it):
 * the stack's event callbacks, delivered on the main looper. Arguments are cut down to the ids.
 */
package org.pjsip.pjsua;

public class Callback {
    public void on_reg_state(int acc_id) {
    }

    public void on_incoming_call(int acc_id, int call_id) {
    }

    public void on_call_state(int call_id) {
    }

    public void on_call_media_state(int call_id) {
    }

    public void on_nat_detect(int status, String nat_type_name) {
    }
}
