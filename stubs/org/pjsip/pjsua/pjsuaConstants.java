/*
 * Stand-in for org.pjsip.pjsua.pjsuaConstants of the native pjsua SIP stack's SWIG binding, which no
 * package registry serves. Only the constants the app and its SIP layer use; the numbers are pjsip's.
 */
package org.pjsip.pjsua;

public interface pjsuaConstants {
    int PJ_SUCCESS = 0;
    int PJ_ENOTFOUND = 70006;
    int PJ_EBUSY = 70011;
    int PJ_EINVAL = 70004;
    int PJ_ETOOMANY = 70010;
    int PJSIP_EINVALIDURI = 171039;
    int PJSIP_ESESSIONSTATE = 171140;

    /** pjsua_call_flag: a re-INVITE that also takes the call off hold. */
    int PJSUA_CALL_UNHOLD = 1;
}
