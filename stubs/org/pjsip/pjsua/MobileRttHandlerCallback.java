/*
 * Stand-in for org.pjsip.pjsua.MobileRttHandlerCallback, the callback class of the custom "mobile RTT"
 * extension of the native pjsua binding (no package registry serves it). The stack calls it back
 * with the RTT (ms) and lost-probe count it measured; subclasses override both methods.
 */
package org.pjsip.pjsua;

public class MobileRttHandlerCallback {
    public void on_rtt_changed(int rtt, int loss) {
    }

    public void on_rtt_reported(int rtt, int loss, int index) {
    }
}
